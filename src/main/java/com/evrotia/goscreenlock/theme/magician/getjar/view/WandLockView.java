/*
 * Builds the magician lock screen as a FrameLayout that stacks, in order, a background, a swinging
 * scene, a clock, a game view placed above the top edge, an optional GUI stub, three unlock caps,
 * three game slot caps, a gesture layer and a curtain. Each tick() call forwards the frame to the
 * sparks and every child, moves a returning wand and requests a redraw, and dispatchDraw paints
 * the wand and sparks above all children while a game runs. Dragging the wand and releasing it
 * over a slot passes the tap to the slot views and sends the wand back up. The game events
 * startGame, answer, nextRound, restart and endGame adjust the shuffle speed, deal new slot
 * layouts and fan out to the listener list, while startGame and endGame raise and restore the
 * system screen-off timeout. recycle() tears everything down and leaves the lists, bitmaps and
 * rects null.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.evrotia.goscreenlock.theme.magician.getjar.R;
import com.evrotia.goscreenlock.theme.magician.getjar.StatsReporter;
import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.util.FadingBitmapPaint;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.AnimationListener;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.FadeListener;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Root view of the magician lock screen theme.
 */
public final class WandLockView extends FrameLayout implements AnimationListener, FadeListener, Animated {

	/**
	 * Top margin given to every cap view; cap rects are measured from this margin, so touch y
	 * values have this offset subtracted before they are tested against the rects.
	 */
	public static final int capTopOffset = DisplayUtil.scaleHeight(710);

	/**
	 * Top of the cap rects inside a cap view; adding capTopOffset back puts them at roughly
	 * scaleHeight(900) on screen, give or take rounding.
	 */
	public static final int bottomAreaTop = DisplayUtil.scaleHeight(900) - capTopOffset;

	/**
	 * Everything that is ticked and recycled; the listener, cap and slot lists below hold only
	 * views that are also in here, so recycle clears those lists without recycling anything twice.
	 */
	private ArrayList<Animated> children = null;

	/**
	 * Parallel to sparkSizes: index i picks both the bitmap light_(i+1) and the size
	 * sparkSizes[i].
	 */
	ArrayList<Bitmap> lightBitmaps;
	private ArrayList<AnimationListener> listeners; // children that get screen and game events
	private ArrayList<CapView> capViews;
	private ArrayList<MagicianCapView> slotViews; // game caps
	ConcurrentLinkedQueue<FadingBitmapPaint> particles; // sparks drawn around the wand
	int[] sparkSizes;
	private Handler handler;
	private Paint paint;

	Random random;
	/**
	 * Spread of spark positions, a third of the wand's width and a quarter of its height;
	 * Random.nextInt needs a positive bound, so both must stay above zero.
	 */
	int jitterX = 0, jitterY = 0;
	/**
	 * Top-left corner the wand jumps to on the next moveWand(0), set from the finger position in
	 * ACTION_MOVE.
	 */
	private int trailX = 0;
	private int trailY = 0;

	private SwingElephantView baseScene;
	private ClockView clockWidget;
	private CurtainView curtainView;
	private GameView gameView;
	private GestureView gestureView;

	/**
	 * Rows 0 to 4, each holding the two slot indices (0 left, 1 middle, 2 right) that remain in
	 * that row; the same array is passed to all three slot views.
	 */
	private int[][] slotState; // two slot indices for each of five rows
	private int[][] slotCenters;
	private int[][] slotPositions; // top-left corners of the three slots
	private int shuffleSteps; // ticks each shuffle move takes, passed to the slot views
	boolean destroyed; // recycle() has been called
	private boolean drawing; // true while the wand is shown

	private boolean touchingSlot; // true if wand overlaps slot
	private boolean wandReturning; // true while the wand moves up after a tap on a slot

	/**
	 * Holds the user's timeout between startGame and the endGame that closes the game. It starts at
	 * 15000 ms.
	 */
	private int screenTimeout = 15000; // buffer for screen timeout value

	/** Bitmaps */
	private Bitmap wandBitmap = null;
	private Bitmap backgroundBitmap = null;
	private Bitmap capMaskBitmap = null;
	private Bitmap rabbitBitmap = null;
	private Bitmap rabbitJumpBitmap = null;
	private Bitmap tipBitmap = null;
	private Bitmap gameBitmap = null;
	private Bitmap gameUnlockBitmap = null;
	private Bitmap gameMovingBitmap = null;
	private Bitmap missedBitmap = null;

