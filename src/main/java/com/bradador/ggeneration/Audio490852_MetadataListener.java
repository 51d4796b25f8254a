/*
 * Callback for a TrackInfo lookup on one AudioItem that fills outer's info fields and shows the
 * track-info dialog. Title and description always come from the item, and infoShoutcast is always
 * blanked. All six fields are written after resetTrackInfo and before bindTrackInfo, so none of
 * them keeps a previous track's value.
 */
package com.bradador.ggeneration;

final class Audio490852_MetadataListener
  implements MetadataListener
{
  final Audio490852 outer;
  final AudioItem item;

  Audio490852_MetadataListener(Audio490852 outer, AudioItem audioItem)
  {
    this.outer = outer;
    item = audioItem;
  }

  /**
   * Dialog 3 is removed and dialog 2 shown. A null info blanks artist, album and year rather than
   * keeping the previous values.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.infoTitle = item.title;
    if (trackInfo != null)
    {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoYear = trackInfo.year;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    outer.bindTrackInfo();
    // The flag is set before dialog 2 is shown.
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
