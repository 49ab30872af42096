/*
 * Runnable that makes a cap's listener end the game (closed false, game over true); posted once a
 * game is over.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

final class HideRunnable implements Runnable {
	final MagicianCapView owner;

	HideRunnable(MagicianCapView view) {
		super();
		this.owner = view;
	}

	@Override
	public final void run() {
		this.owner.listener.endGame(false, true);
	}
}
