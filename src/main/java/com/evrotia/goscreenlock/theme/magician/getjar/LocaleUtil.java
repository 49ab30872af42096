package com.evrotia.goscreenlock.theme.magician.getjar;

import android.content.Context;

/**
 * The screen size every scale helper reads, and the device facts the views ask about.
 */
public final class LocaleUtil {
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static boolean paused = false;

    /**
     * Every size in the theme is designed for a portrait 720x1280 screen, so a size published in
     * landscape is turned to portrait.
     */
    public static void init(Context context) {
        if (screenWidth > screenHeight) {
            int width = screenWidth;
            screenWidth = screenHeight;
            screenHeight = width;
        }
    }

    // The platform's status bar height in pixels, 0 when the platform has none.
    public static int statusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isChinese(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    // Digits only, as an alarm given in epoch milliseconds is.
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }
}
