/*
 * Runnable that removes dialog 3 from outer and shows a long toast that track info is unavailable.
 */
package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio490852_TrackInfoErrorToast
  implements Runnable
{
  final Audio490852 outer;

  Audio490852_TrackInfoErrorToast(Audio490852 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
