/*
 * Runnable that removes dialog 3 from audio and shows a long toast that track info could not be
 * fetched.
 */
package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio477270_TrackInfoErrorToast implements Runnable {
    final Audio477270 audio;

    Audio477270_TrackInfoErrorToast(Audio477270 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
