package com.evrotia.goscreenlock.theme.magician.getjar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Decodes the theme's drawables and frees their bitmaps. load, decodeResource and loadBitmap are
 * the same operation under the names the views call it by.
 */
public final class BitmapLoader {

    public static Bitmap load(Context context, int resId, BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    public static Bitmap decodeResource(Context context, int resId, BitmapFactory.Options options) {
        return load(context, resId, options);
    }

    public static Bitmap loadBitmap(Context context, int resId, BitmapFactory.Options options) {
        return load(context, resId, options);
    }

    // Null-safe, and a bitmap shared by several views is recycled only once.
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void recycle(BitmapDrawable drawable) {
        if (drawable != null) {
            recycle(drawable.getBitmap());
        }
    }
}
