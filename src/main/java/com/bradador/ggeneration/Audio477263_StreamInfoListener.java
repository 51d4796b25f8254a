/*
 * Bound to one outer and item for a StreamInfoTask. A result is forwarded with that item, and a
 * failure may leave its uri in outer.lastBadStreamUri, the only outer state written here.
 */
package com.bradador.ggeneration;

/**
 * Receives stream info for a playing item and passes it on to the activity.
 */
final class Audio477263_StreamInfoListener implements StreamInfoTask.Listener {
	final Audio477263 outer;

	final AudioItem item;

	Audio477263_StreamInfoListener(Audio477263 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo shoutcastInfo) {
		// The item comes from construction, not from the result.
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String uri, int errorId) {
		// Codes -3 and -1 keep the uri in lastBadStreamUri; -2 and any other code are ignored.
		switch (errorId) {
		case -3:
		case -1:
			outer.lastBadStreamUri = uri;
			break;

		case -2:
			break;
		}
	}
}
