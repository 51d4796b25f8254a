/*
 * Receives track metadata for an item and shows it: dialog 3 is removed, the activity's track
 * fields are reset, filled and bound, then dialog 2 is shown.
 */
package com.bradador.ggeneration;

final class TrackInfoLoadedCallback implements MetadataListener {

	private final AudioItem item;
    final Audio477242 activity;

	TrackInfoLoadedCallback(Audio477242 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // progress dialog
        activity.removeDialog(3);
        activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;

		// A null trackInfo still opens the dialog, with artist, album and year empty; title and
		// description always come from the item.
		if (trackInfo != null) {
            activity.trackInfoArtist = 		    trackInfo.artist;
            activity.trackInfoAlbum = 			trackInfo.album;
            activity.trackInfoYear = 			trackInfo.year;
		} else {
            activity.trackInfoArtist = 			"";
            activity.trackInfoAlbum = 			"";
            activity.trackInfoYear = 			"";
		}
        activity.trackInfoShoutcast = 		"";
        activity.trackInfoDescription = 	item.description;

        activity.bindTrackInfo();

		activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        // track info dialog
        activity.showDialog(2);
	}
}
