/*
 * Shows a board over the game view with either a quit prompt (cancel, quit) or a game-over panel
 * (again, share, quit), chosen by endGame(false, gameOver). endGame snapshots the listener view,
 * loads that mode's bitmaps and, for game over, starts a one-second blink in which TickRunnable
 * and BlinkHandler reach blinkState, container, tickTask and the board drawables through
 * package-private fields. onTouch shows pressed images; on release it hides the board and recycles
 * its bitmaps, and quit, again and share then call the listener. Share also saves the snapshot as
 * a JPEG and broadcasts an unlock request carrying a ShareActivity intent. recycle is a one-way
 * teardown.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrotia.goscreenlock.theme.magician.getjar.R;
import com.evrotia.goscreenlock.theme.magician.getjar.ShareActivity;
import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.util.TypefaceTextView;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.AnimationListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public final class GestureView
  extends RelativeLayout
  implements View.OnTouchListener, AnimationListener, Animated
{
  /**
   * Each button has a normal drawable and a click drawable; onTouch shows the click one while
   * pressed and restores the normal one on release.
   */
  private BitmapDrawable againClickDrawable = null;
  private BitmapDrawable againDrawable = null;
  private TypefaceTextView titleText = null;
  private BitmapDrawable cancelClickDrawable = null;
  private BitmapDrawable cancelDrawable = null;
  private BitmapDrawable quitClickDrawable = null;
  private BitmapDrawable quitDrawable = null;
  private BitmapDrawable shareClickDrawable = null;
  private BitmapDrawable shareDrawable = null;
  /**
   * Filled from the listener view's drawing cache on each endGame(false, ...); hideAndRelease
   * leaves it alone so share can still save it, and only recycle recycles it.
   */
  private Bitmap screenshot = null;
  private ImageView againButton = null;
  private ImageView cancelButton = null;
  private ImageView quitButton = null;
  private ImageView shareButton = null;
  /**
   * Package-private so BlinkHandler can swap them into container; quitBoard2Drawable is shown
   * first, and the two alternate once a second in game over.
   */
  BitmapDrawable quitBoard1Drawable = null;
  BitmapDrawable quitBoard2Drawable = null;
  /**
   * Must also be a View, because endGame casts it to one to take the screenshot; recycle sets it
   * to null.
   */
  private AnimationListener callback = null;
  /**
   * TickRunnable, endGame and hideAndRelease test it for null, the state recycle leaves behind,
   * before posting or removing.
   */
  Handler handler = null;
  Runnable tickTask = null;
  /**
   * 2 means quitBoard2Drawable is the container background and 1 means quitBoard1Drawable; with
   * the initial 0, BlinkHandler swaps nothing but still reposts.
   */
  int blinkState = 0;
  /**
   * Parent of the title and all buttons, so their top margins count from the board's top edge;
   * recycle nulls it, and BlinkHandler checks for that.
   */
  RelativeLayout container = null;
  
  public GestureView(Context context, AnimationListener listener)
  {
    super(context);
    // The overlay stays hidden until endGame(false, ...) loads its drawables.
    setVisibility(View.GONE);
    this.container = new RelativeLayout(context);
    RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
      DisplayUtil.scaleWidth(351), DisplayUtil.scaleHeight(413));
    // The board sits centred at a 351x413 design size scaled to the screen.
    containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.container.setLayoutParams(containerParams);
    addView(this.container);
    this.titleText = new TypefaceTextView(context);
    // CENTER_HORIZONTAL centres each child across the board.
    RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    titleParams.topMargin = DisplayUtil.scaleHeight(60);
    this.titleText.setLayoutParams(titleParams);
    // The title size is in dip, so it follows screen density rather than DisplayUtil scaling.
    this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0F);
    this.titleText.setTextColor(0xff2e3130);
    this.titleText.setText("QUIT?");
    this.container.addView(this.titleText);
    this.cancelButton = new ImageView(context);
    RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
      DisplayUtil.scaleWidth(186), DisplayUtil.scaleHeight(71));
    cancelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    cancelParams.topMargin = DisplayUtil.scaleHeight(180);
    this.cancelButton.setLayoutParams(cancelParams);
    this.cancelButton.setOnTouchListener(this);
    // Cancel, again and share start hidden. endGame decides which of them are visible for the
    // current mode.
    this.cancelButton.setVisibility(View.GONE);
    this.container.addView(this.cancelButton);
    this.quitButton = new ImageView(context);
    RelativeLayout.LayoutParams quitParams = new RelativeLayout.LayoutParams(
      DisplayUtil.scaleWidth(186), DisplayUtil.scaleHeight(71));
    quitParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // No top margin is set here. endGame sets it to 290 or 270 depending on the mode.
    this.quitButton.setLayoutParams(quitParams);
    this.quitButton.setOnTouchListener(this);
    this.container.addView(this.quitButton);
    this.againButton = new ImageView(context);
    RelativeLayout.LayoutParams againParams = new RelativeLayout.LayoutParams(
      DisplayUtil.scaleWidth(186), DisplayUtil.scaleHeight(71));
    againParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // In game over, again sits at 160, share at 225 and quit at 290; the prompt shows cancel at
    // 180 and quit at 270, all in design units from the board's top.
    againParams.topMargin = DisplayUtil.scaleHeight(160);
    this.againButton.setLayoutParams(againParams);
    this.againButton.setOnTouchListener(this);
    this.againButton.setVisibility(View.GONE);
    this.container.addView(this.againButton);
    this.shareButton = new ImageView(context);
    RelativeLayout.LayoutParams shareParams = new RelativeLayout.LayoutParams(
      DisplayUtil.scaleWidth(186), DisplayUtil.scaleHeight(71));
    shareParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    shareParams.topMargin = DisplayUtil.scaleHeight(225);
    this.shareButton.setLayoutParams(shareParams);
    this.shareButton.setOnTouchListener(this);
    this.shareButton.setVisibility(View.GONE);
    this.container.addView(this.shareButton);
    // BlinkHandler uses Handler's no-argument constructor, so it binds to this thread's Looper;
    // construct the view on the UI thread so the background swaps run there.
    this.handler = new BlinkHandler(this);
    this.tickTask = new TickRunnable(this);
    this.callback = listener;
  }
  
  /**
   * Backgrounds are cleared before their bitmaps are recycled, so no view draws a recycled bitmap.
   * The fields keep their references and the screenshot is left alone, so a share in progress can
   * still save it. The next endGame reloads every drawable.
   */
  private void recycleDrawables()
  {
    this.cancelButton.setBackgroundDrawable(null);
    this.quitButton.setBackgroundDrawable(null);
    this.againButton.setBackgroundDrawable(null);
    this.shareButton.setBackgroundDrawable(null);
    this.container.setBackgroundDrawable(null);
    // All ten fields are passed whichever mode was shown.
    BitmapLoader.recycle(this.againDrawable);
    BitmapLoader.recycle(this.againClickDrawable);
    BitmapLoader.recycle(this.shareDrawable);
    BitmapLoader.recycle(this.shareClickDrawable);
    BitmapLoader.recycle(this.cancelDrawable);
    BitmapLoader.recycle(this.cancelClickDrawable);
    BitmapLoader.recycle(this.quitDrawable);
    BitmapLoader.recycle(this.quitClickDrawable);
    BitmapLoader.recycle(this.quitBoard1Drawable);
    BitmapLoader.recycle(this.quitBoard2Drawable);
  }
  
  /**
   * Only endGame and recycle have bodies among the listener callbacks; restart, tick, startGame,
   * nextRound and answer do nothing here.
   */
  @Override
  public final void restart() {}
  
  @Override
  public final void tick(int frame) {}
  
  @Override
  public final void startGame() {}
  
  @Override
  public final void nextRound() {}
  
  @Override
  public final void answer(boolean right) {}
  
  /**
   * This is the final teardown. Afterwards the view fields are null, so endGame, onTouch and
   * setScoreText must not be called again.
   */
  @Override
  public final void recycle()
  {
    if (this.handler != null)
    {
      // Passing null removes every pending tickTask post and any queued blink message in one call,
      // so no tick runs after teardown.
      this.handler.removeCallbacksAndMessages(null);
      this.handler = null;
    }
    this.callback = null;
    this.tickTask = null;
    this.titleText.setBackgroundDrawable(null);
    this.cancelButton.setBackgroundDrawable(null);
    this.quitButton.setBackgroundDrawable(null);
    this.againButton.setBackgroundDrawable(null);
    this.shareButton.setBackgroundDrawable(null);
    if (this.container != null)
    {
      this.container.setBackgroundDrawable(null);
      this.container.removeAllViews();
    }
    // With the views null, a later BlinkHandler message skips drawing because container is null,
    // and TickRunnable stops because handler is null.
    this.titleText = null;
    this.cancelButton = null;
    this.quitButton = null;
    this.againButton = null;
    this.shareButton = null;
    this.container = null;
    BitmapLoader.recycle(this.againDrawable);
    BitmapLoader.recycle(this.againClickDrawable);
    BitmapLoader.recycle(this.shareDrawable);
    BitmapLoader.recycle(this.shareClickDrawable);
    BitmapLoader.recycle(this.cancelDrawable);
    BitmapLoader.recycle(this.cancelClickDrawable);
    BitmapLoader.recycle(this.quitDrawable);
    BitmapLoader.recycle(this.quitClickDrawable);
    BitmapLoader.recycle(this.quitBoard1Drawable);
    BitmapLoader.recycle(this.quitBoard2Drawable);
    this.againDrawable = null;
    this.againClickDrawable = null;
    this.shareDrawable = null;
    this.shareClickDrawable = null;
    this.cancelDrawable = null;
    this.cancelClickDrawable = null;
    this.quitDrawable = null;
    this.quitClickDrawable = null;
    this.quitBoard1Drawable = null;
    this.quitBoard2Drawable = null;
    // The screenshot is recycled only here, not by hideAndRelease.
    BitmapLoader.recycle(this.screenshot);
  }
  
  /**
   * When closed is true, this hides the overlay and recycles its drawables. Otherwise gameOver
   * selects the game-over layout (again, share, a lower quit button, a blinking board) instead of
   * the quit prompt (cancel and quit). Both layouts load the quit images and both board frames.
   */
  @Override
  public final void endGame(boolean closed, boolean gameOver)
  {
    // With closed true, gameOver is ignored.
    if (closed)
    {
      hideAndRelease();
    }
    else
    {
      // Capture the listener's view so it can be shared later
      View gameView = (View)this.callback;
      gameView.buildDrawingCache();
      this.screenshot = gameView.getDrawingCache();
      Context context = getContext();
      if (gameOver)
      {
        this.againDrawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.again, DisplayUtil.decodeOptions));
        this.againClickDrawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.again_click, DisplayUtil.decodeOptions));
        this.shareDrawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.share, DisplayUtil.decodeOptions));
        this.shareClickDrawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.share_click, DisplayUtil.decodeOptions));
        // Each mode sets visibility on all three optional buttons, so buttons from the previous
        // mode never show.
        this.cancelButton.setVisibility(View.INVISIBLE);
        this.againButton.setVisibility(View.VISIBLE);
        this.shareButton.setVisibility(View.VISIBLE);
        this.againButton.setBackgroundDrawable(this.againDrawable);
        this.shareButton.setBackgroundDrawable(this.shareDrawable);
        RelativeLayout.LayoutParams quitParams = (RelativeLayout.LayoutParams)this.quitButton.getLayoutParams();
        quitParams.topMargin = DisplayUtil.scaleHeight(290);
        this.quitButton.setLayoutParams(quitParams);
        // The first tick fires a second after the board appears; TickRunnable sends a message and
        // BlinkHandler reposts tickTask, a loop that runs until hideAndRelease or recycle removes
        // it.
        if (this.handler != null) {
          this.handler.postDelayed(this.tickTask, 1000L);
        }
      }
      else
      {
        this.cancelDrawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.cancel, DisplayUtil.decodeOptions));
        this.cancelClickDrawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.cancel_click, DisplayUtil.decodeOptions));
        this.againButton.setVisibility(View.INVISIBLE);
        this.shareButton.setVisibility(View.INVISIBLE);
        this.cancelButton.setVisibility(View.VISIBLE);
        this.cancelButton.setBackgroundDrawable(this.cancelDrawable);
        RelativeLayout.LayoutParams quitParams = (RelativeLayout.LayoutParams)this.quitButton.getLayoutParams();
        quitParams.topMargin = DisplayUtil.scaleHeight(270);
        this.quitButton.setLayoutParams(quitParams);
        // This restores the prompt, which setScoreText may have replaced with a number.
        this.titleText.setText("QUIT?");
      }
      this.quitDrawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.quit, DisplayUtil.decodeOptions));
      this.quitClickDrawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.quit_click, DisplayUtil.decodeOptions));
      this.quitBoard1Drawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.quit_board_1, DisplayUtil.decodeOptions));
      this.quitBoard2Drawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(context, R.drawable.quit_board_2, DisplayUtil.decodeOptions));
      this.quitButton.setBackgroundDrawable(this.quitDrawable);
      // Board 2 is drawn first with blinkState 2 to match, so the first blink tick switches to
      // board 1; in the prompt nothing posts a tick, so board 2 stays.
      this.container.setBackgroundDrawable(this.quitBoard2Drawable);
      this.blinkState = 2;
      setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    // Returning true consumes every touch that reaches the overlay itself, so taps outside the
    // buttons do nothing and do not pass through while it is visible.
    return true;
  }
  
  /**
   * This overwrites the title with the number and is only valid before recycle.
   */
  public final void setScoreText(int value)
  {
    this.titleText.setText(String.valueOf(value));
  }
  
  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    // A press shows the click image only; every action waits for the release.
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      if (view == this.cancelButton) {
        this.cancelButton.setBackgroundDrawable(this.cancelClickDrawable);
      } else if (view == this.quitButton) {
        this.quitButton.setBackgroundDrawable(this.quitClickDrawable);
      } else if (view == this.againButton) {
        this.againButton.setBackgroundDrawable(this.againClickDrawable);
      } else if (view == this.shareButton) {
        this.shareButton.setBackgroundDrawable(this.shareClickDrawable);
      }
    }
    else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
      if (view == this.cancelButton)
      {
        this.cancelButton.setBackgroundDrawable(this.cancelDrawable);
        // Cancel just closes the board; the listener gets no call.
        hideAndRelease();
      }
      else if (view == this.quitButton)
      {
        this.quitButton.setBackgroundDrawable(this.quitDrawable);
        hideAndRelease();
        // The listener hears closed=true only after this board is hidden and its bitmaps released.
        this.callback.endGame(true, false);
      }
      else if (view == this.againButton)
      {
        this.againButton.setBackgroundDrawable(this.againDrawable);
        hideAndRelease();
        // The board shows again only when endGame(false, ...) runs again.
        this.callback.restart();
      }
      else if (view == this.shareButton)
      {
        // Unlike quit, the listener is called first and gets gameOver=true as well.
        this.callback.endGame(true, true);
        this.shareButton.setBackgroundDrawable(this.shareDrawable);
        hideAndRelease();
        Intent shareIntent = new Intent(getContext(), ShareActivity.class);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // hideAndRelease leaves the screenshot intact, so it can still be written here; when
        // saving fails the intent simply lacks filePath.
        if (this.screenshot != null)
        {
          File file = saveScreenshot();
          if (file != null) {
            shareIntent.putExtra("filePath", file.getPath());
          }
        }
        // Ask the lock screen to unlock and then start the share activity
        Context context = getContext();
        // ShareActivity is not started here: its intent travels in a Bundle under shareIntent,
        // alongside this theme's package name and type 3.
        Intent unlockIntent = new Intent("com.evrotia.goscreenlock.unlock");
        unlockIntent.putExtra("theme", context.getPackageName());
        unlockIntent.putExtra("type", 3);
        Bundle bundle = new Bundle();
        bundle.putParcelable("shareIntent", shareIntent);
        unlockIntent.putExtra("shareIntent", bundle);
        unlockIntent.putExtra("action", (String)null);
        unlockIntent.putExtra("pkgname", (String)null);
        unlockIntent.putExtra("classname", (String)null);
        context.sendBroadcast(unlockIntent);
      }
    }
    return true;
  }
  
  /**
   * Returns the written file, or null when external storage isn't mounted for writing or any step
   * throws; the fixed name means each share overwrites the previous image.
   */
  private File saveScreenshot()
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      try
      {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // The whole image is compressed in memory at the maximum JPEG quality of 100 before the
        // file is opened.
        this.screenshot.compress(Bitmap.CompressFormat.JPEG, 100, byteOut);
        File file = new File(Environment.getExternalStorageDirectory(), "magician.jpg");
        // try-with-resources closes fileOut even when a write throws, and that exception then
        // reaches the outer catch, which leads to returning null.
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
          ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
          byte[] buffer = new byte[1024];
          int count = -1;
          // Copies 1024 bytes at a time until read returns -1 at the end of the array.
          while ((count = byteIn.read(buffer)) != -1) {
            fileOut.write(buffer, 0, count);
          }
          fileOut.flush();
          byteIn.close();
        }
        return file;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return null;
  }
  
  /**
   * This stops the blink but keeps the handler, so a later endGame(false, true) can start it again.
   */
  private void hideAndRelease()
  {
    if (this.handler != null) {
      this.handler.removeCallbacks(this.tickTask);
    }
    // Hiding comes before the bitmaps are recycled, so the board is off screen when its
    // backgrounds are cleared.
    setVisibility(View.GONE);
    recycleDrawables();
  }
}
