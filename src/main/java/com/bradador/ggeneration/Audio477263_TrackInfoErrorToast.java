package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio477263_TrackInfoErrorToast implements Runnable {
	final Audio477263 owner;

	Audio477263_TrackInfoErrorToast(Audio477263 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio477263.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
