package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * The player screen under another name: the same activity, running its own listener classes
 * (its TrackLoadListener, TrackInfoListener, NoInfoRunnable and InfoFailedRunnable).
 */
public class Audioplayer_1588508515_ad7875c1d0 extends AudioplayerActivity {

    /**
     * Each factory passes this activity, so the listeners update this instance's fields and
     * dialogs.
     */
    @Override
    TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1588508515_ad7875c1d0_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588508515_ad7875c1d0_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1588508515_ad7875c1d0_NoInfoRunnable(this, item);
    }

    /**
     * No item is passed, because the failure path only closes dialog 3 and shows a toast.
     */
    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1588508515_ad7875c1d0_InfoFailedRunnable(this);
    }
}
