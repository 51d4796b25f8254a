/*
 * Stream-info listener bound to one owner and item. Results are forwarded to owner.showTrackInfo
 * with that item, and errors may record their uri in owner.lastBadStreamUri.
 */
package com.bradador.ggeneration;

final class Audio505229_StreamInfoListener implements StreamInfoTask.Listener
{
    Audio505229_StreamInfoListener(final Audio505229 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String uri, int errorId) {
        // Only error ids -3 and -1 record the uri in lastBadStreamUri. Any other id is ignored.
        if (errorId == -3 || errorId == -1) {
            this.owner.lastBadStreamUri = uri;
        }
    }
    
    final Audio505229 owner;
    final AudioItem item;
}
