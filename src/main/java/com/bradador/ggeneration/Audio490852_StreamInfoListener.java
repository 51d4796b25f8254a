package com.bradador.ggeneration;

/**
 * Bound to one item: stream info for it goes to the outer handler, and error text is kept only for
 * the listed codes.
 */
final class Audio490852_StreamInfoListener
  implements StreamInfoTask.Listener
{
  final Audio490852 this$0;
  final AudioItem item;

  Audio490852_StreamInfoListener(Audio490852 audio490852, AudioItem audioItem)
  {
    this$0 = audio490852;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(ShoutcastInfo paramShoutcastInfo)
  {
    this$0.showTrackInfo(item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // only the codes -3 and -1 are remembered
    if (paramInt != -3 && paramInt != -1)
    {
      return;
    }
    this$0.lastBadHtml = paramString;
  }
}
