/*
 * Hosts the lock screen: construction records the display size in LocaleUtil, classifies the width
 * and loads a shared typeface once. onStart copies the host's settings from a Bundle into fields
 * (several static and shared by all instances), creates the WandLockView child and pushes the
 * initial counts to it. onMonitor then routes single updates by their "type" key, while onPause
 * and onResume stop and start a background UpdateTask thread and reset the child. Until onStart
 * gets a non-null bundle, and again after onDestroy, contentView is null, so every update method
 * does nothing.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.evrotia.goscreenlock.theme.magician.getjar.LocaleUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;

import java.util.LinkedList;

public class RootView extends FrameLayout{
	private DisplayMetrics metrics = null;
	private Context context = null;
	/**
	 * Placeholder sizes only; initView replaces both with the real display metrics.
	 */
	private int screenWidth = 480;
	private int screenHeight = 800;
	private int callCount = 0;
	private int smsCount = 0;
	private int batteryState = 0;
	private int batteryLevel = 0;
	
	/**
	 * These statics are overwritten by every onStart and shared across all RootView instances.
	 */
	public static boolean fullScreen = false;
	public static boolean showDate = true;
	public static boolean quakeEnabled = true;
	
	public static String dateFormat = "default";
	public static int is24Hour	= 0;
	private int lockBackground = 0;
	
	/** When the screen-size > 700 large UI*/
	private boolean largeScreen = false;
	/**
	 * Widths from 400 to 700 pixels leave both flags false; for example 720 sets largeScreen and
	 * 360 sets smallScreen.
	 */
	private boolean smallScreen = false;
	
	
	private WandLockView contentView = null;
	
	LinkedList<Animated> views = null;
	public static Typeface fontTypeface = null;
	
	int state = 1;
	
	public RootView(Context context) {
		super(context);
		initView(context);
	}
	
	public RootView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		this.context = context;
		metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// onStart later shrinks LocaleUtil.screenHeight by the status bar height when the lock
		// screen is not full screen.
		LocaleUtil.screenWidth = screenWidth;
		LocaleUtil.screenHeight = screenHeight;
		
		
		LocaleUtil.init(context);
		
		if(screenWidth > 700) {
			largeScreen = true;
		}
		else if (screenWidth < 400) {
			smallScreen = true;
		}
	
		views = new LinkedList<>();
		updateBG(0);
		// The typeface is static, so only the first RootView in a process reads the font asset;
		// later instances reuse it.
		if(fontTypeface == null) {
			fontTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/night.ttf");
		}
	}
	
	/** initialize the input bundle informations */
	public void onStart(Bundle bundle) {
		if(bundle != null) {
			showDate = bundle.getBoolean("isdisplaydate");
			dateFormat = bundle.getString("dateformat");
			quakeEnabled = bundle.getBoolean("isquake");
			is24Hour = bundle.getInt("istime24");
			callCount = bundle.getInt("call");
			smsCount = bundle.getInt("sms");
			batteryState = bundle.getInt("batterystate");
			batteryLevel = bundle.getInt("batterylevel");
			lockBackground = bundle.getInt("lockbg");
			fullScreen = bundle.getBoolean("isfullscreen");
			// For example, a status bar height of 50 turns an 800-pixel height into 750.
			if(!fullScreen) {
				LocaleUtil.screenHeight -= LocaleUtil.statusBarHeight(context);
			}
			DisplayUtil.initDefaults();
			
			// add content view
			contentView = new WandLockView(context);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
			contentView.setLayoutParams(params);
			addView(contentView);
			views.add(contentView);
			if(contentView != null) {
				contentView.setClockVisible(showDate);
			}

			
			// These pushes come after contentView is created, because each helper does nothing
			// while it is null.
			refreshBattery();
			updateCall(callCount);
			updateSMS(smsCount);
		}
	}

	
	public void onMonitor(Bundle data) {
		if(data != null) {
			// batterystate is only stored without refreshing the child, and weather is accepted
			// but ignored.
			String type = data.getString("type");
			int param = data.getInt("param");
			if(type.equals("call")) {
				callCount = param;
				updateCall(callCount);
			}
			else if(type.equals("sms")) {
				smsCount = param;
				updateSMS(smsCount);
			}
			else if(type.equals("batterystate")) {
				batteryState = param;
			}
			else if(type.equals("batterylevel")) {
				batteryLevel = param;
				refreshBattery();
			}else if (type.equals("weather")) {
				// do nothing
			}
			else if(type.equals("themepreview")) {
				// A zero param does nothing; a non-zero one writes theme_shared_key = 1 through
				// the theme content provider, then re-inflates the child's GUI.
				if(param != 0) {
					if(contentView != null) {
						ContentValues values = new ContentValues();
						values.put("theme_shared_key", 1);
						ContentResolver cr =getContext().getContentResolver(); 
						cr.insert(Uri.parse("content://com.evrotia.goscreenlock.theme.magician.getjar.ThemeProvider"), values);
						contentView.inflateGui();
					}
				}
			}

		}
	}
	
	/** the view for showing sms notification */
	public void updateSMS(int count) {
		if(contentView != null) {
			contentView.setSmsCount(count);
		}
	}
	
	/** the view for showing call notification */
	public void updateCall(int count) {
		if(contentView != null) {
			contentView.setCallCount(count);
		}
	}
	
	/** the view for showing battery */
	private void refreshBattery() {
		if(contentView != null) {
			contentView.resetPhase();
		}
	}
	
	
	public void onPause() {
		Log.i("TEST", "onPause");
		stopUpdateThread();
		if(contentView != null) {
			contentView.clearOverlays();
		}
	}
	
	/**
	 * Clears the paused flag, resets the child's animations and trails, restarts the updater, then
	 * redraws and refreshes the alarm display.
	 */
	public void onResume() {
		LocaleUtil.paused = false;
		if(contentView != null) {
			contentView.stopAnimations();
			contentView.clearTrails();
		}
		Log.i("TEST", "onresume");
		startUpdateThread();
		invalidate();
		if(contentView != null) {
			contentView.refreshAlarm();
		}
	}

	/**
	 * The given background is ignored: the background is always cleared.
	 */
	public void updateBG(int background) {
		setBackgroundDrawable(null);
	}
	
	
	/**
	 * Returning false means this frame never consumes a touch itself; only its children can handle
	 * it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	
	/**
	 * The child is recycled before removeAllViews so its bitmaps are released while it is still
	 * reachable.
	 */
	public void onDestroy() {
		setBackgroundDrawable(null);
		if(contentView != null) {
			contentView.recycle();
			contentView = null;
		}
		if(views != null) {
			views.clear();
			views = null;
		}
		removeAllViews();
		metrics = null;
		context = null;
	}
	
	private Thread updateThread = null;
	public void startUpdateThread() {
		// The isAlive check means repeated onResume calls never start a second updater while one
		// is still running.
		if(updateThread == null || !updateThread.isAlive()) {
			updateThread = new Thread(new UpdateTask(this));
			updateThread.start();
		}
	}
	
	public void stopUpdateThread() {
		// interrupt only sets the thread's interrupt flag; the field is cleared at once, so the
		// next start creates a new thread even if the old one has not exited yet.
		if(updateThread != null && updateThread.isAlive()) {
			updateThread.interrupt();
			updateThread = null;
		}
	}
	
	int frame = 0;
	
}
