/*
 * Runnable that calls WeiboProvider.resetAuthOf on the callback task's provider, then signals
 * onSuccess to the callback's listener.
 */
package unnamed;

import com.dalvomex.WeiboProvider;
import com.dalvomex.WeiboProvider$3;

class SuccessNotifier implements Runnable {
  final WeiboProvider$3 callback;
  
  SuccessNotifier(WeiboProvider$3 callback) {
    this.callback = callback;
  }
  
  @Override
  public void run() {
    WeiboProvider.resetAuthOf(this.callback.task.provider);
    this.callback.listener.onSuccess();
  }
}
