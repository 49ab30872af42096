/*
 * Holds process-wide UI defaults: shared bitmap decode options and text sizes set by initDefaults,
 * plus helpers that scale 720x1280 layout values to the screen size read from LocaleUtil.
 * initDefaults must run before decodeOptions is used, because it starts null.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrotia.goscreenlock.theme.magician.getjar.LocaleUtil;

public final class DisplayUtil {
    public static int titleSize = 0;
    public static int bodySize = 0;
    public static int captionSize = 0;

    public static BitmapFactory.Options decodeOptions = null;

    public static void initDefaults() {
        // RGB_565 drops alpha and uses two bytes per pixel; the purgeable flags let the platform
        // free decoded pixels under memory pressure.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inInputShareable = true;
        decodeOptions.inPurgeable = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        titleSize = 10;
        bodySize = 12;
        captionSize = 10;
    }

    // Scales a width given for a 720px wide screen
    public static int scaleWidth(int w) {
        // Multiplies before dividing so integer truncation happens once; on a 1080 px wide screen,
        // 72 becomes 1080*72/720 = 108.
        return LocaleUtil.screenWidth * w / 720;
    }

    // Scales a height given for a 1280px high screen
    public static int scaleHeight(int h) {
        // On a 1920 px high screen, 36 becomes 1920*36/1280 = 54.
        return LocaleUtil.screenHeight * h / 1280;
    }
}
