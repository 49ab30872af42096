/*
 * Handler that, for any message regardless of content, calls WandLockView.spawnSpark on its owner
 * unless the owner is marked destroyed.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.os.Handler;
import android.os.Message;

final class ViewHandler extends Handler {
    final WandLockView owner;
	ViewHandler(WandLockView owner) {
		this.owner = owner;
	}

	  @Override
	  public final void handleMessage(Message msg) {
	        if (!owner.destroyed) {
	        	WandLockView.spawnSpark(owner);
	        }
	    }
}
