/*
 * Runnable that removes DIALOG_GETTING_TRACK_INFO from owner and shows a long toast saying track
 * info could not be obtained; no fields change.
 */
package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio505229_TrackInfoErrorToast implements Runnable
{
    Audio505229_TrackInfoErrorToast(final Audio505229 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio505229.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio505229 owner;
}
