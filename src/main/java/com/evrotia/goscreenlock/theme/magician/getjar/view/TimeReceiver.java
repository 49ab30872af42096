package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the minute tick and has the clock update its time, as message 0 on its handler.
 */
final class TimeReceiver extends BroadcastReceiver {
	final ClockView clockView;

	TimeReceiver(ClockView clockView) {
		super();
		this.clockView = clockView;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Skipped once recycle() has nulled the handler.
		if (clockView.handler != null) {
			clockView.handler.sendEmptyMessage(0);
		}
	}
}
