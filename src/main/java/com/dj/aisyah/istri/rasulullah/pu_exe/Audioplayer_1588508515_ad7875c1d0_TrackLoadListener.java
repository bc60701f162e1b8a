/*
 * Hands TrackLoader's results for one AudioItem to the renamed activity's static playTrack. It
 * keeps the message of a missing source (-1) or no network (-3) as statusMessage.
 */
package com.dj.aisyah.istri.rasulullah.pu_exe;

final class Audioplayer_1588508515_ad7875c1d0_TrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audioplayer_1588508515_ad7875c1d0 activity;
    final AudioItem item;

    Audioplayer_1588508515_ad7875c1d0_TrackLoadListener(final Audioplayer_1588508515_ad7875c1d0 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackResult trackResult) {
        // trackResult is null when loading failed, after onMessage has already run; playTrack
        // receives it unchanged.
        Audioplayer_1588508515_ad7875c1d0.playTrack(this.activity, this.item, trackResult);
    }

    /**
     * Only codes -3 and -1 store the message as the status message; any other code is ignored.
     */
    @Override
    public final void onMessage(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.activity.statusMessage = message;
        }
    }
}
