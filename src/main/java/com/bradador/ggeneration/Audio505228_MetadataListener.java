/*
 * Callback that receives the TrackInfo lookup for a single AudioItem and refreshes outer's
 * track-info dialog. Fields are reset and rewritten, and bindTrackInfo runs once they are all set.
 * showingTrackInfo is raised before prepareTrackInfoDialog and showDialog, so outer already counts
 * the dialog as showing when those run.
 */
package com.bradador.ggeneration;

final class Audio505228_MetadataListener implements MetadataListener {
  final Audio505228 outer;
final AudioItem item;
  Audio505228_MetadataListener(Audio505228 outer, AudioItem item) {this.outer = outer; this.item = item; }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    // A null trackInfo blanks artist, album and year. The Shoutcast field is always blanked; title
    // and description come from the item.
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.bindTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.showDialog(2);
  }
}
