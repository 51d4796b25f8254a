package com.bradador.ggeneration;

final class Audio505228$16 implements ShoutcastReader.AudioCallback {
  final Audio505228 outer;
  final AudioItem item;
  
  Audio505228$16(Audio505228 outer, AudioItem item) {this.outer = outer; this.item = item; }
 
  @Override
  public final void onMetadata(AudioEvent event)
  {
    Audio505228.access$3300(this.outer, this.item, event);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 record the returned HTML; all other error codes are ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.outer.lastBadHtml = html;
  }
}
