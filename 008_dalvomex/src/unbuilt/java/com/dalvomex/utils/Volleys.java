/*
 * Builds a Volley RequestQueue whose disk cache lives in a "volley" folder under the app cache
 * directory and whose responses are delivered through a supplied Handler, returning it already
 * started.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.os.Handler;

import com.dalvomex.external.volley.ExecutorDelivery;
import com.dalvomex.external.volley.RequestQueue;
import com.dalvomex.external.volley.toolbox.BasicNetwork;
import com.dalvomex.external.volley.toolbox.DiskBasedCache;
import com.dalvomex.external.volley.toolbox.HttpStack;
import com.dalvomex.external.volley.toolbox.HurlStack;
import com.dalvomex.external.volley.toolbox.Volley;

import java.io.File;

public class Volleys {
    public static RequestQueue newRequestQueue(Context context, Handler handler) {
        return newRequestQueue(context, null, -1, handler);
    }

    /**
     * A null stack defaults to HurlStack; a negative cacheSize such as -1 keeps DiskBasedCache's
     * default size; a null handler ignores stack and cacheSize entirely and uses
     * Volley.newRequestQueue(context); the custom path runs 4 network threads.
     */
    public static RequestQueue newRequestQueue(
            Context context, HttpStack stack, int cacheSize, Handler handler) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        if (null == stack) {
            stack = new HurlStack();
        }
        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue = null;
        if (null == handler) {
            queue = Volley.newRequestQueue(context);
        } else {
            if (cacheSize > -1) {
                queue = new RequestQueue(new DiskBasedCache(cacheDir, cacheSize), network, 4, new ExecutorDelivery(handler));
            } else {
                queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 4, new ExecutorDelivery(handler));
            }
        }

        // Both branches are started here, so the returned queue is ready to accept requests.
        queue.start();

        return queue;
    }
}
