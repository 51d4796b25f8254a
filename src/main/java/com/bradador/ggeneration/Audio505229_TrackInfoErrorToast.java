package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio505229_TrackInfoErrorToast implements Runnable
{
    Audio505229_TrackInfoErrorToast(final Audio505229 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio505229 owner;
}
