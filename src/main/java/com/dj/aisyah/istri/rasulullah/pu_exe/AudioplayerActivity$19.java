package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

    final AudioplayerActivity activity;    AudioplayerActivity$19( AudioplayerActivity audioplayerActivity )
    {
        activity = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
