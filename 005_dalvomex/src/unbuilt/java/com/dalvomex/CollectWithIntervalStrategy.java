package com.dalvomex;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dispatches once, interval milliseconds after each collect call.
 */
public class CollectWithIntervalStrategy extends AnalyticsCollectionStrategy {

  /**
   * 10 * 1000 = 10000 ms, that is 10 seconds.
   */
  private long interval = 10 * 1000;

  /**
   * Set the delay before collected data is dispatched, as a number of milliseconds.
   *
   * @param seconds Delay in milliseconds.
   */
  public void setInterval(long seconds) {
    interval = seconds;
  }

  @Override
  public boolean collect() {
    final Timer timer = new Timer();
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        DalvoMex.eventDispatcher.dispatch();
        timer.cancel();
      }
    };
    // Each call creates its own Timer, so repeated calls schedule separate dispatches rather than
    // being merged. The run cancels its Timer so the thread ends.
    timer.schedule(task, interval);
    return true;
  }
}
