/*
 * Clears the owning view's waiting flag when the delayed message arrives, so it accepts card taps
 * again.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.os.Handler;
import android.os.Message;

/**
 * 延时消息到达后结束等待状态
 */
final class ResetHandler extends Handler {
	final SwingElephantView owner;

	ResetHandler(SwingElephantView owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		owner.waiting = false;
	}
}
