package com.bradador.ggeneration;

import android.widget.Toast;

final class Audio490852_TrackInfoErrorToast
  implements Runnable
{
  final Audio490852 this$0;

  Audio490852_TrackInfoErrorToast(Audio490852 audio490852)
  {
    this$0 = audio490852;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
