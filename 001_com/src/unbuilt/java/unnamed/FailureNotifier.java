/*
 * Runnable that calls WeiboProvider.dropAuthOf on the callback task's provider, then forwards the
 * stored exception unchanged to the callback's listener.
 */
package unnamed;

import com.dalvomex.WeiboProvider;
import com.dalvomex.WeiboProvider$3;

class FailureNotifier implements Runnable {
  final Exception e;
  final WeiboProvider$3 callback;
  
  FailureNotifier(WeiboProvider$3 callback, Exception error) {
    this.callback = callback;
    this.e = error;
  }
  
  @Override
  public void run() {
    WeiboProvider.dropAuthOf(this.callback.task.provider);
    this.callback.listener.onError(this.e);
  }
}
