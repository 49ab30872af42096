/*
 * Loops until its thread is interrupted: every 30 ms it advances RootView.frame, which goes from
 * 1000 back to 0, passes it to each non-null Animated in views and calls postInvalidate.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;

final class UpdateTask
  implements Runnable
{
  final RootView view;
  
  UpdateTask(RootView rootView)
  {
    this.view = rootView;
  }
  
  @Override
  public final void run()
  {
    while (!Thread.currentThread().isInterrupted()) {
      try
      {
        this.view.frame += 1;
        if (this.view.frame > 1000) {
          this.view.frame = 0;
        }
        if (this.view.views != null) {
          for (Animated animated : this.view.views) {
            if (animated != null) {
              animated.tick(this.view.frame);
            }
          }
        }
        this.view.postInvalidate();
        Thread.sleep(30L);
      }
      catch (InterruptedException e)
      {
        // Re-setting the flag that the exception cleared makes the while check end the loop.
        Thread.currentThread().interrupt();
        e.printStackTrace();
      }
    }
  }
}
