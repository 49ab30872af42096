/*
 * Runs the animation steps that GameView posts, on the thread whose looper was current when the
 * handler was built, choosing the step by message number. Steps 0 and 4 slide the whole view down
 * or up by a tenth of its height. Steps 1 and 2 call back into GameView to move the start banner
 * or the game layer, steps 3 and 5 advance the background cycle, and step 6 blanks a life icon.
 * Each step reads and writes GameView's package-visible flags, so it both moves views and changes
 * which step tick posts next. The lower clamp of either slide detaches the view backgrounds and
 * recycles the main bitmaps, which startGame loads again.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;

/**
 * Holds a strong reference to the GameView it drives; GameView builds one in its constructor and
 * stops posting to it once recycle has set its handler field to null.
 */
final class GameHandler extends Handler {
    final GameView owner;

    GameHandler(GameView owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            FrameLayout.LayoutParams params = null;
            int move = 0;
            switch (msg.what) {
                // Slide-in step, posted while moving is set. The params are cast to FrameLayout's,
                // so the view must sit in a FrameLayout; any other parent throws a
                // ClassCastException, which the catch below prints.
                case 0:
                    // Integer tenth of the current height; while the view is unmeasured
                    // getHeight() is 0 and the step moves nothing. At scale 1 with a height of
                    // 328, each step moves 32.
                    move = owner.getHeight() / 10;
                    params = (FrameLayout.LayoutParams) owner.getLayoutParams();
                    params.topMargin += move;
                    // Reaching the resting margin of 158 ends the slide-in: clearing moving and
                    // setting resultShown makes tick post step 1 next.
                    if (params.topMargin >= DisplayUtil.scaleHeight(158)) {
                        params.topMargin = DisplayUtil.scaleHeight(158);
                        owner.moving = false;
                        owner.resultShown = true;
                    } else if (params.topMargin < -DisplayUtil.scaleHeight(328)) {
                        params.topMargin = -DisplayUtil.scaleHeight(328);
                        owner.gameOver = false;
                        owner.setBackgroundDrawable(null);
                        if (owner.startPanel != null) {
                            owner.startPanel.setBackgroundDrawable(null);
                        }
                        if (owner.bestTitle != null) {
                            owner.bestTitle.setBackgroundDrawable(null);
                        }
                        if (owner.bestTens != null) {
                            owner.bestTens.setBackgroundDrawable(null);
                        }
                        if (owner.bestOnes != null) {
                            owner.bestOnes.setBackgroundDrawable(null);
                        }

                        if (owner.scoreTitle != null) {
                            owner.scoreTitle.setBackgroundDrawable(null);
                        }
                        if (owner.scoreTens != null) {
                            owner.scoreTens.setBackgroundDrawable(null);
                        }
                        if (owner.scoreOnes != null) {
                            owner.scoreOnes.setBackgroundDrawable(null);
                        }
                        if (owner.closeButton != null) {
                            owner.closeButton.setBackgroundDrawable(null);
                        }
                        BitmapLoader.recycle(owner.bgBitmap1);
                        BitmapLoader.recycle(owner.bgBitmap2);
                        BitmapLoader.recycle(owner.bgBitmap3);
                        BitmapLoader.recycle(owner.bgBitmap4);
                        BitmapLoader.recycle(owner.startBitmap);
                        BitmapLoader.recycle(owner.scoreBitmap);
                        BitmapLoader.recycle(owner.bestBitmap);
                        BitmapLoader.recycle(owner.closeBitmap);
                    }
                    // Writing the params back is what relayouts the view; changing topMargin in
                    // place does not move it.
                    owner.setLayoutParams(params);
                    break;
                case 1:
                    owner.moveStartPanel();
                    break;
                case 2:
                    owner.moveGamePanel();
                    break;
                case 3:
                    updateBackground();
                    break;
                // Slide-out step, posted while gameOver is set. With steps of 32 at scale 1 the
                // margin goes 158, 126, 94 and so on; the sixteenth step gives 158 - 512 = -354,
                // which is clamped to -328.
                case 4:
                    move = owner.getHeight() / 10;
                    params = (FrameLayout.LayoutParams) owner.getLayoutParams();
                    params.topMargin -= move;
                    if (params.topMargin >= DisplayUtil.scaleHeight(158)) {
                        params.topMargin = DisplayUtil.scaleHeight(158);
                        owner.moving = false;
                        owner.resultShown = true;
                    } else if (params.topMargin < -DisplayUtil.scaleHeight(328)) {
                        // The view is fully above its parent. Clearing gameOver stops tick posting
                        // step 4. Every view is detached from its image before the bitmaps are
                        // recycled, so nothing is left drawing a recycled bitmap. The life, miss
                        // and digit images are not released here; GameView.recycle releases them.
                        params.topMargin = -DisplayUtil.scaleHeight(328);
                        owner.gameOver = false;
                        owner.setBackgroundDrawable(null);
                        if (owner.startPanel != null) {
                            owner.startPanel.setBackgroundDrawable(null);
                        }
                        if (owner.bestTitle != null) {
                            owner.bestTitle.setBackgroundDrawable(null);
                        }
                        if (owner.bestTens != null) {
                            owner.bestTens.setBackgroundDrawable(null);
                        }
                        if (owner.bestOnes != null) {
                            owner.bestOnes.setBackgroundDrawable(null);
                        }

                        if (owner.scoreTitle != null) {
                            owner.scoreTitle.setBackgroundDrawable(null);
                        }
                        if (owner.scoreTens != null) {
                            owner.scoreTens.setBackgroundDrawable(null);
                        }
                        if (owner.scoreOnes != null) {
                            owner.scoreOnes.setBackgroundDrawable(null);
                        }
                        if (owner.closeButton != null) {
                            owner.closeButton.setBackgroundDrawable(null);
                        }
                        BitmapLoader.recycle(owner.bgBitmap1);
                        BitmapLoader.recycle(owner.bgBitmap2);
                        BitmapLoader.recycle(owner.bgBitmap3);
                        BitmapLoader.recycle(owner.bgBitmap4);
                        BitmapLoader.recycle(owner.startBitmap);
                        BitmapLoader.recycle(owner.scoreBitmap);
                        BitmapLoader.recycle(owner.bestBitmap);
                        BitmapLoader.recycle(owner.closeBitmap);
                    }
                    owner.setLayoutParams(params);
                    break;
                case 5:
                    updateBackground();
                    break;
                // Posted by answer 1000 ms after it shows the miss image, so the miss stays
                // visible for one second and then the slot goes blank.
                case 6:
                    // arg1 is the lives value at the loss, 0 to 3. The null check covers a message
                    // arriving after recycle cleared the icons.
                    if (owner.lifeIcons != null
                            && owner.lifeIcons[msg.arg1] != null) {
                        owner.lifeIcons[msg.arg1].setBackgroundDrawable(null);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Steps can arrive after GameView.recycle has set fields to null or recycled bitmaps;
            // the exception is printed and the step skipped instead of leaving handleMessage.
            e.printStackTrace();
        }
    }

    /**
     * States 1 and 2 toggle the second and first backgrounds. State 3 shows the third, moves to 4
     * and returns, which skips the override below. State 4 shows the fourth. A right pick, or the
     * pause phase, then forces 3, so a right pick from state 1 shows 2, 3, 4, 3, 4 and so on. A drop
     * forces 4, which holds the fourth background.
     */
    private void updateBackground() {
        switch (owner.bgState) {
            case 1:
                owner.setBackgroundDrawable(owner.bgBitmap2);
                owner.bgState = 2;
                break;
            case 2:
                owner.setBackgroundDrawable(owner.bgBitmap1);
                owner.bgState = 1;
                break;
            case 3:
                owner.setBackgroundDrawable(owner.bgBitmap3);
                owner.bgState = 4;
                return;
            case 4:
                owner.setBackgroundDrawable(owner.bgBitmap4);
                break;
            default:
                break;
        }

        // Because GameView.tick sets resultShown before posting the fifth pause update, that
        // update keeps the state it toggled to instead of being forced to 3.
        if (owner.scored || (owner.scoreFaded && !owner.resultShown)) {
            owner.bgState = 3;
        } else if (owner.dropped) {
            owner.bgState = 4;
        }
    }
}
