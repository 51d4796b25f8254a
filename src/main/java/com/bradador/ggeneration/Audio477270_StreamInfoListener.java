/*
 * Listener tied to one audio and item for a StreamInfoTask. A result goes to audio.showTrackInfo
 * with that item, and an error may record its uri in audio.lastBadStreamUri. It keeps no state
 * beyond the two final references.
 */
package com.bradador.ggeneration;

final class Audio477270_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio477270 audio;
    final AudioItem item;

    Audio477270_StreamInfoListener(Audio477270 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 record the uri. Other codes leave lastBadStreamUri unchanged.
        if (code == -3 || code == -1) {
            this.audio.lastBadStreamUri = uri;
        }
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastInfo) {
        // Passes along the item this callback was made for.
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }
}
