/*
 * Runnable that shows the track-info dialog for its item without any lookup result, filling only
 * title and description from the item.
 */
package com.bradador.ggeneration;

final class Audio477263_TrackInfoFallback implements Runnable {
	final Audio477263 outer;

	final AudioItem item;

	Audio477263_TrackInfoFallback(Audio477263 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the metadata listener but with no track info, so artist, album and year
		// are cleared.
		outer.removeDialog(Audio477263.DIALOG_GETTING_TRACK_INFO);
		outer.resetTrackInfo();
		// Unlike the metadata listener, prepareTrackInfoDialog runs here before the fields are
		// written and bound, not after bindTrackInfo.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.bindTrackInfo();
		// Set before showDialog, as in the metadata path.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio477263.DIALOG_TRACK_INFO);
	}
}
