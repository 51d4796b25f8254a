package com.bradador.ggeneration;

final class Audio477263_TrackInfoFallback implements Runnable {
	final Audio477263 owner;

	final AudioItem item;

	Audio477263_TrackInfoFallback(Audio477263 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the metadata listener but with no track info, so artist, album and year
		// are cleared.
		owner.removeDialog(Audio477263.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		// Set before showDialog, as in the metadata path.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio477263.DIALOG_TRACK_INFO);
	}
}
