package com.bradador.ggeneration;

/**
 * Shows the given item's track info when its audio event loads.
 */
final class ShowTrackInfoAudioCallback implements StreamInfoTask.Listener {

	private final AudioItem item;
    private final Audio477242 activity;

	ShowTrackInfoAudioCallback(Audio477242 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onStreamInfo(ShoutcastInfo audioEvent) {
        activity.showTrackInfo(item, audioEvent);
	}

	@Override
    public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml unchanged.
		switch (responseCode) {
			case -3:
			case -1:
                activity.lastBadHtml = html;
				break;
		}
	}
}
