package com.bradador.ggeneration;

/**
 * Shows the given item's track info when its stream info arrives.
 */
final class ShowTrackInfoAudioCallback implements StreamInfoTask.Listener {

	private final AudioItem item;
    private final Audio477242 activity;

	ShowTrackInfoAudioCallback(Audio477242 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onStreamInfo(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
	}

	@Override
    public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the uri. Any other code leaves lastBadStreamUri unchanged.
		switch (code) {
			case -3:
			case -1:
                activity.lastBadStreamUri = uri;
				break;
		}
	}
}
