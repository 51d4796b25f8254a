package com.bradador.ggeneration;

import static org.robolectric.Shadows.shadowOf;
import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class S477233DebugTest {
	@Test
	public void debug() throws Exception {
		Host.start();
		ScreenDriver driver = new ScreenDriver();
		Audio477233 screen = Robolectric.buildActivity(Audio477233.class).setup().get();
		driver.run();
		screen.pendingTrackInfoItem = Audio477233_PlaylistManager.getCurrentPlaylist().getItem(3);
		screen.showDialog(3);
		Dialog waiting = ShadowDialog.getLatestDialog();
		System.out.println("W1 " + waiting + " " + waiting.isShowing() + " " + ShadowDialog.getShownDialogs());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("W2 " + waiting.isShowing() + " " + ShadowDialog.getShownDialogs());
		screen.removeDialog(3);
		System.out.println("W3 " + waiting.isShowing() + " " + shadowOf(waiting).hasBeenDismissed());
		driver.run();
		System.out.println("W4 " + waiting.isShowing() + " " + ShadowDialog.getShownDialogs());
		Host.stop();
	}
}