	/** Rects */
	Rect wandRect;
	private Rect hitRect;
	private Rect iconRect;
	private Rect slotRectLeft;
	private Rect slotRectMiddle;
	private Rect slotRectRight;

	private ViewStub guiStub;
	private CapView phoneCap;
	private CapView smsCap;
	private CapView homeCap;
	private MagicianCapView slotViewLeft;
	private MagicianCapView slotViewMiddle;
	private MagicianCapView slotViewRight;

	/**
	 * Adds a spark with a random light bitmap near the wand.
	 */
	static void spawnSpark(WandLockView view) {
		// One draw selects both the bitmap and its size, so lightBitmaps and sparkSizes must keep
		// the same length of four.
		int index = view.random.nextInt(4);
		Bitmap bitmap = view.lightBitmaps.get(index);
		int size = view.sparkSizes[index];
		// nextInt(jitter) - jitter lies in [-jitter, -1], so sparks land just left of and above
		// the point scaleWidth(70) right and scaleHeight(60) below the wand's top-left; with a
		// 155-wide wand, jitterX is 51 and x lies between left+70-51 and left+69.
		int sparkX = view.wandRect.left + DisplayUtil.scaleWidth(70) + view.random.nextInt(view.jitterX)
				- view.jitterX;
		int sparkY = view.wandRect.top + DisplayUtil.scaleHeight(60) + view.random.nextInt(view.jitterY)
				- view.jitterY;
		// Per-spark step from 1 to scaleHeight(5) inclusive, handed to FadingBitmapPaint.
		int step = view.random.nextInt(DisplayUtil.scaleHeight(5)) + 1;
		FadingBitmapPaint spark = new FadingBitmapPaint(bitmap, size, sparkX, sparkY, step, view);
		// The spark is passed this view and is later dropped from the queue by onFadeFinished.
		view.particles.add(spark);
	}

