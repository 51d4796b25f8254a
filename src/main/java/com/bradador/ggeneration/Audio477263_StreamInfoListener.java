package com.bradador.ggeneration;

/**
 * Receives stream info for a playing item and passes it on to the activity.
 */
final class Audio477263_StreamInfoListener implements StreamInfoTask.Listener {
	final Audio477263 owner;

	final AudioItem item;

	Audio477263_StreamInfoListener(Audio477263 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String uri, int errorId) {
		// Codes -3 and -1 keep the message in lastBadHtml; -2 and any other code are ignored.
		switch (errorId) {
		case -3:
		case -1:
			owner.lastBadHtml = uri;
			break;

		case -2:
			break;
		}
	}
}
