package com.evrotia.goscreenlock.theme.magician.getjar.view;

final class TickTask implements Runnable {
	final ClockView clockView;

	TickTask(ClockView clockView) {
		super();
		this.clockView = clockView;
	}

	@Override
	public final void run() {
		// The flip is done as message 1 on the handler. It is skipped once recycle() has nulled
		// the handler.
		if (clockView.handler != null) {
			clockView.handler.sendEmptyMessage(1);
		}
	}
}
