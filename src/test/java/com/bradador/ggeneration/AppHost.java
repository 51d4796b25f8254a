/*
 * Runs the app inside Robolectric by hand: it builds the launcher, prints its rows, opens the
 * screen named by -Dscreen with a simulated tap, and saves an image of each screen it shows.
 * Host.start and Host.stop bracket the whole run. ScreenDriver.run is called after each activity
 * is built and before its views are read.
 */
package com.bradador.ggeneration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command, mvn -q test -Dtest=AppHost -Dscreen=Audio477233: the app run as a user
 * would, on the host. It opens the launcher and prints its screens, opens the screen -Dscreen
 * names by tapping it, prints what that screen lists, and writes a picture of each screen to
 * target/NAME.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void run() throws Exception {
		// The matching Host.stop is in the finally block, so it runs whether the run returns
		// early, finds no screen or throws.
		Host.start();
		try {
			ScreenDriver driver = new ScreenDriver();
			Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			driver.run();
			ListView list = launcher.findViewById(android.R.id.list);
			System.out.println("Screens:");
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  " + list.getItemAtPosition(i));
			}
			picture(launcher, "LauncherActivity");

			String screen = System.getProperty("screen");
			// The property must equal a class's simple name exactly. The index i is also used as
			// the launcher row to tap, so the rows are taken to be in SCREENS order.
			for (int i = 0; i < LauncherActivity.SCREENS.length; i++) {
				if (LauncherActivity.SCREENS[i].getSimpleName().equals(screen)) {
					open(driver, launcher, list, i);
					return;
				}
			}
			// Reached only when no class matched, and this includes a missing property.
			System.out.println(screen == null || screen.isEmpty() ? "No -Dscreen given." : "No screen " + screen + ".");
		} finally {
			Host.stop();
		}
	}

	private static void open(ScreenDriver driver, Activity launcher, ListView list, int position) throws Exception {
		shadowOf(list).performItemClick(position);
		// The tap only records the launch. The started intent is read back, and its component
		// class is built as a real activity with that same intent.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		driver.run();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		System.out.println(activity.getClass().getSimpleName() + " lists:");
		// If the recycler has no adapter, adapter is null and nothing is listed.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			System.out.println("  " + adapter.getItem(i).title);
		}
		picture(activity, activity.getClass().getSimpleName());
	}

	private static void picture(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size. NATIVE graphics mode makes the draw
		// produce real pixels for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/" + name + ".png");
	}
}
