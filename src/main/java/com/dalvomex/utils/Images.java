/*
 * Loads bitmaps into image views on a background thread from three sources: media store thumbnails
 * by id, files on disk, and urls through Volley's ImageLoader. Callers chain a load call, then
 * optional size and listener calls, then into(). Each load call replaces currentImageRequest, so a
 * chain must end before the next one starts. into() records which url each view last asked for,
 * then sends thumbnail and file requests to this thread and posts url requests to responseHandler.
 * Results reach a view on the main thread only if it still maps to the same url, and each finished
 * request returns to a bounded pool.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class Images extends HandlerThread
{
    private static final String TAG = Images.class.getName();

    /**
     * Request type codes. For LOAD_THUMBNAIL the request's url holds the decimal media store id,
     * and for LOAD_DISK it holds a file path.
     */
    public static final int LOAD_THUMBNAIL = 100; // from media store thumbnail
    public static final int LOAD_URL = 101;
    public static final int LOAD_DISK = 102;

    private static final int MESSAGE_DOWNLOAD = 0;

    private Context context;
    private Handler handler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bound to the looper of the thread that constructs this object, and url requests are
     * processed on that thread. Constructing on a thread without a looper throws.
     */
    private Handler responseHandler = new Handler();
    private ImageLoader imageLoader;
    /**
     * One cache serves all three sources, keyed by url, path or id string.
     */
    private LruCache<String, Bitmap> lruCache;

    /**
     * The request the fluent calls are building. sizeOf, dimenOf and setImageLoadListener
     * dereference it, so each needs a load call first.
     */
    private ImageRequest currentImageRequest;
    private ImageRequestPool pool;
    private ImageRequestCache requestCache;

    @Override
    protected void onLooperPrepared() {
        // Builds the handler on this thread as soon as its looper exists, so into() rarely has to
        // wait.
        getHandler();
    }

    private synchronized Handler getHandler() {
        // Created once the thread's looper is ready, or on first use, which waits for that looper.
        if (handler == null) {
            handler = new Handler(getLooper()) {
                public void handleMessage(Message msg) {
                    if (msg.what == MESSAGE_DOWNLOAD) {
                        ImageRequest imageRequest = (ImageRequest) msg.obj;
                        handleRequest(imageRequest);
                    }
                }
            };
        }
        return handler;
    }

    /**
     * Mutable and reused through the pool. id is filled only for thumbnail requests, by parsing
     * url.
     */
    private class ImageRequest {
        public int type;
        public String url;
        public ImageLoadListener imageLoadListener;
        public ImageView imageView;
        public int width;
        public int height;

        public int id;

        public ImageRequest(int type, String url) {
            this.type = type;
            this.url = url;
        }
    }

    /**
     * Maps each view to the url most recently requested for it. A newer into() for the same view
     * overwrites the entry, so callbacks for the older url fail contains and are dropped. The map
     * is synchronized because this thread, the main thread and Volley callbacks all touch it.
     */
    private class ImageRequestCache {
        private Map<ImageView, String> mRequestMap = Collections
                .synchronizedMap(new HashMap<ImageView, String>());

        public void put(ImageRequest imageRequest) {
            mRequestMap.put(imageRequest.imageView, imageRequest.url);
        }

        public String get(ImageRequest imageRequest) {
            return mRequestMap.get(imageRequest.imageView);
        }

        public boolean contains(ImageRequest imageRequest, String requestUrl) {
            return mRequestMap.containsKey(imageRequest.imageView)
                    && get(imageRequest).equals(requestUrl);
        }

        public void remove(ImageRequest imageRequest) {
            mRequestMap.remove(imageRequest.imageView);
        }

        public void dispose() {
            mRequestMap.clear();
        }
    }


    /**
     * Holds up to 64 recycled requests for reuse.
     */
    private class ImageRequestPool {
        private Queue<ImageRequest> queue;

        public ImageRequestPool() {
            this.queue = new LinkedBlockingQueue<ImageRequest>(64);
        }

        /**
         * A reused request keeps its old imageView, listener, width and height until the chain
         * overwrites them. Example: loadThumbnail(42) yields type LOAD_THUMBNAIL, url "42" and id
         * 42. A non-numeric url for a thumbnail throws NumberFormatException here.
         */
        public ImageRequest obtain(int type, String url) {
            if (queue.isEmpty()) {
                ImageRequest request = new ImageRequest(type, url);
                if (type == LOAD_THUMBNAIL) {
                    request.id = Integer.parseInt(url);
                }
                return request;
            } else {
                if (type == LOAD_THUMBNAIL) {
                    ImageRequest request = queue.poll();
                    request.type = type;
                    request.id = Integer.parseInt(url);
                    request.url = url;
                    return request;
                } else {
                    ImageRequest request = queue.poll();
                    request.type = type;
                    request.url = url;
                    return request;
                }

            }

        }

        public void recycle(ImageRequest imageRequest) {
            // Clearing url and type makes any later callback still holding this object fail the
            // contains check. When 64 requests are already queued, add throws
            // IllegalStateException.
            imageRequest.url = null;
            imageRequest.type = -1;
            queue.add(imageRequest);
        }
    }


    private Images(Context context) {
        super(TAG);
        this.context = context;
        lruCache = new LruBitmapCache(context);
        // Volley's loader reads and fills the same LRU cache, so url bitmaps share one memory
        // budget with thumbnails and files.
        imageLoader = new ImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return lruCache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    lruCache.put(url, bitmap);
                }
            });
        pool = new ImageRequestPool();
        requestCache = new ImageRequestCache();
    }

    public static Images from(Context context) {
        Images images = new Images(context);
        // The looper is prepared asynchronously after start. getHandler waits for it if a request
        // comes first.
        images.start();
        return images;
    }

    public void dispose() {
        // Drops pending thumbnail and file messages and forgets every view mapping, so results
        // already in flight are discarded at their contains checks. The thread itself keeps
        // running.
        getHandler().removeMessages(MESSAGE_DOWNLOAD);
        requestCache.dispose();
    }

    public Images loadThumbnail(int id) {
        currentImageRequest = pool.obtain(LOAD_THUMBNAIL, id + "");
        return this;
    }

    public Images loadUrl(String url) {
        currentImageRequest = pool.obtain(LOAD_URL, url);
        return this;
    }

    public Images loadFile(String path) {
        currentImageRequest = pool.obtain(LOAD_DISK, path);
        return this;
    }

    public Images sizeOf(int width, int height) {
        currentImageRequest.width = width;
        currentImageRequest.height = height;
        return this;
    }

    public Images dimenOf(int widthId, int heightId) {
        currentImageRequest.width = context.getResources().getDimensionPixelSize(widthId);
        currentImageRequest.height = context.getResources().getDimensionPixelSize(heightId);
        return this;
    }


    public void into(ImageView imageView) {
        // With no prior load call or an empty url, nothing is loaded and no listener is called.
        if (currentImageRequest == null ||TextUtils.isEmpty(currentImageRequest.url)) {
            return ;
        }
        currentImageRequest.imageView = imageView;
        // Registered before dispatch so the later contains checks pass for this view and url.
        requestCache.put(currentImageRequest);

        // Url requests bypass this thread, since Volley does its own network work and calls back
        // on the main thread.
        if (currentImageRequest.type == LOAD_URL) {
            try {
                decodeUrl(currentImageRequest);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // getHandler may block until this thread's looper is ready.
            getHandler().obtainMessage(MESSAGE_DOWNLOAD, currentImageRequest).sendToTarget();
        }
    }

    public Images setImageLoadListener(ImageLoadListener imageLoadListener) {
        currentImageRequest.imageLoadListener = imageLoadListener;
        return this;
    }

    public interface ImageLoadListener{
        void onSuccess(Bitmap bitmap);
        void onError();
    }


    /**
     * Returns the MINI_KIND media store thumbnail for the parsed id. The options are passed as
     * built, and a null result becomes an error callback in handleRequest.
     */
    private Bitmap decodeThumbnail(final ImageRequest imageRequest) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (imageRequest.width > 0 && imageRequest.height > 0) {
        }
        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageRequest.id, MediaStore.Images.Thumbnails.MINI_KIND, options);
    }

    /**
     * 缩放图片
     *
     * @param path
     * @param dstWidth
     * @param dstHeight
     */
    private Bitmap scaleThumbnail(String path, int dstWidth, int dstHeight) throws Exception {

        // The sample size is the smaller of the two integer ratios, but at least 1. Example: a
        // 4000x3000 file scaled to 500x500 gives scaleX 8 and scaleY 6, so inSampleSize is 6.
        // dstWidth and dstHeight must be positive, or the divisions throw ArithmeticException.
        BitmapFactory.Options options = new BitmapFactory.Options();

        // read origin bitmap bounds only
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills only outWidth and outHeight and decodes no
        // pixels.
        BitmapFactory.decodeFile(path, options);

        int scaleY = options.outHeight / dstHeight;
        int scaleX = options.outWidth / dstWidth;
        int select = scaleX < scaleY ? scaleX : scaleY;
        select = select < 1 ? 1 : select;
        options.inSampleSize = select;
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        // scale bitmap to dst width and height
        bmp = ThumbnailUtils.extractThumbnail(bmp, dstWidth, dstHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bmp;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks, then decodes the bytes through BitmapUtils.
     * A missing file throws FileNotFoundException, which handleRequest turns into an error
     * callback.
     */
    private Bitmap decodePath(final ImageRequest imageRequest) throws Exception {
        File file = new File(imageRequest.url);
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int size = -1;
        try {
            while((size = in.read(buffer)) > 0)
            {
                baos.write(buffer,0,size);
            }
        } finally {
            in.close();
        }
        byte[] data = baos.toByteArray();
        if(data != null)
            return BitmapUtils.decodeByArray(context, data);
        return null;
    }

    private void decodeUrl(final ImageRequest imageRequest) throws Exception {

        // Defers processUrl to responseHandler's thread instead of running it inside the caller.
        responseHandler.post(new Runnable() {
                @Override
                public void run() {
                    processUrl(imageRequest);
                }
            });
    }

    /**
     * 封装url处理
     */
    private void processUrl(final ImageRequest imageRequest) {
        // Volley's ImageLoader.get must run on the main thread, so responseHandler has to be bound
        // to it for url loads to work.
        imageLoader.get(imageRequest.url,
            new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response,
                                       boolean isImmediate) {
                    // A null bitmap arrives first as an interim response; it is skipped and the
                    // final response or error follows.
                    if (response.getBitmap() == null && isImmediate) {
                        return;
                    }
                    // Ignores responses for views that have since been given another url.
                    if (!requestCache.contains(imageRequest,
                            imageRequest.url))
                        return;
                    // A final non-null bitmap is set on the view and passed to the listener. A
                    // null final bitmap counts as an error.
                    if (response.getBitmap() != null) {
                        requestCache.remove(imageRequest);
                        imageRequest.imageView.setImageBitmap(response
                            .getBitmap());
                        if (imageRequest.imageLoadListener != null) {
                            imageRequest.imageLoadListener.onSuccess(response
                                .getBitmap());
                        }

                    } else {
                        requestCache.remove(imageRequest);
                        if (imageRequest.imageLoadListener != null) {
                            imageRequest.imageLoadListener.onError();
                        }
                    }
                    // Recycles the request after the final response, so a later callback sees a
                    // cleared url.
                    pool.recycle(imageRequest);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Mirrors the success path: stale requests are ignored, and otherwise the
                    // mapping is removed, the listener gets onError and the request is recycled.
                    if (!requestCache.contains(imageRequest,
                            imageRequest.url))
                        return;
                    requestCache.remove(imageRequest);
                    if (imageRequest.imageLoadListener != null) {
                        imageRequest.imageLoadListener.onError();
                    }
                    pool.recycle(imageRequest);
                }
            });
    }

    /**
     * Runs on this thread for each queued message. It decodes off the main thread and posts the
     * result back to the main thread.
     */
    private void handleRequest(final ImageRequest imageRequest) {
        if (context == null) {
            return;
        }

        try {
            Bitmap bitmap = null;

            // read from cache
            Bitmap cachedBitmap = lruCache.get(imageRequest.url);
            // A cache hit skips decoding and the staleness check here. The main-thread post below
            // still checks before touching the view.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                bitmap = cachedBitmap;
            } else {
                // If the view has since been rebound to another url, this returns before decoding.
                if (!requestCache.contains(imageRequest, imageRequest.url))
                    return;

                // generate bmp in terms of different image types
                switch (imageRequest.type) {
                    case LOAD_THUMBNAIL:{
                        bitmap = decodeThumbnail(imageRequest);
                        lruCache.put(imageRequest.url, bitmap);
                        break;
                    }

                    case LOAD_URL:{
                        // Url requests normally go straight from into() to decodeUrl. If one
                        // arrives here, bitmap stays null and the url path reports its own result.
                        decodeUrl(imageRequest);
                        break;
                    }

                    case LOAD_DISK:{
                        bitmap = decodePath(imageRequest);
                        lruCache.put(imageRequest.url, bitmap);
                        break;
                    }

                }
            }

            if (bitmap == null) {
                // A null thumbnail or file decode becomes an error callback. The url type is left
                // out because Volley reports its own outcome.
                if (imageRequest.type != LOAD_URL) {
                    postError(imageRequest);
                }
                return;
            }


            final Bitmap result = bitmap;
            // The view is updated on the main thread, and only if it still maps to this request's
            // url.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!requestCache.contains(imageRequest,
                            imageRequest.url))
                        return;
                    requestCache.remove(imageRequest);
                    imageRequest.imageView.setImageBitmap(result);
                    if (imageRequest.imageLoadListener != null) {
                        imageRequest.imageLoadListener.onSuccess(result);
                    }
                    pool.recycle(imageRequest);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Any exception, such as a missing file or a bad id, becomes an error callback on the
            // main thread.
            postError(imageRequest);
        }
    }

    /**
     * Posts onError to the main thread with the same staleness check, mapping removal and
     * recycling as the success path.
     */
    private void postError(final ImageRequest imageRequest) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!requestCache.contains(imageRequest,
                        imageRequest.url))
                    return;
                requestCache.remove(imageRequest);
                if (imageRequest.imageLoadListener != null) {
                    imageRequest.imageLoadListener.onError();
                }
                pool.recycle(imageRequest);
            }
        });
    }

}
