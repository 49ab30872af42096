/*
 * Handler whose every message sets the shared MagicianCapView.idle flag, which starts the armed
 * cap's handle nudge.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.os.Handler;
import android.os.Message;

final class CapHandler extends Handler {
	final MagicianCapView owner;

	CapHandler(MagicianCapView view) {
		super();
		this.owner = view;
	}

	@Override
	public final void handleMessage(Message message) {
		MagicianCapView.idle = true;
	}
}
