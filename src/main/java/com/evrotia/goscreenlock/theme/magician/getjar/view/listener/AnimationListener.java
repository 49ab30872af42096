package com.evrotia.goscreenlock.theme.magician.getjar.view.listener;

/**
 * The game events WandLockView fans out to its children, and that the children call back on it.
 */
public interface AnimationListener {
    /** The swinging card was tapped: the game starts. */
    void dismiss();

    /**
     * closed true: the game is closed and the lock screen comes back. closed false: the quit board
     * is shown, as the game-over board when gameOver is set.
     */
    void show(boolean closed, boolean gameOver);

    /** A cap was picked; right is true when the hat was under it. */
    void hide(boolean right);

    /** The round's lid came down: the next round starts, misses kept. */
    void onScreenOff();

    /** The game restarts with its misses cleared. */
    void onScreenOn();
}