	public WandLockView(Context context) {
		super(context);
		children = new ArrayList<Animated>();
		listeners = new ArrayList<AnimationListener>();
		slotViews = new ArrayList<MagicianCapView>();
		capViews = new ArrayList<CapView>();
		// The background bitmap is kept in a field so recycle can free it; the drawable only wraps
		// it.
		backgroundBitmap = BitmapLoader.load(context, R.drawable.bg, DisplayUtil.decodeOptions);
		BitmapDrawable backDrawable = new BitmapDrawable(backgroundBitmap);
		setBackgroundDrawable(backDrawable);
		// Must run before the children are built, because it creates the paint, wand rect,
		// particle queue and handler that tick and dispatchDraw use.
		initResources(context);
		// add the scene
		baseScene = new SwingElephantView(getContext());
		baseScene.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		baseScene.setListener(this);
		// addView order is also the draw order, so later views (caps, gesture layer, curtain)
		// paint over earlier ones, and children is ticked in the same order.
		addView(baseScene);
		children.add(baseScene);
		listeners.add(baseScene);
		clockWidget = new ClockView(getContext());
		LayoutParams clockParams = new LayoutParams(DisplayUtil.scaleWidth(417), DisplayUtil.scaleHeight(316),
				Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		clockParams.topMargin = DisplayUtil.scaleHeight(146);
		clockWidget.setLayoutParams(clockParams);
		addView(clockWidget);
		children.add(clockWidget);
		listeners.add(clockWidget);
		gameView = new GameView(getContext(), this);
		LayoutParams gameParams = new LayoutParams(DisplayUtil.scaleWidth(416), DisplayUtil.scaleHeight(328),
				Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		// A negative margin equal to the view's height places the game view just above the top edge.
		gameParams.topMargin = -DisplayUtil.scaleHeight(328);
		gameView.setLayoutParams(gameParams);
		addView(gameView);
		children.add(gameView);
		listeners.add(gameView);
		guiStub = new ViewStub(getContext());
		LayoutParams guiParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL);
		guiParams.topMargin = DisplayUtil.scaleHeight(106);
		guiStub.setLayoutParams(guiParams);
		guiStub.setLayoutResource(R.layout.gui);
		addView(guiStub);
		// save Bitmaps
		capMaskBitmap = BitmapLoader.decodeResource(getContext(), R.drawable.cap_mask, DisplayUtil.decodeOptions);
		rabbitBitmap = BitmapLoader.decodeResource(getContext(), R.drawable.rabbit, DisplayUtil.decodeOptions);
		rabbitJumpBitmap = BitmapLoader.decodeResource(getContext(), R.drawable.rabbit_jump,
				DisplayUtil.decodeOptions);
		missedBitmap = BitmapLoader.decodeResource(getContext(), R.drawable.missed_bg, DisplayUtil.decodeOptions);
		// Rects for the caps are in cap-view coordinates: the horizontal spots left (56), middle
		// (266) and right (470) are shared by the unlock caps and the slot caps, all 199 by 211
		// before scaling.
		Rect phoneRect = new Rect();
		phoneRect.left = DisplayUtil.scaleWidth(56);
		phoneRect.right = phoneRect.left + DisplayUtil.scaleWidth(199);
		phoneRect.top = bottomAreaTop;
		phoneRect.bottom = phoneRect.top + DisplayUtil.scaleHeight(211);
		iconRect = new Rect();
		iconRect.left = phoneRect.left + DisplayUtil.scaleWidth(70);
		iconRect.right = iconRect.left + DisplayUtil.scaleWidth(40);
		iconRect.top = phoneRect.top + DisplayUtil.scaleHeight(20);
		iconRect.bottom = iconRect.top + DisplayUtil.scaleWidth(40);
		// The hitRect field is reassigned for every cap; each cap keeps its own Rect, and the
		// field ends up holding the right slot's hit rect.
		hitRect = makeHitRect(phoneRect);
		phoneCap = new CapView(getContext(), R.drawable.cap_phone, R.drawable.cap_phone_unlock,
				R.drawable.cap_phone_moving, capMaskBitmap, phoneRect, rabbitBitmap, rabbitJumpBitmap, hitRect);
		LayoutParams phoneParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		phoneParams.topMargin = capTopOffset;
		phoneCap.setLayoutParams(phoneParams);
		phoneCap.setUnlockType(CapView.UnlockType.TYPE_PHONE);
		phoneCap.setBadge(missedBitmap, iconRect);
		addView(phoneCap);
		children.add(phoneCap);
		listeners.add(phoneCap);
		capViews.add(phoneCap);
		Rect smsRect = new Rect();
		smsRect.left = DisplayUtil.scaleWidth(470);
		smsRect.right = smsRect.left + DisplayUtil.scaleWidth(199);
		smsRect.top = bottomAreaTop;
		smsRect.bottom = smsRect.top + DisplayUtil.scaleHeight(211);
		// A fresh Rect is made here, so the phone cap keeps its own badge rect even though the
		// field now points to the SMS one.
		iconRect = new Rect();
		iconRect.left = smsRect.left + DisplayUtil.scaleWidth(70);
		iconRect.right = iconRect.left + DisplayUtil.scaleWidth(40);
		iconRect.top = smsRect.top + DisplayUtil.scaleHeight(20);
		iconRect.bottom = iconRect.top + DisplayUtil.scaleWidth(40);
		hitRect = makeHitRect(smsRect);
		smsCap = new CapView(getContext(), R.drawable.cap_sms, R.drawable.cap_sms_unlock, R.drawable.cap_sms_moving,
				capMaskBitmap, smsRect, rabbitBitmap, rabbitJumpBitmap, hitRect);
		LayoutParams smsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		smsParams.topMargin = capTopOffset;
		smsCap.setLayoutParams(smsParams);
		smsCap.setUnlockType(CapView.UnlockType.TYPE_SMS);
		smsCap.setBadge(missedBitmap, iconRect);
		addView(smsCap);
		children.add(smsCap);
		listeners.add(smsCap);
		capViews.add(smsCap);
		Rect homeRect = new Rect();
		homeRect.left = DisplayUtil.scaleWidth(266);
		homeRect.right = homeRect.left + DisplayUtil.scaleWidth(199);
		homeRect.top = bottomAreaTop;
		homeRect.bottom = homeRect.top + DisplayUtil.scaleHeight(211);
		hitRect = makeHitRect(homeRect);
		homeCap = new CapView(getContext(), R.drawable.cap_home, R.drawable.cap_home_unlock, R.drawable.cap_home_moving,
				capMaskBitmap, homeRect, rabbitBitmap, rabbitJumpBitmap, hitRect);
		LayoutParams homeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		homeParams.topMargin = capTopOffset;
		homeCap.setLayoutParams(homeParams);
		homeCap.setUnlockType(CapView.UnlockType.TYPE_HOME);
		// The home cap gets no badge, unlike the phone and SMS caps.
		addView(homeCap);
		children.add(homeCap);
		listeners.add(homeCap);
		capViews.add(homeCap);
		tipBitmap = BitmapLoader.decodeResource(getContext(), R.drawable.tip, DisplayUtil.decodeOptions);
		gameBitmap = BitmapLoader.decodeResource(getContext(), R.drawable.cap_game, DisplayUtil.decodeOptions);
		gameUnlockBitmap = BitmapLoader.decodeResource(getContext(), R.drawable.cap_game_unlock,
				DisplayUtil.decodeOptions);
		gameMovingBitmap = BitmapLoader.decodeResource(getContext(), R.drawable.cap_game_moving,
				DisplayUtil.decodeOptions);
		slotRectLeft = new Rect();
		slotRectLeft.left = DisplayUtil.scaleWidth(56);
		slotRectLeft.right = slotRectLeft.left + DisplayUtil.scaleWidth(199);
		slotRectLeft.top = bottomAreaTop;
		slotRectLeft.bottom = slotRectLeft.top + DisplayUtil.scaleHeight(211);
		slotRectMiddle = new Rect();
		slotRectMiddle.left = DisplayUtil.scaleWidth(266);
		slotRectMiddle.right = slotRectMiddle.left + DisplayUtil.scaleWidth(199);
		slotRectMiddle.top = bottomAreaTop;
		slotRectMiddle.bottom = slotRectMiddle.top + DisplayUtil.scaleHeight(211);
		slotRectRight = new Rect();
		slotRectRight.left = DisplayUtil.scaleWidth(470);
		slotRectRight.right = slotRectRight.left + DisplayUtil.scaleWidth(199);
		slotRectRight.top = bottomAreaTop;
		slotRectRight.bottom = slotRectRight.top + DisplayUtil.scaleHeight(211);
		// Top-left corners of the three slots, indexed 0 left, 1 middle, 2 right; the same array
		// objects go to every slot view, not copies made here.
		slotPositions = new int[3][2];
		slotPositions[0][0] = slotRectLeft.left;
		slotPositions[0][1] = slotRectLeft.top;
		slotPositions[1][0] = slotRectMiddle.left;
		slotPositions[1][1] = slotRectMiddle.top;
		slotPositions[2][0] = slotRectRight.left;
		slotPositions[2][1] = slotRectRight.top;
		slotCenters = new int[3][2];
		slotCenters[0][0] = DisplayUtil.scaleWidth(164);
		slotCenters[0][1] = DisplayUtil.scaleHeight(90);
		slotCenters[1][0] = slotRectMiddle.left;
		slotCenters[1][1] = DisplayUtil.scaleHeight(90);
		slotCenters[2][0] = DisplayUtil.scaleWidth(368);
		slotCenters[2][1] = DisplayUtil.scaleHeight(90);
		hitRect = makeHitRect(slotRectLeft);
		// The int after tipBitmap is the slot view's own index into slotPositions and slotCenters:
		// 0 here, 1 and 2 for the middle and right views.
		slotViewLeft = new MagicianCapView(getContext(), gameBitmap, gameUnlockBitmap, gameMovingBitmap, capMaskBitmap,
				slotRectLeft, rabbitBitmap, rabbitJumpBitmap, hitRect, tipBitmap, 0, slotPositions, slotCenters, this);
		LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		leftParams.topMargin = capTopOffset;
		slotViewLeft.setLayoutParams(leftParams);
		addView(slotViewLeft);
		children.add(slotViewLeft);
		listeners.add(slotViewLeft);
		slotViews.add(slotViewLeft);
		hitRect = makeHitRect(slotRectMiddle);
		slotViewMiddle = new MagicianCapView(getContext(), gameBitmap, gameUnlockBitmap, gameMovingBitmap,
				capMaskBitmap, slotRectMiddle, rabbitBitmap, rabbitJumpBitmap, hitRect, tipBitmap, 1, slotPositions,
				slotCenters, this);
		LayoutParams middleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		middleParams.topMargin = capTopOffset;
		slotViewMiddle.setLayoutParams(middleParams);
		addView(slotViewMiddle);
		children.add(slotViewMiddle);
		listeners.add(slotViewMiddle);
		slotViews.add(slotViewMiddle);
		hitRect = makeHitRect(slotRectRight);
		slotViewRight = new MagicianCapView(getContext(), gameBitmap, gameUnlockBitmap, gameMovingBitmap,
				capMaskBitmap, slotRectRight, rabbitBitmap, rabbitJumpBitmap, hitRect, tipBitmap, 2, slotPositions,
				slotCenters, this);
		LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		rightParams.topMargin = capTopOffset;
		slotViewRight.setLayoutParams(rightParams);
		addView(slotViewRight);
		children.add(slotViewRight);
		listeners.add(slotViewRight);
		slotViews.add(slotViewRight);
		// Filled by arrangeSlots before each round; shuffleSteps starts at 15 and is reset to 15
		// by startGame and restart.
		slotState = new int[5][2];
		shuffleSteps = 15;
		gestureView = new GestureView(getContext(), this);
		gestureView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(gestureView);
		children.add(gestureView);
		listeners.add(gestureView);
		// The curtain is added last, so it draws over all other children, and it is only ticked
		// and recycled, never sent game events.
		curtainView = new CurtainView(getContext());
		curtainView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(curtainView);
		children.add(curtainView);
		// Reads the first row of the theme provider; when its theme_shared_key column equals 1 the
		// GUI stub is inflated, and a null cursor leaves the GUI uninflated.
		Cursor cursor = getContext().getContentResolver().query(
				Uri.parse("content://com.evrotia.goscreenlock.theme.magician.getjar.ThemeProvider"), null, null, null,
				null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getInt(cursor.getColumnIndex("theme_shared_key")) == 1) {
				inflateGui();
			}
			cursor.close();
		}
	}

