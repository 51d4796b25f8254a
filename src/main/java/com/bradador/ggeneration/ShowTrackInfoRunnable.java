/*
 * Shows the track info dialog for an item using only its title and description, after removing
 * dialog 3 and resetting the activity's track fields; artist, album, year and shoutcast are left
 * empty.
 */
package com.bradador.ggeneration;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio477242 activity;
	private final AudioItem item;

    ShowTrackInfoRunnable(Audio477242 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
        // progress dialog
        activity.removeDialog(3);
        activity.resetTrackInfo();
        
        // Called before the fields are set and bound, whereas TrackInfoLoadedCallback calls it
        // after binding.
        activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = 		"";
        activity.trackInfoAlbum = 			"";
        activity.trackInfoYear = 			"";
        activity.trackInfoShoutcast = 		"";
        activity.trackInfoDescription = 	item.description;

        activity.bindTrackInfo();

		activity.showingTrackInfo = true;

        // track info dialog
        activity.showDialog(2);
	}
}
