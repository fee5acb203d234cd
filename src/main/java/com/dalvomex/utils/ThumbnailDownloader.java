/*
 * Loads media store thumbnails for image views on a background thread, keyed by id strings.
 * queueThumbnail records the latest id for a view and sends the view to this thread's handler. The
 * handler takes the bitmap from the LRU cache or loads it, then posts it to responseHandler. There
 * it is set only if the view still maps to that same id string. clearQueue drops pending messages
 * and every mapping.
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

public class ThumbnailDownloader extends HandlerThread
{
    private static final String TAG = ThumbnailDownloader.class.getName();
    private static final int MESSAGE_DOWNLOAD = 0;

    Context context;
    Handler handler;
    Handler responseHandler;
    /**
     * Synchronized because callers write it and the background thread reads it. A view keeps only
     * its most recent id.
     */
    Map<ImageView, String> requestMap = Collections.synchronizedMap(new HashMap<ImageView, String>());
    LruCache<String, Bitmap> lruCache;

    public ThumbnailDownloader(Handler responseHandler, Context context){
        super(TAG);
        this.responseHandler = responseHandler;
        this.context = context;
        lruCache = new LruBitmapCache(context);
    }

    @Override
    protected void onLooperPrepared() {
        getHandler();
    }

    @SuppressLint("HandlerLeak")
    private synchronized Handler getHandler() {
        // Created once the thread's looper is ready, or on first use, which waits for that looper.
        if (handler == null) {
            handler = new Handler(getLooper()){
                public void handleMessage(Message msg){
                    if(msg.what == MESSAGE_DOWNLOAD){
                        ImageView imageView = (ImageView)msg.obj;
                        handleRequest(imageView);
                    }
                }
            };
        }
        return handler;
    }

    private void handleRequest(final ImageView imageView){
        // Reads the view's current id, not the one from queue time. A view queued twice before
        // processing loads the newest id for both messages.
        final String id = requestMap.get(imageView);
        if(id == null)
            return;
        if(context == null)
            return ;
        try{
            Bitmap bitmap = lruCache.get(id);
            if(bitmap == null || bitmap.isRecycled()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                options.outHeight = dm.heightPixels / 2;
                options.outWidth = dm.widthPixels / 2;
                // A non-numeric id throws NumberFormatException, which is caught and logged below,
                // so the view gets no image.
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Integer.parseInt(id), MediaStore.Images.Thumbnails.MINI_KIND, options);
                // A null result is not cached, so a later request for the id tries again.
                if(bitmap != null)
                    lruCache.put(id, bitmap);
            }
            final Bitmap result = bitmap;
            responseHandler.post(new Runnable(){
                @Override
                public void run() {
                	// This compares String identity. A queue call made after this load began
                	// stores a new String, so this result is dropped and the later message sets
                	// the view. A null bitmap that passes is still set, leaving the view empty.
                	if(requestMap.get(imageView) != id)
                		return ;
                	requestMap.remove(imageView);
                    imageView.setImageBitmap(result);
                }
            });
        }catch (Exception e){
        	MLLog.e("error occurs when reading image", e);
        }
    }

	/**
	 * The first call waits for the looper if the thread has not prepared it yet.
	 */
	public void queueThumbnail(ImageView imageView, String id){
		// Overwrites any earlier id for this view, so pending work for the old id is ignored when
		// delivered.
		requestMap.put(imageView, id);
		getHandler().obtainMessage(MESSAGE_DOWNLOAD, imageView).sendToTarget();
	}

	public void clearQueue() {
        // Posts already sent to responseHandler still run, but they find no mapping and return
        // without touching the view.
        getHandler().removeMessages(MESSAGE_DOWNLOAD);
        requestMap.clear();
	}

}
