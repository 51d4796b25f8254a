package com.bradador.ggeneration;

/**
 * Shows dialog 2 with only the item's title and description; every other info field is blanked.
 */
final class Audio490852_TrackInfoFallback
  implements Runnable
{
  final Audio490852 this$0;
  final AudioItem item;

  Audio490852_TrackInfoFallback(Audio490852 audio490852, AudioItem audioItem)
  {
    this$0 = audio490852;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoShoutcast = "";
    this$0.infoDescription = item.description;
    this$0.bindTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
