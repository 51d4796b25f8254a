/*
 * Passes the result of a stream info lookup for one item to the outer screen's showTrackInfo. On
 * error, it records the failing URI for two result codes.
 */
package com.bradador.ggeneration;

final class Audio477233_StreamInfoListener implements StreamInfoTask.Listener {

    final Audio477233 outer;
    final AudioItem item;

    Audio477233_StreamInfoListener(Audio477233 parent, AudioItem audioItem) {
		super();
        outer = parent;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastInfo) {
	 	outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Result codes -3 and -1 keep the stream's uri in lastBadStreamUri; every other code is
        // ignored.
        switch (code) {
            case -3: 
            case -1: 
                // The URI is only recorded; this method shows no dialog and no message.
                outer.lastBadStreamUri = uri;
                break;

            default:
                break;
        }
    }
}
