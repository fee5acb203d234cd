package com.dalvomex.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 处理一些相同的后台工作，最主要的是请求的发起和回调函数执行队列
 */
public class WorkerHandlerThread extends HandlerThread {
  private Handler mainHandler;// 主线程Handler
  private Handler workerHandler;// 后台请求工作线程Handler

  public WorkerHandlerThread(String name) {
    super(name);
    mainHandler = new Handler(Looper.getMainLooper());
  }

  public Handler createWorkerHandler() {
    workerHandler = new Handler(getLooper());
    return workerHandler;
  }

  public void runOnMainThread(Runnable r) {
    if (mainHandler != null) {
      mainHandler.post(r);
    } else {
      r.run();
    }
  }

  public Handler getMainHandler() {
    return mainHandler;
  }

  public Handler getWorkerHandler() {
    return workerHandler;
  }
}
