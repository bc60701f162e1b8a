/*
 * Does the same as AudioplayerActivityInfoFailedRunnable for the renamed activity: it clears
 * dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.widget.Toast;

final class Audioplayer_1588508515_ad7875c1d0_InfoFailedRunnable implements Runnable {
    final Audioplayer_1588508515_ad7875c1d0 activity;

    Audioplayer_1588508515_ad7875c1d0_InfoFailedRunnable(final Audioplayer_1588508515_ad7875c1d0 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
