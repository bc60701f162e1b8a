package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * The player screen under another name: the same activity, running its own listener classes
 * (its TrackLoadListener, TrackInfoListener, NoInfoRunnable and InfoFailedRunnable).
 */
public class AudioPlayerActivity extends AudioplayerActivity {

    /**
     * The base class calls these create methods wherever it needs a listener, so these overrides
     * swap in all four classes.
     */
    @Override
    TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new AudioPlayerActivityTrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioPlayerActivityTrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new AudioPlayerActivityNoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new AudioPlayerActivityInfoFailedRunnable(this);
    }
}
