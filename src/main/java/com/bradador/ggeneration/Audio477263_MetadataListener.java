/*
 * Turns the TrackInfo lookup for one AudioItem into the track-info dialog on outer. All six
 * trackInfo fields are written after resetTrackInfo and before bindTrackInfo, so the bound values
 * belong to this item. Then showingTrackInfo is raised and the dialog is prepared and shown.
 */
package com.bradador.ggeneration;

final class Audio477263_MetadataListener implements MetadataListener {
	final Audio477263 outer;
	final AudioItem item;

	Audio477263_MetadataListener(Audio477263 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		outer.removeDialog(Audio477263.DIALOG_GETTING_TRACK_INFO);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// A null TrackInfo leaves artist, album and year empty rather than keeping the
			// previous track's values.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text is blanked even when trackInfo is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.bindTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio477263.DIALOG_TRACK_INFO);
	}
}
