package com.bradador.ggeneration;

final class Audio477233_MetadataListener implements MetadataListener {

    final Audio477233 outer;
    final AudioItem item;

    Audio477233_MetadataListener(Audio477233 parent, AudioItem audioitem) {
		super();
        outer = parent;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the lookup state cleared before the fields for dialog 2 are filled.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
