/*
 * Steps the fade of a FadingBitmapPaint. Each run lowers its alpha by 20 and reposts itself 200 ms
 * later until alpha is 20 or less, then sets alpha 0, notifies the listener and stops; from 255
 * that takes twelve runs, the last reaching 15.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.util;

final class FadeRunnable implements Runnable {
    final FadingBitmapPaint target;

    FadeRunnable(FadingBitmapPaint target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.delay = 200;
        target.alpha -= 20;
        target.setAlpha(target.alpha);
        if (target.alpha <= 20) {
            target.setAlpha(0);
            if (target.listener != null)
                target.listener.onFadeFinished(target);
            // Reposting also depends on handler being non-null, so recycle, which nulls it, stops
            // a fade that is already running.
            if (target.handler != null)
                target.handler.removeCallbacks(this);
        } else if (target.handler != null)
            target.handler.postDelayed(this, target.delay);
    }
}
