/*
 * A runnable that shows the track info dialog for one item with only its title and description. It
 * clears the lookup state and blanks artist, album, year and stream text first.
 */
package com.bradador.ggeneration;

final class Audio477233_TrackInfoFallback implements Runnable {

    final Audio477233 outer;
    final AudioItem item;

    Audio477233_TrackInfoFallback(Audio477233 parent, AudioItem audioItem) {
		super();
        outer = parent;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the metadata path with no TrackInfo, except that the dialog is prepared first.
        outer.removeDialog(Audio477233.DLG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        // The description comes from the item itself, so it appears even when no tags could be
        // read.
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio477233.DLG_TRACK_INFO);
    }
}
