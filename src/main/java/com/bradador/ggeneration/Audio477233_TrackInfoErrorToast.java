/*
 * A runnable that removes the outer screen's waiting dialog and then shows a long toast saying the
 * track info could not be obtained.
 */
package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio477233_TrackInfoErrorToast implements Runnable {

    final Audio477233 outer;

    Audio477233_TrackInfoErrorToast(Audio477233 parent) {
		super();
        outer = parent;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio477233.DLG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
