package com.dalvomex.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Base class for services that hold the application context.
 */
public abstract class ContextBoundService {
  
  protected Context context;

  /**
   * Only the application context is stored, so a passed Activity is not retained.
   * applicationContext must not be null.
   */
  public ContextBoundService(Context applicationContext) {
    context = applicationContext.getApplicationContext();
  }
  
  public void onStart() {
    // Do nothing.
  }
  
  public abstract int onStartCommand(Intent intent, int flags, int startId);
  
  public void onStop() {
    // Do nothing.
  }
}
