/*
 * Runnable that removes dialog 3 from outer and shows a long toast that track info could not be
 * fetched.
 */
package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio505228_TrackInfoErrorToast implements Runnable {
  final Audio505228 outer;
  
  Audio505228_TrackInfoErrorToast(Audio505228 outer) { this.outer = outer; }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
