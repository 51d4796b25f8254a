/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; run it on a
 * thread with a Looper, as Toast requires.
 */
package com.bradador.ggeneration;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio477242 activity;

	TrackInfoFailedRunnable(Audio477242 activity) {
        this.activity = activity;
	}

	@Override
    public final void run() {
        // progress dialog
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
