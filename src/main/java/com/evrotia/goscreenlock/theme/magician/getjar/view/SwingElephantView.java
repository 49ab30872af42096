/*
 * Draws a swing, an elephant and a blinking card that rotate together about the top centre of the
 * screen, and after a stop draws a still scene with a success or failure image. An external driver
 * calls tick with a rising counter: every 4th, 10th and 20th count advances the swing angle, the
 * elephant frame and the card blink, then requests a redraw. A tap on the card, located from the
 * current angle, calls the listener's startGame. startGame makes the swing settle at angle zero,
 * answer picks the outcome image, and endGame blocks taps for two seconds through ResetHandler
 * while the next tick resumes swinging.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.evrotia.goscreenlock.theme.magician.getjar.LocaleUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.R;
import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.AnimationListener;

/**
 * 推啊推啊大象 控制
 */
public final class SwingElephantView extends View implements AnimationListener,
		Animated {

	/**
	 * 画笔
	 */
	private Paint paint = null;

	/**
	 * 摇摆角度
	 */
	private int swingAngle = 0;

	/**
	 * 摇摆步子，循环变化 1，-1
	 */
	private int swingStep = 1;

	/**
	 * 当前大象动画的哪一帧
	 */
	private int frameIndex = 0;

	/**
	 * 局停事件监听者
	 */
	private AnimationListener listener = null;

	/**
	 * 绳子长度
	 */
	private float ropeLength = 0;

	/**
	 * 扑克牌相对摆动支点的初始角度
	 */
	private int maxAngle = 0;

	/**
	 * fail图片的高度和初始顶部位置
	 */
	private int failHeight = 0;
	/**
	 * Saved in init so that answer(false) can put the fail image back at its start before each
	 * slide.
	 */
	private int failTop = 0;

	/**
	 * Holds the delayed end-of-wait message; recycle clears and nulls it, after which endGame
	 * sends nothing.
	 */
	private Handler handler = null;

	/**
	 * 本次是否一闪一闪
	 */
	private boolean blinkOn = false;

	/**
	 * 秋千
	 */
	private Bitmap swingBitmap = null;

	/**
	 * playcard
	 */
	private Bitmap playcardBitmap1 = null;
	private Bitmap playcardBitmap2 = null;

	/**
	 * 大象动画帧
	 */
	private Bitmap[] elephantFrames = null;

	/**
	 * elephant_right动画帧
	 */
	private Bitmap[] elephantRightFrames = null;

	/**
	 * elephant_wrong图片
	 */
	private Bitmap wrongBitmap = null;

	/**
	 * nice
	 */
	private Bitmap niceBitmap = null;

	/**
	 * fail
	 */
	private Bitmap failBitmap = null;

	/**
	 * 秋千位置
	 */
	private Rect swingRect = null;

	/**
	 * 大象位置
	 */
	private Rect elephantRect = null;

	/**
	 * 扑克牌位置
	 */
	private Rect playcardRect = null;

	/**
	 * nice位置
	 */
	private Rect niceRect = null;

	/**
	 * fail位置
	 */
	private Rect failRect = null;

	/**
	 * 正在停止时是否为true
	 */
	private boolean stopPending = false;

	/**
	 * 开局后等待期间为true，此时不响应点击
	 */
	boolean waiting = false;

	/**
	 * 停止后为true
	 */
	private boolean settled = false;

	/**
	 * 停止后是否正在显示nice动画
	 */
	private boolean niceShown = false;

	/**
	 * 停止后是否正在显示fail动画
	 */
	private boolean failShown = false;

	/**
	 * ctor
	 */
	public SwingElephantView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 */
	private void init(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		swingBitmap = BitmapLoader.load(context, R.drawable.swing,
				DisplayUtil.decodeOptions);
		playcardBitmap1 = BitmapLoader.load(context, R.drawable.playcard_1,
				DisplayUtil.decodeOptions);
		playcardBitmap2 = BitmapLoader.load(context, R.drawable.playcard_2,
				DisplayUtil.decodeOptions);

		elephantFrames = new Bitmap[4];
		for (int i = 0, len = elephantFrames.length; i < len; ++i)
			elephantFrames[i] = loadFrame(i, "elephant_");

		wrongBitmap = BitmapLoader.load(context, R.drawable.elephant_wrong,
				DisplayUtil.decodeOptions);
		niceBitmap = BitmapLoader.load(context, R.drawable.nice,
				DisplayUtil.decodeOptions);
		failBitmap = BitmapLoader.load(context, R.drawable.fail,
				DisplayUtil.decodeOptions);

		swingRect = new Rect();
		// Centres the swing horizontally; for a 720-wide screen where scaleWidth(264) gives 264,
		// left is (720 - 264) / 2 = 228 and right is 492.
		swingRect.left = (LocaleUtil.screenWidth - DisplayUtil
				.scaleWidth(264)) / 2;
		swingRect.right = swingRect.left
				+ DisplayUtil.scaleWidth(264);
		swingRect.top = 0;
		swingRect.bottom = swingRect.top
				+ DisplayUtil.scaleHeight(823);

		elephantRect = new Rect();
		// The elephant, card, nice and fail boxes are offsets chained from the swing's left and
		// the elephant's top, so shifting the swing shifts them all.
		elephantRect.left = swingRect.left
				- DisplayUtil.scaleWidth(50);
		elephantRect.right = elephantRect.left
				+ DisplayUtil.scaleWidth(315);
		elephantRect.top = DisplayUtil.scaleHeight(448);
		elephantRect.bottom = elephantRect.top
				+ DisplayUtil.scaleHeight(358);

		playcardRect = new Rect();
		playcardRect.left = elephantRect.left
				- DisplayUtil.scaleWidth(60);
		playcardRect.right = playcardRect.left
				+ DisplayUtil.scaleWidth(165);
		playcardRect.top = DisplayUtil.scaleHeight(536);
		playcardRect.bottom = playcardRect.top
				+ DisplayUtil.scaleWidth(157);

		niceRect = new Rect();
		niceRect.left = elephantRect.left
				- DisplayUtil.scaleWidth(138);
		niceRect.right = niceRect.left
				+ DisplayUtil.scaleWidth(205);
		niceRect.top = elephantRect.top + DisplayUtil.scaleHeight(32);
		niceRect.bottom = niceRect.top
				+ DisplayUtil.scaleWidth(128);

		failRect = new Rect();
		failRect.left = elephantRect.left + DisplayUtil.scaleWidth(54);
		failRect.right = failRect.left + DisplayUtil.scaleWidth(52);
		failRect.top = elephantRect.top + DisplayUtil.scaleHeight(88);
		failRect.bottom = failRect.top + DisplayUtil.scaleWidth(98);

		failTop = failRect.top;
		failHeight = failRect.height();

		// Distance from the pivot (screen centre, y 0) to the card's top-left corner, the radius
		// that corner moves along; with top 536 and a horizontal gap of 300 it is sqrt(536² +
		// 300²) ≈ 614.2.
		ropeLength = FloatMath.sqrt((float) (Math.pow(playcardRect.top, 2) + Math
				.pow(LocaleUtil.screenWidth / 2 - playcardRect.left, 2)));
		// Resting angle of that corner below the horizontal; with the numbers above, asin(536 /
		// 614.2) ≈ 60.8 degrees, truncated to 60.
		maxAngle = (int) Math.toDegrees(Math.asin(playcardRect.top
				/ ropeLength));

		elephantRightFrames = new Bitmap[4];
		for (int i = 0, len = elephantRightFrames.length; i < len; ++i)
			elephantRightFrames[i] = loadFrame(i, "elephant_right_");

		wrongBitmap = BitmapLoader.load(getContext(), R.drawable.elephant_wrong,
				DisplayUtil.decodeOptions);

		elephantFrames = new Bitmap[4];
		for (int i = 0, len = elephantFrames.length; i < len; ++i)
			elephantFrames[i] = loadFrame(i, "elephant_");

		handler = new ResetHandler(this);
	}

	/**
	 * Finds the drawable by name, prefix plus i + 1, so index 0 with "elephant_" looks up
	 * elephant_1.
	 */
	private Bitmap loadFrame(int i, String prefix) {
		final int id = getResources().getIdentifier(prefix + (i + 1),
				"drawable", getContext().getPackageName());
		return BitmapLoader
				.load(getContext(), id, DisplayUtil.decodeOptions);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always takes the full screen width and a scaled
		// height of 830.
		setMeasuredDimension(LocaleUtil.screenWidth,
				DisplayUtil.scaleHeight(830));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!settled) {
			// The save and restore pair keeps the rotation on the swinging group only.
			canvas.save();
			// Rotates about the same top-centre pivot that ropeLength and maxAngle are measured
			// from.
			canvas.rotate(swingAngle, LocaleUtil.screenWidth / 2, 0);
			canvas.drawBitmap(swingBitmap, null, swingRect, paint);
			canvas.drawBitmap(elephantFrames[frameIndex], null, elephantRect,
					paint);

			if (blinkOn) {
				canvas.drawBitmap(playcardBitmap1, null, playcardRect, paint);
			} else {
				canvas.drawBitmap(playcardBitmap2, null, playcardRect, paint);
			}

			canvas.restore();
		} else {
			// Drawn without rotation, which matches the swing because tick settles only at angle
			// 0.
			canvas.drawBitmap(swingBitmap, null, swingRect, paint);

			// The fail scene wins over nice; once the fail slide ends, failShown clears and the
			// correct-answer elephant frames show.
			if (failShown) {
				canvas.drawBitmap(wrongBitmap, null, elephantRect, paint);
				canvas.drawBitmap(failBitmap, null, failRect, paint);
			} else {
				canvas.drawBitmap(elephantRightFrames[frameIndex], null,
						elephantRect, paint);

				if (niceShown) {
					canvas
							.drawBitmap(niceBitmap, null, niceRect,
									paint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No taps while settled or during the delay after endGame.
		if (settled || waiting) {
			return false;
		}

		// The comments below give the card's top-left corner after rotation; a positive swingAngle
		// lowers that corner's angle, hence maxAngle minus swingAngle, and at angle 0 cardY comes
		// back to about playcardRect.top.
		final int touchX = (int) event.getX();
		final int touchY = (int) event.getY();

		// y=rsin(maxAngle-swingAngle)
		final int cardY = (int) (ropeLength * Math.sin(Math.toRadians(maxAngle
				- swingAngle)));
		// x=(s/2)-sqrt(r*r-y*y)
		final int cardX = (int) ((LocaleUtil.screenWidth / 2) - FloatMath
				.sqrt(ropeLength * ropeLength - cardY * cardY));

		// The hit test is an upright box of the card's resting size placed at the rotated corner.
		if ((touchX >= cardX && touchX <= cardX + playcardRect.width()
				&& touchY >= cardY && touchY <= cardY
				+ playcardRect.height())
				&& listener != null) {
			listener.startGame();
		}

		// Returning false leaves the event unconsumed, so Android sends no later events of this
		// gesture here and only the first touch is tested.
		return false;
	}

	@Override
	public void tick(int counter) {
		// Moves one degree every 4th count and turns at ±6: from 5 the angle reaches 6, the step
		// flips to -1, and the next value is 5.
		if (counter % 4 == 0) {
			// ///////// 动画处理 ///////////
			/**
			 * 摇摆
			 */
			swingAngle += swingStep;
			if (swingAngle >= 6) {
				swingStep = -1;
			} else if (swingAngle <= -6) {
				swingStep = 1;
			}

			/**
			 * 停止
			 */
			if (stopPending) {
				// A stop takes effect only when the angle passes exactly 0, which one-degree steps
				// always reach within one swing; a step of 0 then freezes it.
				if (swingAngle == 0) {
					swingStep = 0;
					settled = true;
					stopPending = false;
				}
			} else if (waiting && settled) {
				// Settled while waiting means endGame came after a stop, so swinging restarts at
				// once even though taps stay blocked until the handler fires.
				swingStep = 1;
				settled = false;
			}

			/**
			 * fail滑入
			 */
			if (failShown) {
				// Slides down a tenth of its height per step, about 9 px for a height of 98, until
				// its top reaches scaled 650.
				failRect.top += (failRect.height() / 10);
				failRect.bottom = failRect.top + failHeight;
				if (failRect.top >= DisplayUtil
						.scaleHeight(650)) {
					failRect.top = DisplayUtil
							.scaleHeight(650);
					failRect.bottom = failRect.top + failHeight;
					failShown = false;
				}
			}
		}

		// Frames advance every 10th count while swinging or while nice shows; the wrap to 0 hides
		// nice, so it lasts one pass of four frames.
		if (counter % 10 == 0) {
			if (!settled || niceShown) {
				/**
				 * 大象播放帧
				 */
				++frameIndex;
				if (frameIndex >= 4) {
					frameIndex = 0;
					niceShown = false;
				}
			}
		}

		if (counter % 20 == 0) {
			// 一闪一闪
			blinkOn = !blinkOn;
		}

		// postInvalidate lets tick be called from a thread other than the UI thread.
		postInvalidate();

	}

	@Override
	public void recycle() {
		if (handler != null) {
			// Drops a pending end-of-wait message so it cannot arrive after recycle. Nothing here
			// may be drawn or ticked afterwards, since the bitmaps and rects are null.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		paint = null;
		listener = null;
		playcardRect = null;
		swingRect = null;
		elephantRect = null;
		playcardRect = null;
		niceRect = null;
		failRect = null;

		BitmapLoader.recycle(swingBitmap);
		BitmapLoader.recycle(playcardBitmap1);
		BitmapLoader.recycle(playcardBitmap2);
		BitmapLoader.recycle(wrongBitmap);
		BitmapLoader.recycle(niceBitmap);
		BitmapLoader.recycle(failBitmap);

		if (null != elephantFrames) {
			for (Bitmap bmp : elephantFrames) {
				BitmapLoader.recycle(bmp);
			}

			elephantFrames = null;
		}
		if (null != elephantRightFrames) {
			for (Bitmap bmp : elephantRightFrames) {
				BitmapLoader.recycle(bmp);
			}

			elephantRightFrames = null;
		}

		swingBitmap = null;
		playcardBitmap1 = null;
		playcardBitmap2 = null;
		elephantFrames = null;
		elephantRightFrames = null;
		wrongBitmap = null;
		niceBitmap = null;
		failBitmap = null;
	}

	@Override
	public void nextRound() {
	}

	@Override
	public void restart() {
	}

	@Override
	public void startGame() {
		// Restarts the frame count and leaves the actual stop to tick.
		frameIndex = 0;
		stopPending = true;
	}

	@Override
	public void endGame(boolean closed, boolean gameOver) {
		// Both arguments are ignored; waiting blocks taps, and if the view is settled it also
		// makes tick resume the swing.
		frameIndex = 0;
		waiting = true;

		if (null != handler) {
			// ResetHandler ignores the message contents; only the two-second delay matters.
			handler.sendEmptyMessageDelayed(0, 2000L);
		}
	}

	@Override
	public void answer(boolean win) {
		if (win) {
			// 显示NICE
			frameIndex = 0;
			niceShown = true;
		} else {
			// 显示FAIL
			failRect.top = failTop;
			failRect.bottom = failRect.top + failHeight;

			failShown = true;
		}
	}

	/**
	 * The listener gets startGame on card taps; while it is null, taps do nothing.
	 */
	public void setListener(AnimationListener listener) {
		this.listener = listener;
	}

}
