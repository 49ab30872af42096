/*
 * Shows a square image, 110 units of the 720-wide reference on each side, that spins when the
 * layout is touched, and treats touches as a two-step trigger. Touches are watched in
 * onInterceptTouchEvent, which returns false so children still get every event. Each ACTION_DOWN
 * anywhere in the layout toggles activated and starts the spin; the press that finds it armed
 * passes "themepreview" to StatsReporter.launch and writes 0 to theme_shared_key through
 * ThemeProvider's content URI. Game callbacks hide the view on startGame, answer and nextRound and
 * show it on endGame.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrotia.goscreenlock.theme.magician.getjar.R;
import com.evrotia.goscreenlock.theme.magician.getjar.StatsReporter;
import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.AnimationListener;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;

public class GuiView extends RelativeLayout implements AnimationListener, Animated {
    private Bitmap guiBitmap = null;
    private ImageView imageView = null;
    private boolean activated = false;

    private RotateAnimation spinAnimation = null;

    public GuiView(Context context, AttributeSet attrs) {
        super(context, attrs);

        guiBitmap = BitmapLoader.load(context, R.drawable.gui, DisplayUtil.decodeOptions);

        imageView = new ImageView(context);

        // Both sides use scaleWidth so the image stays square on any aspect ratio; 110 becomes 165
        // on a 1080 px wide screen.
        LayoutParams params = new LayoutParams(DisplayUtil.scaleWidth(110), DisplayUtil
                .scaleWidth(110));
        imageView.setLayoutParams(params);
        imageView.setImageBitmap(guiBitmap);
        addView(imageView);

        // One full turn about the image center every 500 ms, repeated indefinitely.
        spinAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(500);
        spinAnimation.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Second press of a pair: disarms, spins, and fires the preview launch and the stored
            // value reset.
            if (activated) {
                activated = false;
                imageView.startAnimation(spinAnimation);
                StatsReporter.launch(getContext(), "themepreview");

                final ContentValues values = new ContentValues();
                values.put("theme_shared_key", 0);
                final String uriStr = "content://com.evrotia.goscreenlock.theme.magician.getjar.ThemeProvider";
                getContext().getContentResolver().insert(Uri.parse(uriStr), values);
            } else {
                activated = true;
                imageView.startAnimation(spinAnimation);
            }
        }

        return false;
    }

    @Override
    public final void tick(int frame) {
    }

    @Override
    public final void recycle() {
        // Drops the image view's background and reference; its bitmap is then recycled and all
        // children removed, so no touch may arrive afterwards, as imageView is null.
        if (imageView != null) {
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }

        BitmapLoader.recycle(guiBitmap);
        guiBitmap = null;

        spinAnimation = null;

        removeAllViews();
    }

    @Override
    public final void startGame() {
        setVisibility(View.INVISIBLE);
    }

    @Override
    public final void endGame(boolean closed, boolean gameOver) {
        setVisibility(View.VISIBLE);
    }

    @Override
    public final void answer(boolean right) {
        setVisibility(View.INVISIBLE);
    }

    /**
     * restart does not reshow the view; it only comes back through endGame().
     */
    @Override
    public final void nextRound() {
        setVisibility(View.INVISIBLE);
    }

    @Override
    public final void restart() {
    }
}
