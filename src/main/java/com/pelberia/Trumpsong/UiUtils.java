package com.pelberia.Trumpsong;

import android.content.Context;

final class UiUtils {
    private UiUtils() {
    }

    /** A smallest screen width of 600dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
