/*
 * Forwards stream info for its item to outer.showTrackInfo. On error -3 or -1 it stores the
 * failing uri itself in outer.lastBadStreamUri; for any other code outer is left untouched.
 */
package com.bradador.ggeneration;

/**
 * Bound to one item: stream info for it goes to the outer handler, and error text is kept only for
 * the listed codes.
 */
final class Audio490852_StreamInfoListener
  implements StreamInfoTask.Listener
{
  final Audio490852 outer;
  final AudioItem item;

  Audio490852_StreamInfoListener(Audio490852 outer, AudioItem audioItem)
  {
    this.outer = outer;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(ShoutcastInfo shoutcastInfo)
  {
    // Uses the item fixed at construction, whichever result arrives.
    outer.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // only the codes -3 and -1 are remembered
    if (code != -3 && code != -1)
    {
      return;
    }
    outer.lastBadStreamUri = uri;
  }
}
