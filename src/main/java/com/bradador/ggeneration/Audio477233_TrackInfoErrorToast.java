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
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