	/**
	 * Creates the drawing state and places the wand at scaled (500, 460) with size 155 by 180,
	 * which the trail starts from.
	 */
	private void initResources(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		particles = new ConcurrentLinkedQueue<FadingBitmapPaint>();
		lightBitmaps = new ArrayList<Bitmap>();
		sparkSizes = new int[] { 16, 14, 10, 8 };
		wandBitmap = BitmapLoader.decodeResource(context, R.drawable.magic_wand, DisplayUtil.decodeOptions);
		wandRect = new Rect();
		wandRect.left = DisplayUtil.scaleWidth(500);
		wandRect.right = wandRect.left + DisplayUtil.scaleWidth(155);
		wandRect.top = DisplayUtil.scaleHeight(460);
		wandRect.bottom = wandRect.top + DisplayUtil.scaleHeight(180);
		trailX = wandRect.left;
		trailY = wandRect.top;
		random = new Random();
		jitterX = wandRect.width() / 3;
		jitterY = wandRect.height() / 4;
		// Loads light_1 to light_4 in that order, so list index i matches sparkSizes[i].
		for (int i = 1; i <= 4; i++) {
			int id = getResources().getIdentifier("light_" + i, "drawable", context.getPackageName());
			Bitmap lightBitmap = BitmapLoader.decodeResource(context, id, DisplayUtil.decodeOptions);
			lightBitmaps.add(lightBitmap);
		}
		// Made last, after the wand rect and random exist; tick posts message 0 to it every fifth
		// frame.
		handler = new ViewHandler(this);
	}

