package com.bradador.ggeneration;

import android.widget.Toast;

final class TrackInfoErrorToast
implements Runnable {
    final Audio477257 audio;

    TrackInfoErrorToast(Audio477257 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
