/*
 * Receives the TrackInfo lookup for one AudioItem and shows the result in owner's track-info
 * dialog. owner's fields are reset, and all six are written before bindTrackInfo so the bound
 * dialog holds only this item's values. showingTrackInfo is set before prepareTrackInfoDialog and
 * showDialog run. owner and item are fixed at construction, so one listener serves exactly one
 * lookup's item.
 */
package com.bradador.ggeneration;

final class Audio505229_MetadataListener implements MetadataListener
{
    Audio505229_MetadataListener(final Audio505229 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.owner.removeDialog(Audio505229.DIALOG_GETTING_TRACK_INFO);
        
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        
        // When trackInfo is null, artist, album and year become empty strings. Title and
        // description always come from item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        
        // The shoutcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.bindTrackInfo();
        this.owner.showingTrackInfo = true;
        // Prepared after the fields are bound; the fallback runnable prepares before writing them.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio505229.DIALOG_TRACK_INFO);
    }
    
    /**
     * Set once in the constructor; item decides which title and description are shown, whatever
     * trackInfo holds.
     */
    final Audio505229 owner;
    final AudioItem item;
}
