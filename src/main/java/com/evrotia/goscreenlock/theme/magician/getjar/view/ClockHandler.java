/*
 * Carries out ClockView's timed work on the handler's thread. Message 0 redraws the time, and
 * message 1 swaps the day and night backgrounds and then reposts the tick task one second later.
 * Messages 2 and 3 move the view one step up or down. Any exception is printed and swallowed.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;

final class ClockHandler extends Handler {
	/**
	 * 外部View类引用
	 */
	final ClockView clockView;

	ClockHandler(ClockView clockView) {
		super();
		this.clockView = clockView;
	}

	/**
	 * @param msg
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public final void handleMessage(Message msg) {
		try {
			if (msg.what == 0) {
				clockView.updateTime();
			} else if (msg.what == 1) {
				switch (clockView.flipState) {
				case 3: {
					clockView.setBackgroundDrawable(clockView.nightBackground);
					clockView.flipState = 4;
					break;
				}

				case 4: {
					clockView.setBackgroundDrawable(clockView.dayBackground);
					clockView.flipState = 3;
					break;
				}
				}
				// Reposting here keeps the flip loop running once per second until the handler's
				// callbacks are removed.
				postDelayed(clockView.tickTask, 1000);
			} else if (msg.what == 2) {
				moveBy(clockView, -1);
			} else if (msg.what == 3) {
				moveBy(clockView, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void moveBy(ClockView clockView, int delta) {
		// One step is a tenth of the view height: for a view 300 pixels tall, delta -1 moves
		// topMargin from 0 to -30. The view's parent must use FrameLayout params.
		int step = clockView.getHeight() / 10;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) clockView.getLayoutParams();
		lp.topMargin = step * delta + lp.topMargin;

		// Once the view is fully above its top edge it is clamped there, the upward slide ends and
		// both backgrounds are dropped and recycled.
		if (lp.topMargin <= -clockView.getHeight()) {
			lp.topMargin = -clockView.getHeight();
			clockView.slidingUp = false;

			clockView.setBackgroundDrawable(null);
			BitmapLoader.recycle(clockView.dayBackground);
			BitmapLoader.recycle(clockView.nightBackground);
		} else if (lp.topMargin >= DisplayUtil.scaleHeight(146)) {
			lp.topMargin = DisplayUtil.scaleHeight(146);
			clockView.slidingDown = false;
		}
		clockView.setLayoutParams(lp);
	}
}
