package com.bradador.ggeneration;

final class Audio490852_MetadataListener
  implements MetadataListener
{
  final Audio490852 this$0;
  final AudioItem item;

  Audio490852_MetadataListener(Audio490852 audio490852, AudioItem audioItem)
  {
    this$0 = audio490852;
    item = audioItem;
  }

  /**
   * Dialog 3 is removed and dialog 2 shown. A null info blanks artist, album and year rather than
   * keeping the previous values.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.infoTitle = item.title;
    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoShoutcast = "";
    this$0.infoDescription = item.description;
    this$0.bindTrackInfo();
    // The flag is set before dialog 2 is shown.
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
