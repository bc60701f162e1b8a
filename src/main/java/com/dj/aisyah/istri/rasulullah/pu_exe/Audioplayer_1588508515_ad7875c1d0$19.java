package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.widget.Toast;

final class Audioplayer_1588508515_ad7875c1d0$19 implements Runnable {
    final Audioplayer_1588508515_ad7875c1d0 outer$1;

    Audioplayer_1588508515_ad7875c1d0$19(final Audioplayer_1588508515_ad7875c1d0 audioplayer_1588508515_ad7875c1d0) {
        this.outer$1 = audioplayer_1588508515_ad7875c1d0;
    }

    @Override
    public final void run() {
        this.outer$1.removeDialog(3);
        Toast.makeText(this.outer$1, R.string.unable_to_get_track_info, 1).show();
    }
}
