/*
 * Runs when the track info lookup fails: it drops managed dialog 3 and shows a long toast saying
 * the track info could not be got.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.widget.Toast;

final class AudioplayerActivityInfoFailedRunnable implements Runnable {

    final AudioplayerActivity activity;

    AudioplayerActivityInfoFailedRunnable(AudioplayerActivity audioplayerActivity)
    {
        activity = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
