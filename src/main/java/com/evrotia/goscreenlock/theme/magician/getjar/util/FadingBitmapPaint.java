/*
 * Paint that draws one bitmap scaled into a square and fades it out on its own. The constructor
 * posts a FadeRunnable on a new Handler at once, which lowers the alpha field through setAlpha
 * until it reaches 0 and then calls the FadeListener. tick moves the square by step pixels per
 * frame and draw paints it. recycle cancels the fade and drops the bitmap and rect, so draw and
 * tick must not be called after it.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;

import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.FadeListener;

public final class FadingBitmapPaint extends Paint implements Animated {
    int alpha = 255;
    Handler handler = null;
    private Runnable fadeTask = null;
    int delay = 0;
    private int originX = 0;
    private int originY = 0;
    FadeListener listener = null;
    private Bitmap bitmap = null;
    private Rect bounds = null;
    private int size = 0;
    private int height = 0;
    private int step = 0;

    public FadingBitmapPaint(Bitmap bitmap, int size, int x, int y, int step,
            FadeListener listener) {
        this.bitmap = bitmap;
        originX = x;
        originY = y;

        this.step = step;

        this.listener = listener;

        bounds = new Rect(originX, originY, originX + size, originY + size);

        this.size = size;
        height = size;

        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, usually the UI thread.
        handler = new Handler();
        fadeTask = new FadeRunnable(this);
        handler.post(fadeTask);

        setAntiAlias(true);
        setFilterBitmap(true);
    }

    public final void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, bounds, this);
    }

    @Override
    public final void tick(int frame) {
        // A positive step moves the square down in screen coordinates; recomputing bottom from
        // height keeps its size fixed.
        bounds.top += step;
        bounds.bottom = bounds.top + height;
    }

    @Override
    public final void recycle() {
        if (handler != null) {
            handler.removeCallbacks(fadeTask);
            handler = null;
        }

        fadeTask = null;

        bitmap = null;

        bounds = null;
    }
}
