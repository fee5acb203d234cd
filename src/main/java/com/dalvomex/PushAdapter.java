/*
 * Base for a Context-bound push component: onStartCommand is required, and onCreate and onDestroy
 * default to doing nothing.
 */
package com.dalvomex;

import android.content.Context;
import android.content.Intent;

public abstract class PushAdapter {

  protected Context context;

  public PushAdapter(Context context) {
    this.context = context;
  }

  public void onCreate() {
  }

  public abstract int onStartCommand(Intent intent, int flags, int startId);

  public void onDestroy() {
  }
}
