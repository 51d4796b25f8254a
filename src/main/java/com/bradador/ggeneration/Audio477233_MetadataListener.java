/*
 * Receives the result of a metadata lookup for one item and fills the outer screen's track info
 * fields before that screen shows its info dialog. The title and description always come from the
 * item, and artist, album and year come from the TrackInfo when there is one.
 */
package com.bradador.ggeneration;

final class Audio477233_MetadataListener implements MetadataListener {

    final Audio477233 outer;
    final AudioItem item;

    Audio477233_MetadataListener(Audio477233 parent, AudioItem audioItem) {
		super();
        outer = parent;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The waiting dialog is removed and the lookup state cleared before the info dialog's fields are filled.
        outer.removeDialog(Audio477233.DLG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The stream section is always blank on this path, because file and asset tags carry no
        // stream details.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio477233.DLG_TRACK_INFO);
    }
}
