package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio477263_TrackInfoErrorToast implements Runnable {
	final Audio477263                   this$0;

	Audio477263_TrackInfoErrorToast(Audio477263 audio_477263) {
		super();
		this$0 = audio_477263;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first; the duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
