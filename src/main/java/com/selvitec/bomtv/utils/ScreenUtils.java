package com.selvitec.bomtv.utils;

import android.content.Context;

/**
 * Screen utils
 *
 * Screen size and ratio helpers.
 */
public class ScreenUtils {

    private ScreenUtils() {
        // no instance
    }

    /**
     * The full display width in pixels, from the display metrics.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The height that keeps the width:height ratio at newWidth, rounded down. For example, 480,
     * 270, 960 gives 540.
     */
    public static int getResizeHeight(int width, int height, int newWidth) {
        // The long product keeps height * newWidth from overflowing int. A width of 0 throws
        // ArithmeticException.
        return (int) ((long) height * newWidth / width);
    }
}
