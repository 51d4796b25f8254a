/*
 * Runnable that shows owner's track-info dialog for its item when no TrackInfo is available. It
 * writes the same six fields as the metadata listener, then binds them and shows
 * DIALOG_TRACK_INFO.
 */
package com.bradador.ggeneration;

final class Audio505229_TrackInfoFallback implements Runnable
{
    Audio505229_TrackInfoFallback(final Audio505229 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as a null trackInfo: artist, album, year and shoutcast are emptied, and
        // title and description come from item.
        this.owner.removeDialog(Audio505229.DIALOG_GETTING_TRACK_INFO);
        this.owner.resetTrackInfo();
        // Called before the fields are written, whereas the metadata listener calls it after
        // bindTrackInfo.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.bindTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio505229.DIALOG_TRACK_INFO);
    }
    
    final Audio505229 owner;
    final AudioItem item; 
}
