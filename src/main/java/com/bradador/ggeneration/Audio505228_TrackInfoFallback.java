/*
 * Runnable that shows outer's track-info dialog for its item with no TrackInfo, so only title and
 * description carry values.
 */
package com.bradador.ggeneration;

final class Audio505228_TrackInfoFallback implements Runnable {
  final Audio505228 outer;
final AudioItem item;
  Audio505228_TrackInfoFallback(Audio505228 outer, AudioItem item) { this.outer = outer; this.item = item; }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    // Runs before the fields are written, unlike the metadata listener, which prepares after
    // bindTrackInfo.
    this.outer.prepareTrackInfoDialog();
    // Same display as with track info, but artist, album, year and Shoutcast are always blank.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.bindTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