	/**
	 * For each of the five rows, leaves out one randomly chosen slot and
	 * stores the other two, then passes the layout to the slot views.
	 * 
	 * @param level
	 *            difficulty passed to the slot views; values below 1 count as 1
	 */
	private void arrangeSlots(int level) {
		// shuffleSteps can fall below 1 in nextRound, so the level is clamped here instead.
		if (level <= 0) {
			level = 1;
		}
		// Each row draws its own layout; prepareRound receives the last row's draw. Example: draws
		// 2, 0, 1, 1, 0 give rows {0,1}, {1,2}, {0,2}, {0,2}, {1,2}, and slotLayout 0 is passed
		// on.
		int slotLayout = random.nextInt(3); // identifies slot arrangement
		for (int i = 0; i < 5; i++) { // for each row, pick the two remaining slots
			slotLayout = random.nextInt(3);
			switch (slotLayout) {
			case 0: // left slot left out
				slotState[i][0] = 1;
				slotState[i][1] = 2;
				break;
			case 1: // middle slot left out
				slotState[i][0] = 0;
				slotState[i][1] = 2;
				break;
			case 2: // right slot left out
				slotState[i][0] = 0;
				slotState[i][1] = 1;
				break;
			}
		}
		for (MagicianCapView slotView : slotViews) {
			slotView.prepareRound(slotLayout, slotState, level);
		}
	}

