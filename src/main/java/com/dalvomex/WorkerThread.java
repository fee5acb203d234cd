/*
 * Runs one background looper thread and keeps a handler bound to the main looper. start() starts
 * the thread only once, however often it is called. prepare() must run after start() to build the
 * background handler. post() moves callbacks to the main thread, and the getters expose both
 * handlers.
 */
package com.dalvomex;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 处理一些相同的后台工作，最主要的是请求的发起和回调函数执行队列
 */
class WorkerThread extends HandlerThread {
  private Handler mainHandler;// 主线程Handler
  private Handler backgroundHandler;// 后台请求工作线程Handler

  WorkerThread(String name) {
    super(name);
    mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * DalvoMex.initialize calls start() on every initialize; the thread is started once.
   */
  @Override
  public synchronized void start() {
    if (getState() == State.NEW) {
      super.start();
    }
  }

  /**
   * Creates the handler on this thread's looper; call it after start().
   */
  Handler prepare() {
    // getLooper() waits until the started thread has made its looper.
    backgroundHandler = new Handler(getLooper());
    return backgroundHandler;
  }

  /**
   * Posts to the main thread.
   */
  void post(Runnable r) {
    if (mainHandler != null) {
      mainHandler.post(r);
    } else {
      r.run();
    }
  }

  Handler getMainHandler() {
    return mainHandler;
  }

  Handler getBackgroundHandler() {
    return backgroundHandler;
  }
}
