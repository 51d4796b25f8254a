package com.bradador.ggeneration;

final class Audio477233_StreamInfoListener implements StreamInfoTask.Listener {

    final Audio477233 outer;
    final AudioItem item;

    Audio477233_StreamInfoListener(Audio477233 parent, AudioItem audioitem) {
		super();
        outer = parent;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastinfo) {
	 	outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Result codes -3 and -1 keep the returned string in lastBadHtml; every other code is
        // ignored.
        switch (i) {
            case -3: 
            case -1: 
                outer.lastBadHtml = s;
                break;

            default:
                break;
        }
    }
}
