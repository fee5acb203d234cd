package com.dalvomex.utils;

import android.content.Context;
import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.concurrent.Executor;

public class Volleys {
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;
    private static final String DEFAULT_CACHE_DIR = "volley";

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context <span style="color:red; font-weight:bold;">MUST</span>
     *                Application Context
     * @param handler if you wanna run callback on a specific thread.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, Handler handler) {
        // -1 selects the default disk cache size, and a null stack becomes a HurlStack.
        return newRequestQueue(context, null, -1, handler);
    }

    /**
     * A started queue whose results are handed over through the given executor instead of a
     * Handler, for callers that wait on a future and need no Looper for the hand-over.
     */
    public static RequestQueue newRequestQueue(Context context, Executor delivery) {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()),
                DEFAULT_NETWORK_THREAD_POOL_SIZE, new ExecutorDelivery(delivery));
        queue.start();
        return queue;
    }

    public static RequestQueue newRequestQueue(Context context, HttpStack httpStack, int diskCacheInBytes, Handler handler) {
        // The cache lives in the "volley" folder under the context's cache dir.
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        if (httpStack == null) {
            httpStack = new HurlStack();
        }

        // Volley 1.2.1 wraps a plain HttpStack in an adapter built on org.apache.http (no longer on
        // Android's default class path since API 28); a BaseHttpStack (HurlStack is one) is used as it is.
        Network network = httpStack instanceof BaseHttpStack
                ? new BasicNetwork((BaseHttpStack) httpStack) : new BasicNetwork(httpStack);

        RequestQueue queue;
        // Without a handler the queue comes from Volley.newRequestQueue. In that case httpStack
        // and diskCacheInBytes take effect only when a handler is given.
        if (handler == null) {
            queue = Volley.newRequestQueue(context);
        } else {
            // Any value of -1 or less keeps DiskBasedCache's default size; 0 or more sets the
            // limit in bytes.
            if (diskCacheInBytes <= -1) {
                queue = new RequestQueue(new DiskBasedCache(cacheDir), network, DEFAULT_NETWORK_THREAD_POOL_SIZE, new ExecutorDelivery(handler));
            } else {
                queue = new RequestQueue(new DiskBasedCache(cacheDir, diskCacheInBytes), network, DEFAULT_NETWORK_THREAD_POOL_SIZE, new ExecutorDelivery(handler));
            }
        }
        // The queue is already running on return, so callers own stopping it.
        queue.start();

        return queue;
    }
}
