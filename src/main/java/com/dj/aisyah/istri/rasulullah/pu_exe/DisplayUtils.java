package com.dj.aisyah.istri.rasulullah.pu_exe;

import android.content.Context;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return true on a screen whose smallest width is 600 dp or more
     */
    static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return the screen width in pixels
     */
    static int getScreenWidth(Context context) {
        // This follows the current configuration, so the value changes when the device is rotated.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
