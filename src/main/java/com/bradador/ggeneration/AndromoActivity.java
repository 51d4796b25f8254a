/*
 * Gives every screen the same start-up sequence and the same up navigation. onCreate runs the
 * subclass's setContentView before it configures the action bar, and shows the up arrow only when
 * isParentReachable allows it. onPostCreate calls onToolbarSwatchReady with -1 for both colours,
 * then posts onDelayedAdLoad to the decor view so it runs on a later pass of the main looper.
 * Pressing up opens the first parent class name and finishes this screen. ParentReachability
 * answers the reachability question through the package manager.
 */
package com.bradador.ggeneration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it sets the screen's layout, the action bar title and the up navigation
 * to the parent screen, and calls the screen back once its controls exist and after start-up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass's layout is set here, so a subclass can look up its views straight after
		// super.onCreate returns.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// isParentReachable is asked during onCreate, so its answer cannot rely on state the
			// subclass sets later in its own onCreate.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's onCreate has inflated its controls by now; -1 is "no swatch colour".
		onToolbarSwatchReady(-1, -1);
		// Posting defers the ad call until after onPostCreate has returned.
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Element 0 is read directly, so a subclass must return at least one class name.
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing parent to the front and removes the
			// screens above it, instead of stacking a new copy.
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// This screen also finishes, so it leaves the back stack even when the parent was not
			// below it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * Called by the screens' onCreateOptionsMenu once they have inflated their menu.
	 * @return true, so the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		return true;
	}

	/** Called some time after start-up; the screens attach their ad again. */
	public void onDelayedAdLoad() {
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** Called after onCreate with the toolbar's background and widget colours, -1 for none. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int widgetColor);

	/**
	 * Asked once in onCreate; true shows the up arrow.
	 */
	protected abstract boolean isParentReachable();

	/** Class names of the parent screens; up navigation goes to the first. */
	public abstract String[] getParentClassNamesArray();

	// The screens answer these too; this base has no analytics, detail-screen or window-colour
	// handling that would ask them.
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Tells whether a screen's parent screen can be opened.
	 */
	public static class ParentReachability {
		/**
		 * @param style the screen's style name; it does not change the answer
		 * @return true when the first parent class of the screen is an activity of this app
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			// resolveActivity returns null when no installed activity has that class name, so an
			// empty array and an unknown class both give false.
			return parents.length > 0 && new Intent().setClassName(activity, parents[0])
					.resolveActivity(activity.getPackageManager()) != null;
		}
	}
}
