/*
 * Loads image thumbnails by id on a background thread and hands them to image views through the
 * callback handler. queueThumbnail stores the latest id for a view in requests and posts a message
 * carrying the view. The looper's requestHandler then runs loadThumbnail, which uses the LRU cache
 * or reads from the media store and caches the result. requestHandler stays null until
 * onLooperPrepared runs, so the thread must be started before queueThumbnail or clearQueue is
 * called.
 */
package com.dalvomex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dalvomex.MLLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailDownloader extends HandlerThread {
  private static final String TAG = ThumbnailDownloader.class.getName();
  Handler callbackHandler;
  Handler requestHandler;
  /**
   * Holds the latest id per view and is read from three threads, hence the synchronized map;
   * queueing a view again overwrites its earlier id.
   */
  public Map<ImageView, String> requests = Collections.synchronizedMap(new HashMap<ImageView, String>());
  Context context;
  LruCache<String, Bitmap> cache;

  public ThumbnailDownloader(Handler callbackHandler, Context context) {
    super(TAG);
    this.callbackHandler = callbackHandler;
    this.context = context;
    this.cache = new LruBitmapCache(context);
  }

  @SuppressLint("HandlerLeak")
  @Override
  protected void onLooperPrepared() {
    // The no-arg Handler binds to the current thread's looper, which inside onLooperPrepared is
    // this worker's looper.
    requestHandler = new Handler() {
      public void handleMessage(Message msg) {
        if (msg.what == 0) {
          ImageView imageView = (ImageView) msg.obj;
          loadThumbnailFor(ThumbnailDownloader.this, imageView);
        }
      }
    };
  }

  private void loadThumbnail(final ImageView imageView) {
    final String id = requests.get(imageView);
    if (id == null || context == null) {
      return;
    }
    try {
      Bitmap thumbnail = cache.get(id);
      // A recycled cached bitmap can't be drawn, so it is treated as a cache miss and read again.
      if (thumbnail == null || thumbnail.isRecycled()) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        opts.outHeight = dm.heightPixels / 2;
        opts.outWidth = dm.widthPixels / 2;
        // A non-numeric id throws here and the catch below logs it, leaving the view and its entry
        // in requests unchanged.
        thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Integer.parseInt(id), 1, opts);
        if (thumbnail != null)
          cache.put(id, thumbnail);
      }
      final Bitmap thumbnail_final = thumbnail;
      callbackHandler.post(new Runnable() {
        public void run() {
          String thumbnailId = requests.get(imageView);
          // Drops the result if the view was queued again or cleared meanwhile, since the map no
          // longer holds this same id string instance.
          if (thumbnailId != id)
            return;
          requests.remove(imageView);
          imageView.setImageBitmap(thumbnail_final);
        }
      });
    } catch (Exception e) {
      MLLog.e("error occurs when reading image", e);
    }
  }

  public void queueThumbnail(ImageView imageView, String id) {
    requests.put(imageView, id);
    requestHandler.obtainMessage(0, imageView).sendToTarget();
  }

  public void clearQueue() {
    requestHandler.removeMessages(0);
    requests.clear();
  }


  public static void loadThumbnailFor(ThumbnailDownloader thumbnailDownloader, ImageView imageView) {
    thumbnailDownloader.loadThumbnail(imageView);
  }
}
