/*
 * Runnable that reports an error JSON response to the callback's listener after calling
 * WeiboProvider.revokeAuthOf on the task's provider.
 */
package unnamed;

import com.dalvomex.WeiboProvider;
import com.dalvomex.WeiboProvider$3;
import com.dalvomex.exception.MLOAuthException;

import org.json.JSONObject;

class ErrorResponseNotifier implements Runnable {
  final JSONObject response;
  final WeiboProvider$3 callback;
  
  ErrorResponseNotifier(WeiboProvider$3 callback, JSONObject response) {
    this.callback = callback;
    this.response = response;
  }
  
  @Override
  public void run() {
    WeiboProvider.revokeAuthOf(this.callback.task.provider);
    // An "error" key yields an MLOAuthException from error_code (optInt gives 0 if it is missing)
    // and the error text; otherwise a bare Exception is reported.
    if(this.response.has("error")) {
      this.callback.listener.onError(new MLOAuthException(this.response.optInt("error_code"), this.response.optString("error")));
    }
    else {
      this.callback.listener.onError(new Exception());
    }
  }
}
