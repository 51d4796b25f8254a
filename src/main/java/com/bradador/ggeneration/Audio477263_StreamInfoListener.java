package com.bradador.ggeneration;

/**
 * Receives stream info for a playing item and passes it on to the activity.
 */
final class Audio477263_StreamInfoListener implements StreamInfoTask.Listener {
	final Audio477263                   this$0;

	final AudioItem               val$item;

	Audio477263_StreamInfoListener(Audio477263 audio_477263, AudioItem audioitem) {
		super();
		this$0 = audio_477263;
		val$item = audioitem;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -3 and -1 keep the message in lastBadHtml; -2 and any other code are ignored.
		switch (i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;

		case -2:
			break;
		}
	}
}
