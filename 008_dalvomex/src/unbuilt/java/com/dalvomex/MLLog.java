/*
 * Static logging front: each level method checks isLoggable and, when it passes, forwards the
 * level, tag, message and optional throwable to the current LogNodeDecorator. setWrapper can
 * replace that decorator at any time. One-argument overloads use this class's own tag, and t shows
 * a short toast instead of logging.
 */
package com.dalvomex;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;

public final class MLLog {

    private static final String TAG = "ML[MLLog]";
    static boolean debugEnabled = false;
    /**
     * By default output goes to a console node wrapped in a decorator. setWrapper swaps the whole
     * chain.
     */
    private static LogNodeDecorator logNode = new LogNodeDecorator(new ConsoleLogNode());

    public static void setWrapper(LogNodeDecorator node) {
        logNode = node;
    }

    /**
     * The tag is ignored. Only the level is compared with DalvoMex.getLogLevel(), using Android's
     * Log constants. With the level set to Log.WARN, for example, w and e print while d, i and v
     * are dropped.
     */
    static boolean isLoggable(int level, String tag) {
        return level >= DalvoMex.getLogLevel();
    }

    /**
     * print the toast
     */
    public static void t(String msg) {
        Context ctx = DalvoMex.getApplicationContext();
        // Toast needs a thread with a Looper, so this is normally called from the main thread.
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * print the debug message.
     */
    public static void d(String msg) {
        if (isLoggable(Log.DEBUG, TAG)) {
            d(TAG, msg);
        }
    }

    /**
     * print the debug message.
     */
    public static void d(String tag, String msg) {
        if (isLoggable(Log.DEBUG, tag)) {
            logNode.println(Log.DEBUG, tag, msg, null);
        }
    }

    public static void d2(String tag, String msg, Object... format) {
        if (isLoggable(Log.DEBUG, tag)) {
            // The extra arguments are appended rather than formatted into msg. For example,
            // d2("T", "x", 1, "a") logs "x ~ [1, a]".
            msg = msg + " ~ " + Arrays.toString(format);
            logNode.println(Log.DEBUG, tag, msg, null);
        }
    }

    public static void e(String msg) {
        if (isLoggable(Log.ERROR, TAG)) {
            e(TAG, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(Log.ERROR, tag)) {
            logNode.println(Log.ERROR, tag, msg, null);
        }
    }

    /**
     * This overload has no check of its own. The three-argument e applies the level check.
     */
    public static void e(String msg, Throwable tr) {
        e(TAG, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.ERROR, tag)) {
            logNode.println(Log.ERROR, tag, msg, tr);
        }
    }

    public static void i(String msg) {
        if (isLoggable(Log.INFO, TAG)) {
            i(TAG, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLoggable(Log.INFO, tag)) {
            logNode.println(Log.INFO, tag, msg, null);
        }
    }

    public static void v(String msg) {
        if (isLoggable(Log.VERBOSE, TAG)) {
            v(TAG, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (isLoggable(Log.VERBOSE, tag)) {
            logNode.println(Log.VERBOSE, tag, msg, null);
        }
    }

    public static void w(String msg) {
        if (isLoggable(Log.WARN, TAG)) {
            w(TAG, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable(Log.WARN, tag)) {
            logNode.println(Log.WARN, tag, msg, null);
        }
    }
}
