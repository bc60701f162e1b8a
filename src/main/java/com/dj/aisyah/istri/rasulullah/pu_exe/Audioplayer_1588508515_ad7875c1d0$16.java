package com.dj.aisyah.istri.rasulullah.pu_exe;

final class Audioplayer_1588508515_ad7875c1d0$16 implements TrackLoader.TrackLoadListener {
    final Audioplayer_1588508515_ad7875c1d0 outer$1;
    final AudioItem item;

    Audioplayer_1588508515_ad7875c1d0$16(final Audioplayer_1588508515_ad7875c1d0 audioplayer_1588508515_ad7875c1d0, final AudioItem item) {
        this.outer$1 = audioplayer_1588508515_ad7875c1d0;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackResult trackResult) {
        Audioplayer_1588508515_ad7875c1d0.access$3300(this.outer$1, this.item, trackResult);
    }

    /**
     * Only codes -3 and -1 store the message as the status message; any other code is ignored.
     */
    @Override
    public final void onMessage(final String s, final int code) {
        if (code == -3 || code == -1) {
            this.outer$1.statusMessage = s;
        }
    }
}
