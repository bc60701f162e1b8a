/*
 * Runnable that, when run, removes the activity's dialog with id 3 and shows a long toast saying
 * track information could not be fetched.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.widget.Toast;

final class AudioPlayerActivityInfoFailedRunnable
  implements Runnable
{
  final AudioPlayerActivity outer;

  AudioPlayerActivityInfoFailedRunnable(AudioPlayerActivity audioPlayerActivity)
  {
    outer = audioPlayerActivity;
  }

  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
