package com.bradador.ggeneration;

final class Audio505228$18 implements Runnable {
  final Audio505228 outer;
final AudioItem item;
  Audio505228$18(Audio505228 outer, AudioItem item) { this.outer = outer; this.item = item; }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio505228.access$5300(this.outer);
    Audio505228.access$5500(this.outer);
    // Same display as with track info, but artist, album, year and Shoutcast are always blank.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio505228.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
