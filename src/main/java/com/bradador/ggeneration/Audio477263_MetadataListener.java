package com.bradador.ggeneration;

final class Audio477263_MetadataListener implements MetadataListener {
	final Audio477263 owner;
	final AudioItem item;

	Audio477263_MetadataListener(Audio477263 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		owner.removeDialog(Audio477263.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null TrackInfo leaves artist, album and year empty rather than keeping the
			// previous track's values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio477263.DIALOG_TRACK_INFO);
	}
}
