package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.os.Handler;
import android.os.Message;

final class ViewHandler extends Handler {
    final WandLockView owner;
	ViewHandler(WandLockView paramView) {
		owner = paramView;
	}

	  @Override
	  public final void handleMessage(Message paramMessage) {
	        // Messages that arrive after the owner is destroyed are dropped.
	        if (!owner.destroyed) {
	        	WandLockView.spawnSpark(owner);
	        }
	    }
}
