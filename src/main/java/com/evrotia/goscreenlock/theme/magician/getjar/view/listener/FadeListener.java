package com.evrotia.goscreenlock.theme.magician.getjar.view.listener;

public interface FadeListener {
    /** The given FadingBitmapPaint has faded out. */
    void onFadeFinished(Object faded);
}
