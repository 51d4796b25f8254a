package com.bradador.ggeneration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class S490852DebugTest {
	@Test
	public void info() throws Exception {
		Host.start();
		try {
			ScreenDriver driver = new ScreenDriver();
			Audio490852 screen = Robolectric.buildActivity(Audio490852.class).setup().get();
			driver.run();
			ContextMenuBuilder menu = new ContextMenuBuilder(screen);
			((android.support.v7.widget.RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(3).itemView.createContextMenu(menu);
			MenuItem item = null;
			for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 6) item = menu.getItem(i);
			long t0 = System.currentTimeMillis();
			screen.onContextItemSelected(item);
			for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DBG490 sel " + d + " " + d.isShowing());
			while (!shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
				shadowOf(android.os.Looper.getMainLooper()).runOneTask();
				System.out.println("DBG490 step title=" + screen.infoTitle);
				for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DBG490   " + d + " " + d.isShowing());
			}
			System.out.println("DBG490 after select t=" + (System.currentTimeMillis() - t0) + " task=" + screen.infoTask + " item=" + screen.pendingItem + " bad=" + screen.lastBadHtml + " title=" + screen.infoTitle);
			driver.run();
			System.out.println("DBG490 after run t=" + (System.currentTimeMillis() - t0) + " task=" + screen.infoTask + " item=" + screen.pendingItem + " bad=" + screen.lastBadHtml + " title=" + screen.infoTitle + " showing=" + screen.showingTrackInfo);
			for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DBG490 " + d + " " + d.isShowing());
			java.lang.reflect.Field f = android.app.Activity.class.getDeclaredField("mManagedDialogs");
			f.setAccessible(true);
			android.util.SparseArray<?> md = (android.util.SparseArray<?>) f.get(screen);
			for (int i = 0; md != null && i < md.size(); i++) {
				Object m = md.valueAt(i);
				java.lang.reflect.Field df = m.getClass().getDeclaredField("mDialog");
				df.setAccessible(true);
				System.out.println("DBG490 managed " + md.keyAt(i) + " " + df.get(m));
			}
		} finally {
			Host.stop();
		}
	}
}
