/*
 * Runnable that removes DIALOG_GETTING_TRACK_INFO from outer and shows a long toast; no track-info
 * field is touched.
 */
package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio477263_TrackInfoErrorToast implements Runnable {
	final Audio477263 outer;

	Audio477263_TrackInfoErrorToast(Audio477263 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio477263.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
