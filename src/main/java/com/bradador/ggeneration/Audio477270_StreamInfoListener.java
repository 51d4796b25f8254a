package com.bradador.ggeneration;

final class Audio477270_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio477270 audio;
    final AudioItem item;

    Audio477270_StreamInfoListener(Audio477270 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String originalUrl, int what) {
        // Only results -3 and -1 record the URL. Other results leave lastBadHtml unchanged.
        if (what == -3 || what == -1) {
            this.audio.lastBadHtml = originalUrl;
        }
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo event) {
        // Passes along the item this callback was made for.
        this.audio.showTrackInfo(this.item, event);
    }
}
