/*
 * Draws one lock-screen card with a slide-up handle and fires an unlock action when the handle is
 * swiped past a threshold. Touch events only set flags; an outside frame loop calls tick(frame),
 * which moves the handle, runs the occasional idle hint bounce, cycles the home tip frames and
 * slides the card, and onDraw paints the state tick left. UnlockType picks the action: phone and
 * sms go through StatsReporter.launch, and home sends an unlock broadcast. startGame slides the
 * card off to the left and endGame slides it back in from the right. The static tipShowing flag,
 * guarded by tipLock, lets only one CapView run its idle bounce at a time.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.evrotia.goscreenlock.theme.magician.getjar.LocaleUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.StatsReporter;
import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.AnimationListener;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;

import java.util.Random;

public class CapView extends View implements AnimationListener, Animated {
    public enum UnlockType {
        TYPE_NONE, TYPE_HOME, TYPE_PHONE, TYPE_SMS
    }

    /**
     * Shared by every CapView in the process; set when a view starts an idle bounce and cleared by
     * moveHandle or resetState.
     */
    protected static boolean tipShowing = false;
    protected static Object tipLock = new Object();

    /**
     * Chooses both what the unlock fires and what onDraw adds: a badge with a count for phone and
     * sms, an animated tip for home.
     */
    protected UnlockType unlockType = null;

    protected Paint paint = null;
    protected PorterDuffXfermode xfermode = null;

    protected Random random = null;

    protected int touchStartY = 0;

    /**
     * pressed is set only by an ACTION_DOWN inside the card and stays true through the unlock
     * rise; swipedUp tracks whether the finger is past the threshold right now; hinted stops
     * repeated vibration; unlocking and unlockFired drive and latch the final rise in tick;
     * snappingBack lowers the handle after a short release.
     */
    protected boolean pressed = false;
    protected boolean hinted = false;
    protected boolean swipedUp = false;
    protected boolean unlocking = false;
    protected boolean snappingBack = false;
    protected boolean unlockFired = false;

    /**
     * Handle top at construction; resetState jumps back to it unless the handle is snapping back.
     */
    protected int baseTop = 0;

    protected int handleHeight = 0;
    protected int stepSize = 0;

    protected int cardWidth = 0;
    protected int cardHeight = 0;
    protected int slideStep = 0;

    protected boolean tipActive = false;
    /**
     * -1 moves the hint bounce up and 1 moves it down; moveHandle flips it at the clamps.
     */
    protected int tipDirection = -1;

    /**
     * Set when the slide-out leaves the screen; onDraw and tick then do nothing until endGame
     * clears it.
     */
    protected boolean finished = false;

    protected boolean slidingOut = false;
    protected boolean slidingIn = false;

    private int tipFrame = 0;

    protected Bitmap maskBitmap = null;
    protected Bitmap backgroundBitmap = null;
    protected Bitmap pressedBitmap = null;
    protected Bitmap finalBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap handleBitmap = null;
    protected Bitmap handleBitmapDown = null;

    private Bitmap badgeBitmap = null;
    private Bitmap[] tipBitmaps = null;

    protected Rect cardRect = null;
    protected Rect startRect = null;
    protected Rect originRect = null;
    protected Rect handleRect = null;
    private Rect badgeRect = null;

    private Rect tipRect = null;

    private int phoneCount = 0;
    private int smsCount = 0;

    private int phoneTextY = 0;
    private int smsTextY = 0;

    private int phoneTextX = 0;
    private int smsTextX = 0;

    public CapView(Context context, int bgResId, int bgResPressedId, int bgResFinalId,
            Bitmap mask, Rect cardRect, Bitmap handle, Bitmap handlePressed,
            Rect handleRect) {
        super(context);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(0xff2e3130);
        // Badge count text: opaque dark gray at 10 dp, converted to pixels for this display.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, context.getResources()
                .getDisplayMetrics()));
        paint.setTypeface(RootView.fontTypeface);
        // DST_OUT erases destination pixels wherever the source is opaque; onDraw uses it to cut
        // the handle with the mask.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        maskBitmap = mask;

        // With bgResId 0 none of the three card bitmaps load, so the pressed and final ids are
        // ignored as well.
        if (bgResId != 0) {
            backgroundBitmap = BitmapLoader.load(context, bgResId, DisplayUtil.decodeOptions);
            pressedBitmap = BitmapLoader.load(context, bgResPressedId, DisplayUtil.decodeOptions);
            finalBitmap = BitmapLoader.load(context, bgResFinalId, DisplayUtil.decodeOptions);
        }

        handleBitmap = handle;
        handleBitmapDown = handlePressed;
        currentBitmap = handleBitmap;

        this.cardRect = cardRect;
        this.handleRect = handleRect;

        // The card shifted one screen width to the right. It is parked here after sliding out, and
        // endGame() slides in from here.
        startRect = new Rect(cardRect.left + LocaleUtil.screenWidth, cardRect.top, cardRect.right
                + LocaleUtil.screenWidth, cardRect.bottom);
        // Copy of the resting position, because cardRect itself is moved by the slides; the
        // slide-in stops here.
        originRect = new Rect(cardRect);

        cardWidth = cardRect.width();
        cardHeight = cardRect.height();
        // A slide moves a tenth of the card width per tick, so a 600 px card moves 60 px.
        slideStep = cardWidth / 10;

        baseTop = handleRect.top;

        handleHeight = handleRect.height();
        // With a 200 px handle stepSize is 20: the unlock rise moves 20 px per tick and moveHandle
        // moves 10.
        stepSize = handleHeight / 10;

        random = new Random();
        unlockType = UnlockType.TYPE_NONE;
    }

    public final void setUnlockType(UnlockType type) {
        unlockType = type;

        // Only the home type has tip art: drawables unlock_tip_1 to unlock_tip_3, looked up by
        // name and placed 72,16 from the card's corner at 40x50 on the 720x1280 reference, scaled
        // to the screen.
        if (unlockType == UnlockType.TYPE_HOME) {
            tipBitmaps = new Bitmap[3];
            final int count = tipBitmaps.length;
            for (int i = 0; i < count; i++) {
                final int index = i + 1;
                tipBitmaps[i] = BitmapLoader.load(getContext(), getResources().getIdentifier(
                        "unlock_tip_" + index, "drawable", getContext().getPackageName()),
                        DisplayUtil.decodeOptions);
            }

            tipRect = new Rect();
            tipRect.left = cardRect.left + DisplayUtil.scaleWidth(72);
            tipRect.right = tipRect.left + DisplayUtil.scaleWidth(40);
            tipRect.top = cardRect.top + DisplayUtil.scaleHeight(16);
            tipRect.bottom = tipRect.top + DisplayUtil.scaleHeight(50);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (finished) {
            return;
        }

        // While sliding, only the final bitmap is drawn, with no handle, badge or tip.
        if (slidingOut || slidingIn) {
            canvas.drawBitmap(finalBitmap, null, cardRect, paint);
        } else {
            if (pressed) {
                canvas.drawBitmap(pressedBitmap, null, cardRect, paint);
            } else {
                canvas.drawBitmap(backgroundBitmap, null, cardRect, paint);
            }

            // The handle shows only while pressed, bouncing as a hint, or snapping back.
            if (pressed || tipActive || snappingBack) {
                // A separate layer spans the card width from y 0 down to a third of the card
                // height above its bottom, so DST_OUT erases only the handle drawn into it and not
                // the background beneath. Handle pixels outside the layer are clipped, and
                // restoring composites the layer onto the card.
                final int saveCount = canvas.saveLayer(cardRect.left, 0.0F, cardRect.right,
                        cardRect.bottom - (cardRect.height() / 3), null, Canvas.MATRIX_SAVE_FLAG
                                | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                canvas.drawBitmap(currentBitmap, null, handleRect, paint);
                paint.setXfermode(xfermode);
                // Where the mask is opaque it punches out the handle, so the handle shows only
                // through the mask's transparent parts.
                canvas.drawBitmap(maskBitmap, null, cardRect, paint);
                paint.setXfermode(null);
                canvas.restoreToCount(saveCount);
            }

            // Badges need setBadge first; the home tip needs setUnlockType(TYPE_HOME), which loads
            // tipBitmaps.
            if (unlockType == UnlockType.TYPE_PHONE && phoneCount > 0) {
                canvas.drawBitmap(badgeBitmap, null, badgeRect, paint);
                canvas.drawText(String.valueOf(phoneCount), phoneTextX, phoneTextY, paint);
            } else if (unlockType == UnlockType.TYPE_SMS && smsCount > 0) {
                canvas.drawBitmap(badgeBitmap, null, badgeRect, paint);
                canvas.drawText(String.valueOf(smsCount), smsTextX, smsTextY, paint);
            } else if (unlockType == UnlockType.TYPE_HOME) {
                canvas.drawBitmap(tipBitmaps[tipFrame], null, tipRect, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All events are refused while the card slides out.
        if (slidingOut) {
            return false;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = y;

                // A press only starts with y at least half the card height, measured from the
                // view's top, and x within the card's horizontal span; returning false refuses the
                // rest of that gesture.
                if (y < cardRect.height() / 2 || x < cardRect.left || x > cardRect.right) {
                    pressed = false;
                    return false;
                }

                snappingBack = false;
                pressed = true;
                // Restores the normal handle art, which an earlier unlock rise may have swapped
                // for the pressed art.
                currentBitmap = handleBitmap;
                break;

            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    // The threshold is a third of the card height, measured upward from the
                    // touch-down point: with a 600 px card the finger must be more than 200 px
                    // above where it went down.
                    if (touchStartY - y > cardRect.height() / 3) {
                        swipedUp = true;
                    } else {
                        swipedUp = false;
                        // Dropping back under the threshold clears hinted, so crossing it again
                        // vibrates again.
                        hinted = false;
                    }

                    if (swipedUp && !hinted) {
                        if (RootView.quakeEnabled) {
                            StatsReporter.vibrate(getContext());
                            hinted = true;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release past the threshold keeps pressed true and sets unlocking, so tick
                // keeps raising the handle until the action fires.
                if (swipedUp) {
                    unlocking = true;
                    snappingBack = false;
                } else {
                    // snappingBack is set before resetState so that resetState leaves the handle
                    // where it is and tick lowers it step by step.
                    snappingBack = true;
                    resetState();
                }
                break;

            default:
                break;
        }

        return true;
    }

    public final void resetState() {
        pressed = false;

        hinted = false;
        swipedUp = false;

        unlocking = false;

        // Clears the shared flag for every CapView, whichever view set it.
        tipShowing = false;
        unlockFired = false;

        if (!snappingBack) {
            handleRect.top = baseTop;
            handleRect.bottom = handleRect.top + handleHeight;
        }
    }

    @Override
    public void tick(int frame) {
        if (finished) {
            return;
        }

        // Slide-out moves left a tenth of the card width per tick until the right edge passes x 0,
        // then parks the card at startRect and sets finished.
        if (slidingOut) {
            cardRect.left -= slideStep;
            cardRect.right = cardRect.left + cardWidth;

            if (cardRect.right < 0) {
                slidingOut = false;
                finished = true;

                cardRect.left = startRect.left;
                cardRect.right = cardRect.left + cardWidth;
            }

            postInvalidate(cardRect.left, cardRect.top, cardRect.right, cardRect.bottom);
        } else if (slidingIn) {
            cardRect.left -= slideStep;
            cardRect.right = cardRect.left + cardWidth;

            if (cardRect.left <= originRect.left) {
                slidingIn = false;

                cardRect.left = originRect.left;
                cardRect.right = cardRect.left + cardWidth;
            }

            postInvalidate(cardRect.left, cardRect.top, cardRect.right, cardRect.bottom);
        } else {
            // While pressed the handle rises each tick: by a full stepSize without the moveHandle
            // clamps once released past the threshold, otherwise by half a step, clamped by
            // moveHandle.
            if (pressed) {
                if (unlocking) {
                    handleRect.top -= stepSize;
                    handleRect.bottom = handleRect.top + handleHeight;

                    // With stepSize 20, the pressed handle art appears once the top is at 40 or
                    // above.
                    if (handleRect.top <= stepSize * 2) {
                        currentBitmap = handleBitmapDown;
                    }

                    // Passing y 0 pins the handle there and fires the action; unlockFired keeps it
                    // to once until resetState.
                    if (handleRect.top < 0) {
                        handleRect.top = 0;
                        handleRect.bottom = handleRect.top + handleHeight;

                        if (!unlockFired) {
                            unlockFired = true;

                            // act on the unlock target
                            switch (unlockType) {
                                case TYPE_PHONE: {
                                    StatsReporter.launch(getContext(), "phone");
                                    break;
                                }

                                case TYPE_SMS: {
                                    StatsReporter.launch(getContext(), "sms");
                                    break;
                                }

                                // Home sends a broadcast with action
                                // com.evrotia.goscreenlock.unlock and this package's name as the
                                // theme extra.
                                case TYPE_HOME: {
                                    final Context context = getContext();
                                    final Intent intent = new Intent(
                                            "com.evrotia.goscreenlock.unlock");
                                    intent.putExtra("theme", context.getPackageName());
                                    context.sendBroadcast(intent);
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    }

                    postInvalidate(cardRect.left, cardRect.top, cardRect.right, cardRect.bottom);
                } else {
                    moveHandle(-1, false);
                    postInvalidate(handleRect.left, handleRect.top, handleRect.right,
                            handleRect.bottom);
                }

                return;
            }

            // After a short release the handle drops half a step per tick until moveHandle's lower
            // clamp clears snappingBack.
            if (snappingBack) {
                moveHandle(1, false);
                postInvalidate(handleRect.left, handleRect.top, handleRect.right, handleRect.bottom);
                return;
            }

            // About one tick in 500 tries to start a hint bounce. The flag is checked outside the
            // lock so most ticks skip locking, then again inside so only one view claims it.
            final boolean active = random.nextInt(500) == 1;
            if (active && !tipShowing) {
                synchronized (tipLock) {
                    if (tipShowing) {
                        return;
                    }

                    tipShowing = true;
                }

                // The bounce first moves up with tipDirection -1, flips at the upper clamp and
                // ends at the lower one, where moveHandle frees the shared flag.
                tipActive = true;

                moveHandle(tipDirection, true);
            } else if (tipActive) {
                moveHandle(tipDirection, true);
            }

            postInvalidate(handleRect.left, handleRect.top, handleRect.right, handleRect.bottom);

            // Every tenth frame the home tip shows the next of its three images, wrapping from 2
            // back to 0, whether or not a bounce is running.
            if ((frame % 10 == 0) && (unlockType == UnlockType.TYPE_HOME)) {
                tipFrame++;
                if (tipFrame >= 3) {
                    tipFrame = 0;
                }

                postInvalidate(tipRect.left, tipRect.top, tipRect.right, tipRect.bottom);
            }
        }
    }

    /**
     * Moves the handle by step * (stepSize / 2) and clamps its top between cardRect.top +
     * scaleHeight(36) and cardRect.top + scaleHeight(118); on a 1280 px high screen that is 36 and
     * 118 px. With tip true, hitting the top reverses tipDirection and hitting the bottom ends
     * the tip. With tip false, hitting the bottom ends snappingBack.
     */
    private void moveHandle(int step, boolean tip) {
        // A step of -1 moves up; with stepSize 20 each call moves 10 px.
        handleRect.top += step * (stepSize / 2);
        handleRect.bottom = handleRect.top + handleHeight;

        if (handleRect.top - cardRect.top < DisplayUtil.scaleHeight(36)) {
            if (tip) {
                tipDirection = 1;
            }

            handleRect.top = cardRect.top + DisplayUtil.scaleHeight(36);
            handleRect.bottom = handleRect.top + handleHeight;
        }

        if (handleRect.top - cardRect.top > DisplayUtil.scaleHeight(118)) {
            if (tip) {
                tipDirection = -1;
                tipShowing = false;
                tipActive = false;
            } else {
                snappingBack = false;
            }

            handleRect.top = cardRect.top + DisplayUtil.scaleHeight(118);
            handleRect.bottom = handleRect.top + handleHeight;
        }
    }

    @Override
    public void recycle() {
        // The view owns every bitmap it holds, including the mask and handles passed to its
        // constructor, and recycles them here. After this call onDraw, tick and touch handling
        // must not run, since the rects and paint are null.
        if (tipBitmaps != null) {
            final Bitmap[] bmps = tipBitmaps;
            final int count = bmps.length;
            for (int i = 0; i < count; i++) {
                BitmapLoader.recycle(bmps[i]);
            }
        }

        BitmapLoader.recycle(maskBitmap);
        BitmapLoader.recycle(backgroundBitmap);
        BitmapLoader.recycle(pressedBitmap);
        BitmapLoader.recycle(finalBitmap);
        BitmapLoader.recycle(currentBitmap);
        BitmapLoader.recycle(handleBitmap);
        BitmapLoader.recycle(handleBitmapDown);

        BitmapLoader.recycle(badgeBitmap);

        maskBitmap = null;
        backgroundBitmap = null;
        pressedBitmap = null;
        finalBitmap = null;
        currentBitmap = null;
        handleBitmap = null;
        handleBitmapDown = null;

        badgeBitmap = null;
        tipBitmaps = null;

        cardRect = null;
        startRect = null;
        originRect = null;
        handleRect = null;

        badgeRect = null;
        tipRect = null;

        unlockType = null;

        paint = null;
        xfermode = null;

        random = null;
    }

    @Override
    public void startGame() {
        slidingOut = true;
    }

    @Override
    public void endGame(boolean closed, boolean gameOver) {
        // Clearing finished lets tick and onDraw run again, and the card slides in from startRect,
        // where the slide-out parked it; both arguments are ignored.
        finished = false;
        slidingIn = true;
    }

    /**
     * answer, nextRound and restart have no effect on this view.
     */
    @Override
    public void answer(boolean right) {
    }

    @Override
    public void nextRound() {
    }

    @Override
    public void restart() {
    }

    /**
     * Always stores the count, but computes the text position only when the count is positive and
     * badgeRect and paint are set, so setBadge must come first. Text is centered across the badge:
     * left 100, width 40 and 10 px wide text give x 115. The baseline sits half the text height
     * above the badge bottom: bottom 140 with 14 px text gives y 133.
     */
    public final void setPhoneCount(int count) {
        phoneCount = count;

        if (count <= 0) {
            return;
        }

        if (badgeRect == null) {
            return;
        }

        if (paint == null) {
            return;
        }

        phoneTextX = (int) (badgeRect.left + (badgeRect.width() - paint.measureText(String
                .valueOf(count))) / 2);
        final int textHeight = (int) (paint.descent() - paint.ascent());
        phoneTextY = (int) (badgeRect.bottom - (textHeight * 0.5));
    }

    /**
     * Same layout as setPhoneCount, kept in separate fields for the sms count.
     */
    public final void setSmsCount(int count) {
        smsCount = count;

        if (count <= 0) {
            return;
        }

        if (badgeRect == null) {
            return;
        }

        if (paint == null) {
            return;
        }

        smsTextX = (int) (badgeRect.left + (badgeRect.width() - paint.measureText(String
                .valueOf(count))) / 2);
        final int textHeight = (int) (paint.descent() - paint.ascent());
        smsTextY = (int) (badgeRect.bottom - (textHeight * 0.5));
    }

    /**
     * The bitmap is later recycled by recycle, and the rect is stored as given.
     */
    public final void setBadge(Bitmap bitmap, Rect bounds) {
        badgeBitmap = bitmap;
        badgeRect = bounds;
    }
}
