package com.miletia.cymbalsounds;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
final class ScreenUtils {
    private ScreenUtils() { }

    /** True when the screen's size class is large or larger. */
    static boolean isTablet(Context context) {
        // The mask keeps only the size-class bits of screenLayout, dropping the other layout
        // flags.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes rise from small to xlarge, so xlarge also counts.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's height in pixels. */
    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
