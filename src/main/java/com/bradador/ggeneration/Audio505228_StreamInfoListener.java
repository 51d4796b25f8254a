/*
 * Passes stream info for the item given at construction on to outer.showTrackInfo. On error it
 * records the uri in outer.lastBadStreamUri only for codes -3 and -1.
 */
package com.bradador.ggeneration;

final class Audio505228_StreamInfoListener implements StreamInfoTask.Listener {
  final Audio505228 outer;
  final AudioItem item;
  
  Audio505228_StreamInfoListener(Audio505228 outer, AudioItem item) {this.outer = outer; this.item = item; }
 
  @Override
  public final void onStreamInfo(ShoutcastInfo info)
  {
    this.outer.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 record the uri; all other error codes are ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.outer.lastBadStreamUri = uri;
  }
}
