/*
 * Runnable that shows outer's track-info dialog for its item when no TrackInfo is at hand, writing
 * the same fields the metadata listener writes.
 */
package com.bradador.ggeneration;

/**
 * Shows dialog 2 with only the item's title and description; every other info field is blanked.
 */
final class Audio490852_TrackInfoFallback
  implements Runnable
{
  final Audio490852 outer;
  final AudioItem item;

  Audio490852_TrackInfoFallback(Audio490852 outer, AudioItem audioItem)
  {
    this.outer = outer;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    // Called before the fields are set; the metadata listener calls it after bindTrackInfo.
    outer.prepareTrackInfoDialog();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    outer.bindTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
