package com.bradador.ggeneration;

import android.app.Dialog;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class S505228DebugTest {
	@Test
	public void debug() throws Exception {
		Host.start();
		try {
			ScreenDriver driver = new ScreenDriver();
			Audio505228 screen = Robolectric.buildActivity(Audio505228.class).setup().get();
			driver.run();
			android.view.View row = ((android.support.v7.widget.RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(3).itemView;
			ContextMenuBuilder menu = new ContextMenuBuilder(screen);
			row.createContextMenu(menu);
			android.view.MenuItem item = null;
			for (int i = 0; i < menu.size(); i++) { System.out.println("DBG item " + menu.getItem(i).getGroupId() + " " + menu.getItem(i).getItemId() + " " + menu.getItem(i).getTitle()); if (menu.getItem(i).getGroupId() == 6) item = menu.getItem(i); }
			new StreamInfoTask(new StreamInfoTask.Listener() {
				public void onStreamInfo(ShoutcastInfo info) { System.out.println("DBG direct info " + info + " " + (info == ShoutcastInfo.empty()) + " " + info.getSongTitle()); }
				public void onError(String uri, int code) { System.out.println("DBG direct error " + uri + " " + code); }
			}).execute("http://localhost:8080/live");
			driver.run();
			screen.onContextItemSelected(item);
			Dialog waiting = ShadowDialog.getLatestDialog();
			System.out.println("DBG waiting " + waiting + " showing " + waiting.isShowing() + " pending " + screen.pendingTrack + " loader " + screen.trackInfoLoader);
			java.lang.reflect.Field f = android.app.Activity.class.getDeclaredField("mManagedDialogs");
			f.setAccessible(true);
			Object md = f.get(screen);
			System.out.println("DBG managed " + md);
			if (md != null) { android.util.SparseArray sa = (android.util.SparseArray) md; for (int i = 0; i < sa.size(); i++) { Object m = sa.valueAt(i); java.lang.reflect.Field df = m.getClass().getDeclaredField("mDialog"); df.setAccessible(true); System.out.println("DBG md " + sa.keyAt(i) + " " + df.get(m)); } }
			driver.run();
			System.out.println("DBG dismissed " + org.robolectric.Shadows.shadowOf(waiting).hasBeenDismissed());
			System.out.println("DBG after " + waiting.isShowing() + " pending " + screen.pendingTrack + " loader " + screen.trackInfoLoader + " latest " + ShadowDialog.getLatestDialog() + " showingTI " + screen.showingTrackInfo + " title " + screen.trackInfoTitle + " bad " + screen.lastBadHtml + " sc " + screen.trackInfoShoutcast);
			for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DBG shown " + d + " " + d.isShowing());
		} finally { Host.stop(); }
	}
}