	/**
	 * Inner touch area of a cap: offset scaled (52, 118) from the base rect's top-left and 86 by
	 * 154 in size, in the same cap-view coordinates as the base rect.
	 */
	private static Rect makeHitRect(Rect baseRect) {
		Rect tempRect = new Rect();
		tempRect.left = baseRect.left + DisplayUtil.scaleWidth(52);
		tempRect.right = tempRect.left + DisplayUtil.scaleWidth(86);
		tempRect.top = baseRect.top + DisplayUtil.scaleHeight(118);
		tempRect.bottom = tempRect.top + DisplayUtil.scaleHeight(154);
		return tempRect;
	}

	/**
	 * Every fifth tick posts message 0 to the handler. After recycle the handler is null, so
	 * nothing more is posted.
	 */
	@Override
	public void tick(int frame) {
		// notify the handler every fifth tick
		if (handler != null && (frame % 5 == 0)) {
			Message.obtain(handler, 0).sendToTarget();
		}
		// ConcurrentLinkedQueue iterators do not throw when sparks are added or removed during the
		// loop, so a spark may remove itself through onFadeFinished while it ticks.
		if (particles != null) {
			for (FadingBitmapPaint fadingBitmap : particles) {
				fadingBitmap.tick(frame);
			}
		}
		if (children != null) {
			for (Animated item : children) {
				if (item != null) {
					item.tick(frame);
				}
			}
		}
		if (wandReturning) { // move the wand up by itself
			// Each tick moves the wand by a fifth of its height (180 / 5 = 36 before scaling)
			// until moveWand pins it and clears wandReturning.
			moveWand(wandRect.height() / 5);
		}
		// postInvalidate queues the redraw that runs dispatchDraw and may be called from a thread
		// other than the UI thread.
		postInvalidate();
	}

	@Override
	public void recycle() {
		// The handler is cleared first so no queued or later message reaches this view while its
		// fields are being nulled.
		destroyed = true;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (particles != null) {
			for (FadingBitmapPaint fadingBitmap : particles) {
				fadingBitmap.recycle();
			}
			particles.clear();
			particles = null;
		}
		if (children != null) {
			for (Animated item : children) {
				item.recycle();
			}
			children.clear();
			children = null;
		}
		if (lightBitmaps != null) {
			for (Bitmap lightBitmap : lightBitmaps) {
				BitmapLoader.recycle(lightBitmap);
			}
			lightBitmaps.clear();
			lightBitmaps = null;
		}
		if (sparkSizes != null) {
			sparkSizes = null;
		}
		// Listeners, caps and slots are also in children, which were already recycled above, so
		// these lists are only emptied.
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		if (capViews != null) {
			capViews.clear();
			capViews = null;
		}
		if (slotViews != null) {
			slotViews.clear();
			slotViews = null;
		}
		/** Bitmaps */
		BitmapLoader.recycle(wandBitmap);
		BitmapLoader.recycle(backgroundBitmap);
		BitmapLoader.recycle(capMaskBitmap);
		BitmapLoader.recycle(rabbitBitmap);
		BitmapLoader.recycle(rabbitJumpBitmap);
		BitmapLoader.recycle(tipBitmap);
		BitmapLoader.recycle(gameBitmap);
		BitmapLoader.recycle(gameUnlockBitmap);
		BitmapLoader.recycle(gameMovingBitmap);
		BitmapLoader.recycle(missedBitmap);
		wandBitmap = null;
		backgroundBitmap = null;
		capMaskBitmap = null;
		rabbitBitmap = null;
		rabbitJumpBitmap = null;
		tipBitmap = null;
		gameBitmap = null;
		gameUnlockBitmap = null;
		gameMovingBitmap = null;
		missedBitmap = null;
		/** Rects */
		wandRect = null;
		hitRect = null;
		iconRect = null;
		slotRectLeft = null;
		slotRectMiddle = null;
		slotRectRight = null;
		paint = null;
		random = null;
		// Detaching the children last means the views are removed only after their resources were
		// released.
		removeAllViews();
	}

	public void refreshAlarm() {
		if (clockWidget != null) {
			clockWidget.refreshAlarm();
		}
	}

