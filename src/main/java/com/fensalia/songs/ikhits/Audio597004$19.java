package com.fensalia.songs.ikhits;

import android.widget.Toast;

final class Audio597004$19
  implements Runnable
{
  final Audio597004 activity;

  Audio597004$19(Audio597004 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
