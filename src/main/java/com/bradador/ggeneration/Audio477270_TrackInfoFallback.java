/*
 * Runnable that shows audio's track-info dialog for its item when no TrackInfo is available. It
 * writes the same six fields the metadata listener writes.
 */
package com.bradador.ggeneration;

final class Audio477270_TrackInfoFallback implements Runnable {
    final Audio477270 audio;
    final AudioItem item;

    Audio477270_TrackInfoFallback(Audio477270 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no lookup result: only the item's title and description are shown.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, whereas the metadata
        // listener calls it after bindTrackInfo.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.bindTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
