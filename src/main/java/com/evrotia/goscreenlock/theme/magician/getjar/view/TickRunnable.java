package com.evrotia.goscreenlock.theme.magician.getjar.view;

final class TickRunnable
  implements Runnable
{
  final GestureView owner;
  
  TickRunnable(GestureView gestureView)
  {
    this.owner = gestureView;
  }
  
  @Override
  public final void run()
  {
    // Once recycle nulls the handler, the ticks stop here.
    if (this.owner.handler != null) {
      this.owner.handler.sendEmptyMessage(0);
    }
  }
}