	public void setClockVisible(boolean visible) {
		if (clockWidget != null) {
			clockWidget.setVisible(visible);
		}
	}

	public static void resetPhase() {
	}

	/**
	 * Every cap in capViews gets the count, including the home cap, which has no badge.
	 */
	public void setCallCount(int count) {
		for (CapView view : capViews) {
			view.setPhoneCount(count);
		}
	}

	public void setSmsCount(int count) {
		for (CapView view : capViews) {
			view.setSmsCount(count);
		}
	}

	public void inflateGui() {
		// ViewStub.inflate removes the stub from its parent, so this check makes later calls do
		// nothing; the inflated GuiView then joins both the tick list and the listener list.
		if (guiStub != null && guiStub.getParent() != null && guiStub.getParent() instanceof ViewGroup) {
			GuiView gui = (GuiView) guiStub.inflate();
			children.add(gui);
			listeners.add(gui);
		}
	}

	public void stopAnimations() {
		// The null checks let this run after recycle has cleared the lists.
		if (capViews != null) {
			for (CapView view : capViews) {
				view.resetState();
			}
		}
		if (slotViews != null) {
			for (MagicianCapView view : slotViews) {
				view.resetState();
			}
		}
	}

	public static void clearOverlays() {
	}

	public static void clearTrails() {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			// Children are drawn first, so the wand and its sparks appear above every child,
			// including the curtain.
			super.dispatchDraw(canvas); // draw child views
			// while wand is active, draw wand and sparks
			if (drawing) {
				canvas.drawBitmap(wandBitmap, null, wandRect, paint);
				for (FadingBitmapPaint fadingBitmap : particles) {
					fadingBitmap.draw(canvas);
				}
			}
		} catch (Exception e) {
			// drawing errors are only logged
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// touches are not handled while the wand moves up by itself
		if (wandReturning) {
			return false;
		}
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true only when the press lands on the wand means Android sends the rest of
			// the gesture here only when the wand is grabbed.
			return wandRect.contains(x, y);
		case MotionEvent.ACTION_MOVE: {
			// Keeps the finger three quarters into the wand; for a 155 by 180 wand and a touch at
			// (400, 800), the wand's top-left becomes (284, 665).
			trailX = x - wandRect.width() * 3 / 4;
			trailY = y - wandRect.height() * 3 / 4;
			moveWand(0);
			// check whether the wand is over one of the slots
			y -= capTopOffset; // caps are laid out below this margin
			y -= (slotRectLeft.height() / 2); // use center of slot
			boolean touched = false;
			// While the left slot view reports canInteract, the move only drags the wand and
			// touchingSlot is left unchanged.
			if (slotViewLeft.canInteract()) {
				return true;
			}
			if (slotRectLeft.contains(x, y) || slotRectMiddle.contains(x, y) || slotRectRight.contains(x, y)) {
				touched = true;
			}
			// Reports once on entering a slot area and clears the flag on leaving, so a drag that
			// stays over a slot is not reported again.
			if (touched && !touchingSlot) {
				touchingSlot = true;
				StatsReporter.report(getContext());
			} else if (touchingSlot && !touched) {
				touchingSlot = false;
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Unlike ACTION_MOVE, only capTopOffset is subtracted here, so the release point
			// itself must fall inside a slot rect.
			y -= capTopOffset; // caps are laid out below this margin
			if (!wandReturning
					&& (slotRectLeft.contains(x, y) || slotRectMiddle.contains(x, y) || slotRectRight.contains(x, y))) {
				wandReturning = true;
				if (slotViews != null) {
					for (MagicianCapView slotView : slotViews) {
						// Every slot view receives the same cap-view coordinates and each decides
						// whether the tap is on it.
						slotView.handleTap(x, y);
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * A nonzero increment moves the wand up by that many pixels; zero snaps it to trailX and
	 * trailY, and in both cases the size is rebuilt from scaled 155 by 180.
	 */
	private void moveWand(int increment) {
		if (increment != 0) {
			wandRect.top -= increment;
			wandRect.bottom = wandRect.top + DisplayUtil.scaleHeight(180);
			// The upward move stops at capTopOffset plus a third of the wand's height (60 before
			// scaling), and pinning it there is the only place that clears wandReturning.
			if (wandRect.top <= capTopOffset + wandRect.height() / 3) {
				wandRect.top = capTopOffset + wandRect.height() / 3;
				wandRect.bottom = wandRect.top + DisplayUtil.scaleHeight(180);
				wandReturning = false;
			}
		} else {
			wandRect.left = trailX;
			wandRect.right = wandRect.left + DisplayUtil.scaleWidth(155);
			wandRect.top = trailY;
			wandRect.bottom = wandRect.top + DisplayUtil.scaleHeight(180);
		}
	}

	@Override
	public void onFadeFinished(Object particle) {
		if (particles != null) {
			particles.remove(particle);
		}
	}

	@Override
	public void startGame() {
		// raise the screen timeout to at least one minute; a second start keeps the first one's reading
		if (!drawing) {
			// Falls back to the stored value when the setting is not found; because drawing is
			// still true during a game, a second start does not save the 60000 written here.
			screenTimeout = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
					screenTimeout);
		}
		// Example: a user timeout of 30000 is saved and replaced by 60000, and endGame(true, …)
		// later writes 30000 back, while 120000 is left untouched.
		if (screenTimeout < 60000) {
			Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);
		}
		// Turns on wand and spark drawing in dispatchDraw, and only endGame with closed set turns
		// it off again.
		drawing = true;
		// A new wand rect at scaled (540, 460) replaces the old one, so a wand left where the last
		// game ended starts over.
		wandRect = new Rect();
		wandRect.left = DisplayUtil.scaleWidth(540);
		wandRect.right = wandRect.left + DisplayUtil.scaleWidth(155);
		wandRect.top = DisplayUtil.scaleHeight(460);
		wandRect.bottom = wandRect.top + DisplayUtil.scaleHeight(180);
		shuffleSteps = 15;
		// Slots are dealt before any listener hears startGame.
		arrangeSlots(shuffleSteps);
		if (listeners != null) {
			for (AnimationListener listener : listeners) {
				listener.startGame();
			}
		}
	}

	@Override
	public void endGame(boolean closed, boolean gameOver) {
		if (closed) {
			// This restores the timeout read in startGame. If startGame never ran, it writes the
			// initial 15000.
			Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
					screenTimeout);
			// Clearing drawing hides the wand and lets the next startGame read the timeout again.
			drawing = false;
			if (listeners != null) {
				for (AnimationListener listener : listeners) {
					listener.endGame(closed, gameOver);
				}
			}
		} else {
			// While the game stays open, only the gesture view is told: it shows the quit board, and
			// at game over the game's progress first becomes its title.
			if (gestureView != null) {
				if (gameOver && gameView != null) {
					gestureView.setScoreText(gameView.getProgress());
				}
				gestureView.endGame(closed, gameOver);
				StatsReporter.report(getContext());
			}
		}
	}

	@Override
	public void answer(boolean right) {
		// Only a wrong pick slows the shuffle, one tick more per move, with no upper limit here.
		if (!right) {
			shuffleSteps++;
		}
		// Every listener, the slot views included, hears the answer after shuffleSteps has
		// changed.
		if (listeners != null) {
			for (AnimationListener listener : listeners) {
				listener.answer(right);
			}
		}
	}

	@Override
	public void nextRound() { // lower the value depending on the game's progress
		if (gameView != null) {
			int progress = gameView.getProgress();
			// Above 10, shuffleSteps always drops by one. At 9 and 10 it drops only at progress 40
			// or more, and at 8 or less only at 65 or more. For example, from 15 five calls reach 10
			// whatever the progress.
			if (shuffleSteps > 10) {
				shuffleSteps--;
			} else if (shuffleSteps <= 8) {
				if (progress >= 65) {
					shuffleSteps--;
				}
			} else if (shuffleSteps <= 10) {
				if (progress >= 40) {
					shuffleSteps--;
				}
			}
		}
		// The adjusted shuffleSteps is also the level; once it falls to 0 or below, arrangeSlots
		// uses level 1 but shuffleSteps keeps its own value.
		arrangeSlots(shuffleSteps);
		if (listeners != null) {
			for (AnimationListener listener : listeners) {
				listener.nextRound();
			}
		}
	}

	@Override
	public void restart() {
		// Restart resets the shuffle and deals new slots but leaves the screen timeout and drawing
		// as they are.
		shuffleSteps = 15;
		arrangeSlots(shuffleSteps);
		if (listeners != null) {
			for (AnimationListener listener : listeners) {
				listener.restart();
			}
		}
	}
}
