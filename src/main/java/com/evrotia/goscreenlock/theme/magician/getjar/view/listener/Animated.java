package com.evrotia.goscreenlock.theme.magician.getjar.view.listener;

/**
 * Something RootView's frame loop advances: tick once per frame, recycle once at the end.
 */
public interface Animated {
    void tick(int frame);

    void recycle();
}
