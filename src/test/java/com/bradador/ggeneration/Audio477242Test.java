package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio477242Test {
	private static final String M = "com.bradador.ggeneration.Audio477242.PlaylistManager.action.";
	private ScreenDriver driver;

	@Before
	public void setUp() throws Exception {
		Host.start();
		driver = new ScreenDriver();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private Audio477242 open() throws Exception {
		Audio477242 screen = Robolectric.buildActivity(Audio477242.class).setup().get();
		driver.run();
		return screen;
	}

	private static RecyclerView.Adapter<?> list(Audio477242 screen) {
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
	}

	@Test
	public void j1ListsItsFourTracksExpandedThenLoaded() throws Exception {
		Audio477242 screen = open();
		assertEquals(4, list(screen).getItemCount());
		assertEquals(Arrays.asList(M + "LOAD", M + "EXPAND"), driver.handed());

		Audio477242 again = open();
		assertEquals(4, list(again).getItemCount());
		assertEquals(Arrays.asList(M + "LOAD"), driver.handed());
	}
}
