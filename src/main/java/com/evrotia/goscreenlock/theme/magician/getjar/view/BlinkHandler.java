/*
 * Runs the game-over board's blink: each message swaps GestureView's container background between
 * the two board frames, flipping blinkState between 2 and 1, then reposts tickTask one second
 * later, even when nothing was swapped.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.os.Handler;
import android.os.Message;

final class BlinkHandler
  extends Handler
{
  final GestureView owner;
  
  BlinkHandler(GestureView gestureView)
  {
    this.owner = gestureView;
  }
  
  // Alternates the board background each tick and schedules the next tick
  @Override
  public final void handleMessage(Message message)
  {
    switch (this.owner.blinkState)
    {
    case 1: 
      // A null container, as after recycle, leaves blinkState unchanged.
      if (this.owner.container != null)
      {
        this.owner.container.setBackgroundDrawable(this.owner.quitBoard2Drawable);
        this.owner.blinkState = 2;
      }
      break;
    case 2: 
      if (this.owner.container != null)
      {
        this.owner.container.setBackgroundDrawable(this.owner.quitBoard1Drawable);
        this.owner.blinkState = 1;
      }
      break;
    }
    postDelayed(this.owner.tickTask, 1000L);
  }
}
