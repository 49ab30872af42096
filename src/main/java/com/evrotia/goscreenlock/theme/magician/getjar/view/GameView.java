/*
 * Builds and runs a small score game on a panel. The constructor reads the best score from
 * ScoreProvider and lays out a start banner, a close button and a game layer holding best score,
 * current score and four life icons. The caller of tick passes a running count; tick picks a phase
 * from the package-visible flags and posts a step number to GameHandler, which calls back into
 * moveStartPanel, moveGamePanel or the background cycle on the thread that built the view.
 * startGame loads the images and starts the slide-in. answer, nextRound and restart change score
 * and lives during play, endGame starts the slide-out, and recycle saves the best score and
 * releases views and bitmaps.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrotia.goscreenlock.theme.magician.getjar.R;
import com.evrotia.goscreenlock.theme.magician.getjar.LocaleUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.db.ScoreProvider;
import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.AnimationListener;

/**
 * 游戏界面
 */
public final class GameView extends RelativeLayout implements View.OnClickListener,
        AnimationListener, Animated {
    /**
     * Computed once when the class is initialised, so DisplayUtil's scaling must be ready before
     * GameView is first used. It is the game layer's height and its starting offset.
     */
    private static final int panelHeight = DisplayUtil.scaleHeight(328);
    /**
     * Created in the constructor and set to null by recycle; every post checks it, so nothing is
     * queued after recycle.
     */
    private Handler handler = null;
    private boolean started = false;
    /**
     * Fields without private are read and written by GameHandler. The flags below decide which
     * step tick schedules.
     */
    boolean moving = false;
    /**
     * Set by endGame; makes tick post the slide-out step 4 until the handler clears it at the
     * lower clamp.
     */
    boolean gameOver = false;
    /**
     * Set when the slide-in ends and again after the fifth pause update; makes tick post step 1,
     * which moves the start banner.
     */
    boolean resultShown = false;
    /**
     * Set when the banner has faded in at 126. This is the pause phase, in which tick posts step 5
     * on every tenth count.
     */
    boolean scoreFaded = false;
    /**
     * Set when the banner has risen to 56 and is hidden; tick then posts step 2 to raise the game
     * layer.
     */
    private boolean bannerDone = false;
    /**
     * Set when the game layer reaches 0; tick then posts step 3 on counts divisible by 30, and on
     * other counts falls through to the later checks.
     */
    private boolean gameLayerDone = false;
    /**
     * scored and dropped record a right or a wrong pick this round and steer updateBackground
     * toward the third or the fourth background.
     */
    boolean scored = false;
    boolean dropped = false;
    /**
     * Read from the first row of ScoreProvider in the constructor and inserted back by recycle.
     * showBest indexes ten digit images, so the value must stay within 0 to 99 to display.
     */
    private int bestScore = 0;
    private int progress = 0;
    /**
     * Highest progress of the round not yet folded into bestScore; startGame and restart reset it
     * to 0.
     */
    private int peakProgress = 0;
    /**
     * Background cycle state, 1 to 4, read and written by updateBackground; nextRound and restart
     * reset it to 1.
     */
    int bgState = 1;
    /**
     * Starts at 4, one per life icon. answer(false) uses the decremented value as the icon
     * index.
     */
    private int lives = 4;
    /**
     * Receives the close button's endGame call; recycle sets it to null.
     */
    private AnimationListener callback = null;
    /**
     * Both margins are saved from the constructor's layout, so startGame can put the banner and
     * the game layer back after a round has moved them.
     */
    private int startTopMargin = 0;
    private int gameLayerTopMargin = 0;
    /**
     * Counts pause-phase updates; the fifth ends the pause. Only startGame resets it.
     */
    private int tickCount = 0;
    /**
     * These images are loaded by startGame and recycled both by the handler's slide-out teardown
     * and by recycle.
     */
    BitmapDrawable bgBitmap1 = null;
    BitmapDrawable bgBitmap2 = null;
    BitmapDrawable bgBitmap3 = null;
    BitmapDrawable bgBitmap4 = null;
    BitmapDrawable startBitmap = null;
    BitmapDrawable scoreBitmap = null;
    BitmapDrawable bestBitmap = null;
    /**
     * Digit images indexed 0 to 9, loaded on first use by loadBestDigit and loadScoreDigit.
     */
    private BitmapDrawable[] bestDigits = null;
    private BitmapDrawable[] scoreDigits = null;
    private BitmapDrawable lifeBitmap = null;
    private BitmapDrawable missBitmap = null;
    BitmapDrawable closeBitmap = null;

    /**
     * Holds the best, score and lives rows and slides in as one block.
     */
    private RelativeLayout gameLayer = null;
    private LinearLayout livesLayout = null;
    ImageView startPanel = null;
    ImageView bestTitle = null;
    ImageView bestTens = null;
    ImageView bestOnes = null;
    ImageView scoreTitle = null;
    ImageView scoreTens = null;
    ImageView scoreOnes = null;
    ImageView closeButton = null;
    ImageView[] lifeIcons = null;

    /**
     * Reads the saved best score, then builds every child view without images and positions it
     * within a panel panelHeight tall; startGame supplies the images. If the provider returns no
     * cursor or no rows, bestScore stays 0.
     */
    public GameView(Context context, AnimationListener callback) {
        super(context);
        this.callback = callback;
        Cursor c = context.getContentResolver().query(ScoreProvider.CONTENT_URI,
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                bestScore = c.getInt(c.getColumnIndex("score"));
            }
            c.close();
        }
        bestDigits = new BitmapDrawable[10];
        scoreDigits = new BitmapDrawable[10];

        handler = new GameHandler(this);
        RelativeLayout.LayoutParams params = null;

        startPanel = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                DisplayUtil.scaleWidth(299),
                DisplayUtil.scaleHeight(69));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The banner starts at 202 and fully transparent; the bottom margin keeps top + 69 +
        // bottom equal to panelHeight, which at scale 1 is 328 - 202 - 69 = 57.
        params.topMargin = DisplayUtil.scaleHeight(202);
        params.bottomMargin = panelHeight - params.topMargin
                - DisplayUtil.scaleHeight(69);
        startPanel.setLayoutParams(params);
        startTopMargin = params.topMargin;
        addView(startPanel);

        closeButton = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                DisplayUtil.scaleWidth(70),
                DisplayUtil.scaleHeight(79));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = DisplayUtil.scaleHeight(8);
        params.rightMargin = DisplayUtil.scaleWidth(8);
        closeButton.setLayoutParams(params);
        closeButton.setOnClickListener(this);
        addView(closeButton);

        gameLayer = new RelativeLayout(context);
        params = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, panelHeight);
        // Starts a full panel height below its resting place, with a matching negative bottom
        // margin; moveGamePanel brings its top margin up to 0.
        params.topMargin = panelHeight;
        params.bottomMargin = -panelHeight;
        gameLayer.setLayoutParams(params);
        gameLayerTopMargin = params.topMargin;
        addView(gameLayer);

        // Rows are placed inside the game layer, and the whole view rests at 158, so 240 - 158 =
        // 82 at scale 1 puts the best row at 240 on the scaled screen.
        int bestTop = DisplayUtil.scaleHeight(240) - DisplayUtil.scaleHeight(158);
        // Left edge of all rows: scaleWidth(230) less half the amount by which the screen is wider
        // than scaleWidth(416). At scale 1 on a 480-wide screen that is 230 - (480 - 416) / 2 =
        // 198.
        int startX = DisplayUtil.scaleWidth(230)
                - (LocaleUtil.screenWidth - DisplayUtil
                        .scaleWidth(416)) / 2;
        int bestTitleWidth = DisplayUtil.scaleWidth(88);
        // The score row starts 23 units below the best row's top, and the lives row starts below
        // the score row's 45-unit height.
        int scoreTop = bestTop + DisplayUtil.scaleWidth(23);
        int bestTensWidth = DisplayUtil.scaleWidth(17);
        int scoreTitleWidth = DisplayUtil.scaleWidth(198);
        int scoreTitleHeight = DisplayUtil.scaleWidth(45);
        int scoreTensWidth = DisplayUtil.scaleWidth(30);
        bestTitle = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                DisplayUtil.scaleWidth(88),
                DisplayUtil.scaleHeight(23));
        params.topMargin = bestTop;
        params.leftMargin = startX;
        bestTitle.setLayoutParams(params);
        gameLayer.addView(bestTitle);

        bestTens = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                DisplayUtil.scaleWidth(17),
                DisplayUtil.scaleHeight(23));
        params.topMargin = bestTop;
        // Each digit sits right after the image before it (title, then tens, then ones), using the
        // widths computed above.
        params.leftMargin = startX + bestTitleWidth;
        bestTens.setLayoutParams(params);
        gameLayer.addView(bestTens);

        bestOnes = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                DisplayUtil.scaleWidth(17),
                DisplayUtil.scaleHeight(23));
        params.topMargin = bestTop;
        params.leftMargin = startX + bestTitleWidth + bestTensWidth;
        bestOnes.setLayoutParams(params);
        gameLayer.addView(bestOnes);

        scoreTitle = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                DisplayUtil.scaleWidth(198),
                DisplayUtil.scaleHeight(45));
        params.topMargin = scoreTop;
        params.leftMargin = startX;
        scoreTitle.setLayoutParams(params);
        gameLayer.addView(scoreTitle);

        scoreTens = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                DisplayUtil.scaleWidth(30),
                DisplayUtil.scaleHeight(45));
        params.topMargin = scoreTop;
        params.leftMargin = startX + scoreTitleWidth;
        scoreTens.setLayoutParams(params);
        gameLayer.addView(scoreTens);

        scoreOnes = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                DisplayUtil.scaleWidth(30),
                DisplayUtil.scaleHeight(45));
        params.topMargin = scoreTop;
        params.leftMargin = startX + scoreTitleWidth + scoreTensWidth;
        scoreOnes.setLayoutParams(params);
        gameLayer.addView(scoreOnes);

        livesLayout = new LinearLayout(context);
        params = new RelativeLayout.LayoutParams(
                DisplayUtil.scaleWidth(256),
                DisplayUtil.scaleHeight(86));
        params.topMargin = scoreTop + scoreTitleHeight;
        params.leftMargin = startX;
        livesLayout.setLayoutParams(params);
        livesLayout.setOrientation(LinearLayout.HORIZONTAL);
        gameLayer.addView(livesLayout);
        createLifeIcons(context);
    }

    /**
     * Adds four 64-by-86 icons in a row. Index 3 is the last one, and it is the first to show a
     * miss because lives counts down from 4.
     */
    private void createLifeIcons(Context context) {
        lifeIcons = new ImageView[4];
        LinearLayout.LayoutParams params = null;
        for (int i = 0, count = lifeIcons.length; i < count; i++) {
            ImageView icon = new ImageView(context);
            params = new LinearLayout.LayoutParams(
                    DisplayUtil.scaleWidth(64),
                    DisplayUtil.scaleHeight(86));
            icon.setLayoutParams(params);
            lifeIcons[i] = icon;
            livesLayout.addView(icon);
        }
    }

    /**
     * Splits a 0 to 99 value into ones and tens and loads each digit image if needed: 35 shows 3
     * and 5, and 7 shows 0 and 7. A value of 100 or more would index past the ten-slot array.
     */
    private void showScore(int progress) {
        int digit = progress % 10;
        this.loadScoreDigit(getContext(), digit);
        scoreOnes.setBackgroundDrawable(scoreDigits[digit]);
        digit = progress / 10;
        this.loadScoreDigit(getContext(), digit);
        scoreTens.setBackgroundDrawable(scoreDigits[digit]);
    }

    /**
     * Same split for the best row, using the best_ digit images.
     */
    private void showBest(int score) {
        int digit = score % 10;
        this.loadBestDigit(getContext(), digit);
        bestOnes.setBackgroundDrawable(bestDigits[digit]);
        digit = score / 10;
        this.loadBestDigit(getContext(), digit);
        bestTens.setBackgroundDrawable(bestDigits[digit]);
    }

    /**
     * Loads drawable best_<number> by name from this package when the slot is empty or its bitmap
     * was recycled, so a digit freed earlier is read again on next use.
     */
    private void loadBestDigit(Context context, int number) {
        if (bestDigits[number] == null
                || bestDigits[number].getBitmap().isRecycled()) {
            bestDigits[number] = new BitmapDrawable(
                    getResources(),
                    BitmapLoader
                            .loadBitmap(context,
                                    getResources()
                                            .getIdentifier(
                                                    "best_"
                                                            + number,
                                                    "drawable",
                                                    getContext()
                                                            .getPackageName()),
                                    DisplayUtil.decodeOptions));
        }
    }

    /**
     * Same lazy load for "score_<number>". It is reloaded when recycle recycled it.
     */
    private void loadScoreDigit(Context context, int number) {
        if (scoreDigits[number] == null
                || scoreDigits[number].getBitmap().isRecycled()) {
            scoreDigits[number] = new BitmapDrawable(getResources(),
                    BitmapLoader.loadBitmap(context, getResources()
                                    .getIdentifier("score_" + number,
                                            "drawable",
                                            getContext().getPackageName()),
                            DisplayUtil.decodeOptions));
        }
    }

    /**
     * Checks the flags in a fixed priority and posts at most one step per call: moving,
     * resultShown, bannerDone, gameLayerDone on every thirtieth count, gameOver, then scoreFaded
     * on every tenth count. Because an earlier flag wins, a phase runs only once the flags before
     * it are cleared.
     */
    @Override
    public void tick(int count) {
        if (moving) {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        } else if (resultShown) {
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        } else if (bannerDone) {
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }
        } else if (gameLayerDone && count % 30 == 0) {
            if (handler != null) {
                handler.sendEmptyMessage(3);
            }
        } else if (gameOver) {
            if (handler != null) {
                handler.sendEmptyMessage(4);
            }
        } else if (scoreFaded) {
            // Pause phase. Starting from bgState 1 with no pick, the five updates show backgrounds
            // 2, 3, 4, 3 and, after the reset below, 2.
            if (count % 10 == 0) {
                if (handler != null) {
                    tickCount++;
                    // Setting resultShown ends the pause: on the next tick step 1 resumes moving
                    // the banner, and it rises past 126 because scoreFaded is still set.
                    if (tickCount >= 5) {
                        bgState = 1;
                        resultShown = true;
                    }
                    handler.sendEmptyMessage(5);
                }
            }
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Called by step 1. Raises the banner by a twentieth of its height per call and sets its alpha
     * from the distance to 126, giving 255 at 126 and 0 at 76 away. At scale 1 the height is 69,
     * so each call moves 3; from 202 the first call reaches 199 with alpha (int)(255 * (1 -
     * 73/76)) = 10.
     */
    protected void moveStartPanel() {
        if (startPanel != null) {
            int height = startPanel.getHeight();
            int move = height / 20;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startPanel
                    .getLayoutParams();
            params.topMargin -= move;
            // fade with the distance from the resting position
            startPanel.getBackground().setAlpha(
                    (int) (255 * (1 - Math.abs(params.topMargin
                            - DisplayUtil.scaleHeight(126))
                            * 1f / DisplayUtil.scaleHeight(76))));
            // First pass: the banner stops at 126, fully opaque, and the pause phase begins. On
            // the second pass scoreFaded is already set, so this block is skipped and the banner
            // keeps rising.
            if (params.topMargin <= DisplayUtil.scaleHeight(126) &&
                    resultShown && !scoreFaded) {
                params.topMargin = DisplayUtil.scaleHeight(126);
                startPanel.getBackground().setAlpha(255);
                scoreFaded = true;
                resultShown = false;
            }

            // At 56 the banner is 70 from 126, with alpha near 20. It is hidden, its alpha is
            // restored for the next round, and bannerDone hands tick over to step 2.
            if (params.topMargin <= DisplayUtil.scaleHeight(56)) {
                resultShown = false;
                scoreFaded = false;
                bannerDone = true;
                startPanel.setVisibility(View.GONE);
                startPanel.getBackground().setAlpha(255);
            }
            startPanel.setLayoutParams(params);
        }
    }

    /**
     * Moves the layer by 1/10 of its height per call, about ten calls from 328 to 0. At 0 it
     * clamps and switches tick to the background toggle.
     */
    protected void moveGamePanel() {
        if (gameLayer != null) {
            int height = gameLayer.getHeight();
            int move = height / 10;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gameLayer
                    .getLayoutParams();
            params.topMargin -= move;
            if (params.topMargin <= 0) {
                params.topMargin = 0;
                bannerDone = false;
                gameLayerDone = true;
            }
            gameLayer.setLayoutParams(params);
        }
    }

    /**
     * Saves the best score, then drops pending steps, including a delayed life-icon step, before
     * any view is released. Views are detached from their images before the bitmaps are recycled.
     * The unchecked calls on the view fields assume recycle runs once, after the constructor.
     */
    @Override
    public void recycle() {
        // The value saved is bestScore as last raised by updatePeak; the current round's progress
        // counts only if endGame or restart ran before this.
        ContentValues values = new ContentValues();
        values.put("score", bestScore);
        getContext().getContentResolver().insert(
                ScoreProvider.CONTENT_URI, values);

        if (handler != null) {
            // A queued step would otherwise run against the views and bitmaps released below.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        callback = null;
        if (gameLayer != null) {
            gameLayer.removeAllViews();
            gameLayer = null;
        }
        if (livesLayout != null) {
            livesLayout.removeAllViews();
            livesLayout = null;
        }
        startPanel.setBackgroundDrawable(null);
        bestTitle.setBackgroundDrawable(null);
        bestTens.setBackgroundDrawable(null);
        bestOnes.setBackgroundDrawable(null);
        scoreTitle.setBackgroundDrawable(null);
        scoreTens.setBackgroundDrawable(null);
        scoreOnes.setBackgroundDrawable(null);
        closeButton.setBackgroundDrawable(null);
        if (lifeIcons != null) {
            for (ImageView icon : lifeIcons) {
                icon.setBackgroundDrawable(null);
            }
        }
        startPanel = null;
        bestTitle = null;
        bestTens = null;
        bestOnes = null;
        scoreTitle = null;
        scoreTens = null;
        scoreOnes = null;
        closeButton = null;
        lifeIcons = null;
        setBackgroundDrawable(null);
        BitmapLoader.recycle(bgBitmap1);
        BitmapLoader.recycle(bgBitmap2);
        BitmapLoader.recycle(bgBitmap3);
        BitmapLoader.recycle(bgBitmap4);
        BitmapLoader.recycle(startBitmap);
        BitmapLoader.recycle(scoreBitmap);
        BitmapLoader.recycle(bestBitmap);
        BitmapLoader.recycle(lifeBitmap);
        BitmapLoader.recycle(closeBitmap);
        BitmapLoader.recycle(missBitmap);
        // Digit slots that were never loaded are passed as null.
        for (BitmapDrawable digit : bestDigits) {
            BitmapLoader.recycle(digit);
        }
        for (BitmapDrawable digit : scoreDigits) {
            BitmapLoader.recycle(digit);
        }
        bgBitmap1 = null;
        bgBitmap2 = null;
        bgBitmap3 = null;
        bgBitmap4 = null;
        startBitmap = null;
        scoreBitmap = null;
        bestBitmap = null;
        bestDigits = null;
        scoreDigits = null;
        lifeBitmap = null;
        missBitmap = null;
        closeBitmap = null;
        this.removeAllViews();
    }

    /**
     * Resets positions and scores, loads every image afresh, and starts the slide-in by setting
     * moving. The banner's alpha is set to 0 so step 1 can fade it in. Phase flags other than
     * moving, and bgState, are not reset here; endGame clears the flags.
     */
    @Override
    public void startGame() {
        if (startPanel != null) {
            startPanel.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startPanel
                    .getLayoutParams();
            params.topMargin = startTopMargin;
            startPanel.setLayoutParams(params);
        }
        if (gameLayer != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gameLayer
                    .getLayoutParams();
            params.topMargin = gameLayerTopMargin;
            gameLayer.setLayoutParams(params);
        }
        peakProgress = 0;
        progress = 0;
        tickCount = 0;
        Context context = getContext();
        bgBitmap1 = new BitmapDrawable(
                getResources(),
                BitmapLoader.loadBitmap(context,
                        R.drawable.gamebg_1, DisplayUtil.decodeOptions));
        bgBitmap2 = new BitmapDrawable(getResources(),
                BitmapLoader.loadBitmap(context, R.drawable.gamebg_2,
                        DisplayUtil.decodeOptions));
        bgBitmap3 = new BitmapDrawable(getResources(),
                BitmapLoader.loadBitmap(context, R.drawable.gamebg_3,
                        DisplayUtil.decodeOptions));
        bgBitmap4 = new BitmapDrawable(getResources(),
                BitmapLoader.loadBitmap(context, R.drawable.gamebg_4,
                        DisplayUtil.decodeOptions));
        startBitmap = new BitmapDrawable(getResources(),
                BitmapLoader.loadBitmap(context, R.drawable.start,
                        DisplayUtil.decodeOptions));
        scoreBitmap = new BitmapDrawable(getResources(),
                BitmapLoader.loadBitmap(context, R.drawable.score,
                        DisplayUtil.decodeOptions));
        bestBitmap = new BitmapDrawable(getResources(),
                BitmapLoader.loadBitmap(context, R.drawable.best,
                        DisplayUtil.decodeOptions));
        closeBitmap = new BitmapDrawable(getResources(),
                BitmapLoader.loadBitmap(context, R.drawable.close,
                        DisplayUtil.decodeOptions));
        closeButton.setBackgroundDrawable(closeBitmap);

        startPanel.setBackgroundDrawable(startBitmap);
        startPanel.getBackground().setAlpha(0);
        bestTitle.setBackgroundDrawable(bestBitmap);
        scoreTitle.setBackgroundDrawable(scoreBitmap);
        loadScoreDigit(context, 0);
        scoreTens.setBackgroundDrawable(scoreDigits[0]);
        scoreOnes.setBackgroundDrawable(scoreDigits[0]);
        showBest(bestScore);

        lifeBitmap = new BitmapDrawable(getResources(),
                BitmapLoader.loadBitmap(context, R.drawable.life,
                        DisplayUtil.decodeOptions));
        missBitmap = new BitmapDrawable(getResources(),
                BitmapLoader.loadBitmap(context, R.drawable.miss,
                        DisplayUtil.decodeOptions));
        for (int i = 0, count = lifeIcons.length; i < count; i++) {
            lifeIcons[i].setBackgroundDrawable(lifeBitmap);
        }
        setBackgroundDrawable(bgBitmap1);
        moving = true;
        started = true;
        lives = 4;
    }

    /**
     * Folds this round's progress into the best score. It also clears every phase flag, so tick
     * only runs the slide-out step (4).
     */
    @Override
    public void endGame(boolean closed, boolean gameOver) {
        updatePeak();
        resultShown = false;
        bannerDone = false;
        scoreFaded = false;
        gameLayerDone = false;
        scored = false;
        dropped = false;
        // The parameter of the same name shadows the field, so this. is needed; the field is set
        // to true whatever the argument is.
        this.gameOver = true;
    }

    /**
     * Example: progress 40, peak 30, best 35 gives peak 40 and best 40. Progress at or below the
     * peak changes nothing.
     */
    private void updatePeak() {
        if (progress > peakProgress) {
            peakProgress = progress;
            if (peakProgress > bestScore) {
                bestScore = peakProgress;
            }
        }
    }

    /**
     * A right pick adds 5, capped at 99 so the two digits stay in range: 95 + 5 = 100 becomes
     * 99. scored is only set here. nextRound, restart and endGame clear it.
     */
    @Override
    public void answer(boolean right) {
        if (right) {
            this.scored = right;
            progress += 5;
            if (progress >= 100) {
                progress = 99;
            }
            showScore(progress);
        } else {
            // A miss. The icon at the new lives index shows the miss image, and step 6 blanks it
            // 1000 ms later. The first miss takes lives from 4 to 3 and marks icon 3. From the
            // fifth miss on, lives is negative and no icon changes.
            dropped = true;
            lives--;
            if (lives >= 0) {
                lifeIcons[lives].setBackgroundDrawable(missBitmap);
                if (handler != null) {
                    handler.sendMessageDelayed(
                            Message.obtain(handler, 6, lives, 0), 1000);
                }
            }
        }
    }

    /**
     * Clears this round's picks and posts step 3 at once, so the background changes now instead of
     * on the next thirtieth count: state 1 shows the second background and moves to 2.
     */
    @Override
    public void nextRound() {
        scored = false;
        dropped = false;
        bgState = 1;
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Folds in the finished round before zeroing progress, so its score can still become the best.
     * It then redraws the best score and 00, refills all four life icons and restarts the
     * background cycle at once.
     */
    @Override
    public void restart() {
        updatePeak();
        showBest(bestScore);
        showScore(0);
        lives = 4;
        peakProgress = 0;
        progress = 0;
        for (int i = 0, count = lifeIcons.length; i < count; i++) {
            lifeIcons[i].setBackgroundDrawable(lifeBitmap);
        }
        scored = false;
        dropped = false;
        bgState = 1;
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onClick(View v) {
        // Ends the game through the constructor's callback. After recycle the callback is null and
        // clicks do nothing.
        if (v == closeButton) {
            if (callback != null) {
                callback.endGame(false, false);
            }
        }
    }
}
