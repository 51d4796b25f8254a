/*
 * Callback that takes a TrackInfo lookup for one AudioItem and shows it in the track-info dialog
 * of audio. The old fields are reset, then title and description come from the item and artist,
 * album and year from trackInfo. bindTrackInfo runs only once every field is written, and
 * showingTrackInfo is set before the dialog is prepared and shown.
 */
package com.bradador.ggeneration;

final class Audio477270_MetadataListener implements MetadataListener {
    final Audio477270 audio;
    final AudioItem item;

    Audio477270_MetadataListener(Audio477270 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears the fields to empty text instead of leaving the previous track's
        // values.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Blank even when trackInfo carries data; this path has no Shoutcast text.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.bindTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
