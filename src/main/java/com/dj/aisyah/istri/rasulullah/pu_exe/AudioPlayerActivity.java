package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * The player screen under another name: the same activity, running its own listener classes
 * AudioPlayerActivity$16 to $19.
 */
public class AudioPlayerActivity extends AudioplayerActivity {

    @Override
    TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new AudioPlayerActivity$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioPlayerActivity$17(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new AudioPlayerActivity$18(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new AudioPlayerActivity$19(this);
    }
}
