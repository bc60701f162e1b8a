package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * The player screen under another name: the same activity, running its own listener classes
 * Audioplayer_1588508515_ad7875c1d0$16 to $19.
 */
public class Audioplayer_1588508515_ad7875c1d0 extends AudioplayerActivity {

    @Override
    TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1588508515_ad7875c1d0$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588508515_ad7875c1d0$17(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1588508515_ad7875c1d0$18(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1588508515_ad7875c1d0$19(this);
    }
}
