/*
 * Builds a lock-screen clock panel: digit images for hours and minutes, an AM/PM badge, a date and
 * weekday line and a next-alarm line, all inside one container. The constructor registers a
 * minute-tick receiver, builds the views, loads two background bitmaps and starts a one-second
 * task that alternates them through ClockHandler. startGame() stops the flipping and lets tick()
 * slide the panel up step by step. endGame() reloads the backgrounds, resumes flipping and slides
 * the panel back down. recycle() releases the receiver, queued handler work and bitmaps.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrotia.goscreenlock.theme.magician.getjar.LocaleUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.R;
import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.util.TypefaceTextView;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.AnimationListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ClockView extends RelativeLayout implements Animated, AnimationListener {
	/**
	 * These ids serve only as anchors for RelativeLayout rules inside this panel. Siblings must
	 * not share an id, or the ABOVE, RIGHT_OF and BELOW rules would attach to the wrong child.
	 */
	private int rootId = 1000;
	private int hourUnitsId = 102;
	private int hourTensId = 101;
	private int colonId = 103;
	private int minuteTensId = 201;
	private int minuteUnitsId = 202;
	private int amPmId = 203;
	private int clockRowId = 299;
	private int dateRowId = 399;
	private int alarmRowId = 499;
	private int dateTextId = 301;
	private int weekdayTextId = 302;
	private int alarmIconId = 401;
	private int alarmTextId = 402;
	private int clockContainerId = 601;

	/**
	 * Holds the last value read from the system next-alarm setting, reformatted when it holds a
	 * millisecond count.
	 */
	private String nextAlarm = null;
	/**
	 * Stores the requested visibility so that refreshAlarm() can give a rebuilt alarm row the same
	 * state as the container.
	 */
	boolean visible = true;
	private Context context = null;

	private TypefaceTextView alarmText = null;

	private RelativeLayout clockContainer = null;
	private RelativeLayout alarmRow = null;
	private RelativeLayout clockRow = null;
	private RelativeLayout dateRow = null;

	private TypefaceTextView dateText = null;
	private TypefaceTextView weekdayText = null;

	private ImageView hourTens = null;
	private ImageView hourUnits = null;
	private ImageView minuteTens = null;
	private ImageView minuteUnits = null;
	private ImageView colon = null;
	private ImageView amPm = null;

	private BroadcastReceiver timeReceiver = null;

	/**
	 * Created on the constructing thread and set to null by recycle(). The tick, game and task
	 * paths check it before posting.
	 */
	Handler handler = null;

	/**
	 * Sends message 1, and ClockHandler reposts it after each flip, which gives a one-second
	 * background loop.
	 */
	Runnable tickTask = null;
	/**
	 * 3 while the day background is shown and 4 while the night one is. ClockHandler flips between
	 * these two and changes nothing for any other value, such as the initial 0.
	 */
	int flipState = 0;

	/**
	 * Both bitmaps are recycled when the panel slides fully up and in recycle(), which is why
	 * endGame() decodes them again.
	 */
	BitmapDrawable dayBackground = null;
	BitmapDrawable nightBackground = null;

	public ClockView(Context context) {
		super(context);
		// 初始代码
		this.context = context;
		setId(rootId);
		timeReceiver = new TimeReceiver(this);
		// ACTION_TIME_TICK fires once a minute. recycle() must unregister this receiver.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		this.context.registerReceiver(timeReceiver, intentFilter);
		handler = new ClockHandler(this);

		// The child fields are still null at this point, so each block below builds its view
		// exactly once.
		removeView(clockContainer);
		clockContainer = new RelativeLayout(this.context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		clockContainer.setLayoutParams(layoutParams);
		clockContainer.setId(clockContainerId);
		this.addView(clockContainer);

		// 时间图片
		if (clockRow == null) {
			clockContainer.removeView(clockRow);
			clockRow = new RelativeLayout(this.context);
			RelativeLayout.LayoutParams clockRowLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			clockRowLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			clockRow.setLayoutParams(clockRowLayoutParams);
			clockRow.setId(clockRowId);
			clockContainer.addView(clockRow);
		}
		if (amPm == null) {
			clockRow.removeView(amPm);
			amPm = new ImageView(this.context);
			RelativeLayout.LayoutParams amPmLayoutParams = new RelativeLayout.LayoutParams(
					DisplayUtil.scaleWidth(52), DisplayUtil.scaleHeight(28));
			amPmLayoutParams.addRule(RelativeLayout.ABOVE, minuteUnitsId);
			amPmLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, minuteUnitsId);

			amPm.setLayoutParams(amPmLayoutParams);
			amPm.setId(amPmId);

			clockRow.addView(amPm);
		}
		if (hourTens == null) {
			clockRow.removeView(hourTens);
			hourTens = new ImageView(this.context);
			RelativeLayout.LayoutParams hourTensLayoutParams = new RelativeLayout.LayoutParams(
					DisplayUtil.scaleWidth(70), DisplayUtil.scaleHeight(110));
			// Only hourTens carries the top margin. The other digits align their tops to it, so
			// this value moves the whole digit row.
			hourTensLayoutParams.topMargin = DisplayUtil.scaleHeight(88);
			hourTens.setLayoutParams(hourTensLayoutParams);
			hourTens.setId(hourTensId);
			clockRow.addView(hourTens);
			// This blue fill lasts only until updateTime() replaces the background with a digit
			// image.
			hourTens.setBackgroundColor(0xff0000ff);
		}
		if (hourUnits == null) {
			clockRow.removeView(hourUnits);
			hourUnits = new ImageView(this.context);
			RelativeLayout.LayoutParams hourUnitsLayoutParams = new RelativeLayout.LayoutParams(
					DisplayUtil.scaleWidth(70), DisplayUtil.scaleHeight(110));
			// The digits chain left to right: hourTens, hourUnits, colon, minuteTens, minuteUnits,
			// each one RIGHT_OF the id before it.
			hourUnitsLayoutParams.addRule(RelativeLayout.RIGHT_OF, hourTensId);
			hourUnitsLayoutParams.addRule(RelativeLayout.ALIGN_TOP, hourTensId);
			hourUnits.setLayoutParams(hourUnitsLayoutParams);
			hourUnits.setId(hourUnitsId);
			clockRow.addView(hourUnits);
		}
		if (colon == null) {
			clockRow.removeView(colon);
			colon = new ImageView(this.context);
			RelativeLayout.LayoutParams colonLayoutParams = new RelativeLayout.LayoutParams(
					DisplayUtil.scaleWidth(26), DisplayUtil.scaleHeight(110));
			colonLayoutParams.addRule(RelativeLayout.RIGHT_OF, hourUnitsId);
			colonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, hourTensId);
			colon.setLayoutParams(colonLayoutParams);
			colon.setId(colonId);
			clockRow.addView(colon);
		}
		if (minuteTens == null) {
			clockRow.removeView(minuteTens);
			minuteTens = new ImageView(this.context);
			RelativeLayout.LayoutParams minuteTensLayoutParams = new RelativeLayout.LayoutParams(
					DisplayUtil.scaleWidth(70), DisplayUtil.scaleHeight(110));
			minuteTensLayoutParams.addRule(RelativeLayout.RIGHT_OF, colonId);
			minuteTensLayoutParams.addRule(RelativeLayout.ALIGN_TOP, hourTensId);
			minuteTens.setLayoutParams(minuteTensLayoutParams);
			minuteTens.setId(minuteTensId);
			clockRow.addView(minuteTens);
		}
		if (minuteUnits == null) {
			clockRow.removeView(minuteUnits);
			minuteUnits = new ImageView(this.context);
			RelativeLayout.LayoutParams minuteUnitsLayoutParams = new RelativeLayout.LayoutParams(
					DisplayUtil.scaleWidth(70), DisplayUtil.scaleHeight(110));
			minuteUnitsLayoutParams
					.addRule(RelativeLayout.RIGHT_OF, minuteTensId);
			minuteUnitsLayoutParams.addRule(RelativeLayout.ALIGN_TOP, hourTensId);
			minuteUnits.setLayoutParams(minuteUnitsLayoutParams);
			minuteUnits.setId(minuteUnitsId);
			clockRow.addView(minuteUnits);
		}
		// 日期 和 星期
		if (dateRow == null) {
			clockContainer.removeView(dateRow);
			dateRow = new RelativeLayout(this.context);
			RelativeLayout.LayoutParams dateRowLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The date line goes under the digit row, and the alarm row goes under the date line.
			dateRowLayoutParams.addRule(RelativeLayout.BELOW, clockRowId);
			dateRowLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			dateRow.setLayoutParams(dateRowLayoutParams);
			dateRow.setId(dateRowId);
			clockContainer.addView(dateRow);
		}
		if (dateText == null) {
			dateRow.removeView(dateText);
			dateText = new TypefaceTextView(this.context);
			RelativeLayout.LayoutParams dateTextLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			dateText.setLayoutParams(dateTextLayoutParams);
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.titleSize);
			dateText.setTextColor(0xff2e3130);
			dateText.setId(dateTextId);
			dateRow.addView(dateText);
		}
		if (weekdayText == null) {
			dateRow.removeView(weekdayText);
			weekdayText = new TypefaceTextView(this.context);
			RelativeLayout.LayoutParams weekdayTextLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			weekdayTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, dateTextId);
			weekdayText.setLayoutParams(weekdayTextLayoutParams);
			weekdayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.titleSize);
			weekdayText.setTextColor(0xff2e3130);
			weekdayText.setId(weekdayTextId);
			dateRow.addView(weekdayText);
		}
		// This must run after every digit and date view exists, because before that its null guard
		// makes it do nothing.
		updateTime();

		addAlarmRow();

		loadBackgrounds(context);
		// The day image is shown first, which matches flipState 3, so the first flip switches to
		// night.
		this.setBackgroundDrawable(dayBackground);
		flipState = 3;

		tickTask = new TickTask(this);
		// The first flip comes one second after construction.
		handler.postDelayed(tickTask, 1000);
	}

	/**
	 * Called again from endGame() because moveBy() recycles both bitmaps once the panel has left
	 * the top.
	 */
	private void loadBackgrounds(Context context) {
		dayBackground = new BitmapDrawable(getResources(), BitmapLoader.load(context,
				R.drawable.timebg_3, DisplayUtil.decodeOptions));
		nightBackground = new BitmapDrawable(getResources(), BitmapLoader.load(
				context, R.drawable.timebg_4, DisplayUtil.decodeOptions));
	}

	/**
	 * Does nothing until all digit and date views exist. After recycle() the nulled fields make it
	 * a no-op.
	 */
	final void updateTime() {
		// Does nothing until all digit and date views exist. After recycle() the fields are null,
		// so it is a no-op.
		if (hourTens != null && hourUnits != null && colon != null
				&& minuteTens != null && minuteUnits != null
				&& dateText != null && weekdayText != null) {
			String h = "";
			String h1 = "";
			String h2 = "";
			String mi = "";
			String mi1 = "";
			String mi2 = "";
			Date now = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			// In 12-hour mode Calendar.HOUR gives 0 to 11, and 0 is shown as 12. In 24-hour mode
			// HOUR_OF_DAY gives 0 to 23.
			if (RootView.is24Hour == 0) {
				// At half past noon HOUR returns 0, so the hour is shown as 12.
				int hour = calendar.get(Calendar.HOUR);
				h = String.valueOf(hour == 0 ? 12 : hour);
			} else {
				h = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
			}
			// 小时
			if (h.length() < 2) {
				h1 = "0";
				h2 = h.substring(0);
			} else {
				h1 = h.substring(0, 1);
				h2 = h.substring(1);
			}
			hourTens.setBackgroundResource(getResources().getIdentifier("time_" + h1,
					"drawable", this.getContext().getPackageName()));
			hourUnits.setBackgroundResource(getResources().getIdentifier("time_" + h2, "drawable",
					this.getContext().getPackageName()));
			// 冒号
			colon.setBackgroundResource(R.drawable.time_dot);
			// 分钟
			mi = String.valueOf(calendar.get(Calendar.MINUTE));
			// Minutes split the same way: 5 gives time_0 and time_5, and 42 gives time_4 and
			// time_2.
			if (mi.length() < 2) {
				mi1 = "0";
				mi2 = mi.substring(0);
			} else {
				mi1 = mi.substring(0, 1);
				mi2 = mi.substring(1);
			}
			minuteTens.setBackgroundResource(getResources().getIdentifier("time_" + mi1, "drawable",
					this.getContext().getPackageName()));
			minuteUnits.setBackgroundResource(getResources().getIdentifier("time_" + mi2, "drawable",
					this.getContext().getPackageName()));
			// 上下午
			if (RootView.is24Hour == 0) {
				amPm.setVisibility(VISIBLE);
				amPm.setBackgroundResource(getResources().getIdentifier(
						calendar.get(Calendar.AM_PM) == 0 ? "time_am"
								: "time_pm", "drawable",
						this.getContext().getPackageName()));
			} else {
				amPm.setVisibility(GONE);
			}

			// 月份
			String[] monthsZh = {"1\u6708", "2\u6708", "3\u6708", "4\u6708", "5\u6708", "6\u6708",
					"7\u6708", "8\u6708", "9\u6708", "10\u6708", "11\u6708", "12\u6708"};
			String[] monthsEn = {"Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.", "Jul.", "Aug.",
					"Sept.", "Oct.", "Nov.", "Dec."};
			Calendar monthCalendar = Calendar.getInstance();
			monthCalendar.setTime(new Date());
			// MONTH is zero-based, so it indexes the twelve labels directly.
			int month = monthCalendar.get(Calendar.MONTH);
			if (month < 0) {
				month = 0;
			}
			// The text reads: year, two spaces, month label, two spaces, day of month. A comma is
			// appended before the weekday. Date.getYear counts from 1900.
			String date = (now.getYear() + 1900) + "  "
						+ (LocaleUtil.isChinese(this.context) ? monthsZh[month] : monthsEn[month]) + "  "
						+ now.getDate();
			dateText.setText(date + ",");

			// 星期
			String[] weekdaysZh = {"\u661f\u671f\u65e5", "\u661f\u671f\u4e00", "\u661f\u671f\u4e8c",
					"\u661f\u671f\u4e09", "\u661f\u671f\u56db", "\u661f\u671f\u4e94", "\u661f\u671f\u516d"};
			String[] weekdaysEn = {"Sun", "Mon", "Tues", "Wed", "Thur", "Fri", "Sat"};
			Calendar weekCalendar = Calendar.getInstance();
			weekCalendar.setTime(new Date());
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
			// Sunday-first arrays.
			int weekday = weekCalendar.get(Calendar.DAY_OF_WEEK) - 1;
			if (weekday < 0) {
				weekday = 0;
			}
			weekdayText.setText(LocaleUtil.isChinese(this.context) ? weekdaysZh[weekday]
					: weekdaysEn[weekday]);
		}
	}

	/**
	 * 添加闹钟显示行 <br>
	 */
	private void addAlarmRow() {
		// Rebuilds the alarm row from scratch on each call, first removing any earlier one. The
		// rebuild is skipped once recycle() has nulled context.
		if (context != null) {
			// 移除旧的闹钟显示布局
			if (alarmRow != null) {
				clockContainer.removeView(alarmRow);
			}
			// 闹钟显示布局
			alarmRow = new RelativeLayout(context);
			RelativeLayout.LayoutParams alarmRowLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			alarmRowLayoutParams.addRule(RelativeLayout.BELOW, dateRowId);
			alarmRowLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			alarmRow.setLayoutParams(alarmRowLayoutParams);
			alarmRow.setId(alarmRowId);

			// 闹钟显示文字
			alarmText = new TypefaceTextView(context);
			alarmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.bodySize);
			RelativeLayout.LayoutParams alarmTextLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			alarmText.setLayoutParams(alarmTextLayoutParams);
			alarmText.setTextColor(0xff2e3130);
			alarmText.setId(alarmTextId);

			// 如果没有打开闹钟则不显示
			if (hasNextAlarm()) {
				// 闹钟显示图标
				Drawable drawable = getResources().getDrawable(R.drawable.alarm);
				// setCompoundDrawables draws the icon at these bounds, 22 by 22 scaled units, with
				// a 10-unit gap before the text.
				drawable.setBounds(0, 0, DisplayUtil.scaleWidth(22),
						DisplayUtil.scaleHeight(22));
				alarmText.setCompoundDrawablePadding(DisplayUtil.scaleWidth(10));
				alarmText.setCompoundDrawables(drawable, null, null, null);
				alarmText.setText(nextAlarm);
			}
			alarmRow.addView(alarmText);

				clockContainer.addView(alarmRow);
		}
	} // end addAlarmRow

	/**
	 * Reads the formatted next-alarm setting on every call that has a context. When
	 * LocaleUtil.isNumeric accepts the value, it is parsed as epoch milliseconds and reformatted
	 * as weekday plus 24-hour time.
	 */
	private boolean hasNextAlarm() {
		if (context != null) {
			nextAlarm = Settings.System.getString(
					context.getContentResolver(),
					Settings.System.NEXT_ALARM_FORMATTED);
		}
		if (LocaleUtil.isNumeric(nextAlarm)) {
			Date date = new Date(Long.parseLong(nextAlarm));
			nextAlarm = new SimpleDateFormat("EE HH:mm").format(date);
		}
		// A value of two characters or fewer counts as no alarm.
		if (nextAlarm != null && !nextAlarm.equals("")
				&& nextAlarm.length() > 2) {
			return true;
		} else {
			// Hiding the text here is a side effect that addAlarmRow() and refreshAlarm() rely on.
			if (alarmText != null) {
				alarmText.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	}

	public final void refreshAlarm() {
		// With no alarm, this returns early and leaves the existing row in place, with its text
		// already hidden by hasNextAlarm(). Otherwise the row is rebuilt and given the panel's
		// stored visibility.
		if (!hasNextAlarm())
			return;
		if (alarmRow != null && context != null) {
			addAlarmRow();
			if (alarmRow != null) {
				if (visible) {
					alarmRow.setVisibility(View.VISIBLE);
				} else {
					alarmRow.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Toggles only the container. INVISIBLE keeps its space in the layout, and the flag is saved
	 * for refreshAlarm().
	 */
	public final void setVisible(boolean visible) {
		this.visible = visible;
		if (visible) {
			if (clockContainer != null) {
				clockContainer.setVisibility(View.VISIBLE);
			}
		} else {
			if (clockContainer != null) {
				clockContainer.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public final void recycle() {
		// The receiver is unregistered before context is nulled, so this must run only once.
		// Removing the handler's callbacks and messages stops queued flip or slide work from
		// touching released views.
		context.unregisterReceiver(timeReceiver);
		context = null;

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		// The background is detached before the bitmaps are recycled so the view stops drawing
		// them.
		this.setBackgroundDrawable(null);
		BitmapLoader.recycle(dayBackground);
		BitmapLoader.recycle(nightBackground);
		dayBackground = null;
		nightBackground = null;

		alarmText = null;
		dateText = null;
		weekdayText = null;

		// Nulling the digit fields makes any later updateTime() call a no-op.
		hourTens = null;
		hourUnits = null;
		minuteTens = null;
		minuteUnits = null;
		colon = null;

		if (clockRow != null) {
			clockRow.removeAllViews();
			clockRow = null;
		}
		if (dateRow != null) {
			dateRow.removeAllViews();
			dateRow = null;
		}
		if (clockContainer != null) {
			clockContainer.removeAllViews();
			clockContainer = null;
		}
		if (alarmRow != null) {
			alarmRow.removeAllViews();
			alarmRow = null;
		}
		this.removeAllViews();
	}

	// 上移/下移动画进行中的标记
	boolean slidingUp = false;
	boolean slidingDown = false;

	@Override
	public final void restart() {
	}

	@Override
	public final void tick(int frame) {
		// Ignores frame and sends one slide message per tick while a slide is in progress, and up
		// wins if both flags are set. For a panel 300 pixels tall, each message moves it 30
		// pixels, so ten ticks carry it fully off the top.
		if (slidingUp) {
			if (handler != null) {
				handler.sendEmptyMessage(2);
			}
		} else if (slidingDown) {
			if (handler != null) {
				handler.sendEmptyMessage(3);
			}
		}
	}

	@Override
	public final void answer(boolean right) {
	}

	@Override
	public final void startGame() {
		// Stops the background loop before sliding up, because moveBy() recycles both bitmaps once
		// the panel is fully up.
		if (handler != null) {
			// 停止切换背景
			handler.removeCallbacks(tickTask);
		}
		slidingUp = true;
	}

	@Override
	public final void endGame(boolean closed, boolean gameOver) {
		// 激活切换背景
		loadBackgrounds(getContext());
		// Fresh bitmaps are loaded first. The flip then restarts at once from the current
		// flipState while the panel slides down to its scaled 146 limit.
		slidingDown = true;
		if (handler != null) {
			handler.post(tickTask);
		}
	}

	@Override
	public final void nextRound() {
	}
}
