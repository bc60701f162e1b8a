package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.widget.Toast;

final class AudioPlayerActivity$19
  implements Runnable
{
  final AudioPlayerActivity outer;

  AudioPlayerActivity$19(AudioPlayerActivity paramAudioPlayerActivity)
  {
    outer = paramAudioPlayerActivity;
  }

  /**
   * Closes dialog 3 and shows a long toast instead of the info dialog.
   */
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer,R.string.unable_to_get_track_info, 1).show();
  }
}
