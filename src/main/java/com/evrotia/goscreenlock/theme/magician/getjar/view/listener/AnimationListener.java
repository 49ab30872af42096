package com.evrotia.goscreenlock.theme.magician.getjar.view.listener;

/**
 * The game events WandLockView fans out to its children, and that the children call back on it.
 */
public interface AnimationListener {
    /** The swinging card was tapped: the game starts. */
    void startGame();

    /**
     * closed true: the game is closed and the lock screen comes back. closed false: the quit board
     * is shown, as the game-over board when gameOver is set.
     */
    void endGame(boolean closed, boolean gameOver);

    /** A cap was picked; right is true when the hat was under it. */
    void answer(boolean right);

    /** The round's lid came down: the next round starts, misses kept. */
    void nextRound();

    /** The game restarts with its misses cleared. */
    void restart();
}
