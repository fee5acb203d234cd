/*
 * Static logging front end. Each level method checks shouldShow and, when the message passes,
 * hands the level, tag, message and an optional throwable to the shared decorator. That decorator
 * defaults to one wrapping a ConsoleLogNode, and setWrapper replaces it for all later calls.
 * One-argument overloads use LOG_TAG and delegate to the two-argument form, so the level check
 * runs twice on that path.
 */
package com.dalvomex;

import android.util.Log;
import android.widget.Toast;

public final class MLLog
{
    static boolean DEBUG = false;
    private static final String LOG_TAG = "ML[MLLog]";
    private static LogNodeDecorator decorator = new LogNodeDecorator(new ConsoleLogNode());

    public static void setWrapper(LogNodeDecorator decorator)
    {
        MLLog.decorator = decorator;
    }

    /**
     * The tag is ignored; only the level is compared with DalvoMex.getLogLevel(). With Android's
     * VERBOSE 2, DEBUG 3, INFO 4, WARN 5 and ERROR 6, a configured level of 4 lets i, w and e
     * through but drops d and v.
     */
    static boolean shouldShow(int logLevel, String tag)
    {
        return logLevel >= DalvoMex.getLogLevel();
    }

    /**
     * Skips the level check entirely. Toast.show needs a thread with a Looper, usually the main
     * thread.
     */
    public static void t(String text)
    {
        Toast.makeText(DalvoMex.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void d(String message)
    {
        if (shouldShow(Log.DEBUG, LOG_TAG))
        {
            d(LOG_TAG, message);
        }
    }

    public static void d(String tag, String message)
    {
        if (shouldShow(Log.DEBUG, tag))
        {
            decorator.println(android.util.Log.DEBUG, tag, message, null);
        }
    }

    public static void e(String message)
    {
        if (shouldShow(Log.ERROR, LOG_TAG))
        {
            e(LOG_TAG, message);
        }
    }

    public static void e(String tag, String message)
    {
        if (shouldShow(android.util.Log.ERROR, tag))
        {
            decorator.println(android.util.Log.ERROR, tag, message, null);
        }
    }

    public static void e(String message, Throwable exception)
    {
        e(MLLog.LOG_TAG, message, exception);
    }

    /**
     * Only this overload forwards a throwable to the decorator; every other level method passes
     * null.
     */
    public static void e(String tag, String message, Throwable exception)
    {
        if (shouldShow(android.util.Log.ERROR, tag))
        {
            decorator.println(android.util.Log.ERROR, tag, message, exception);
        }
    }

    public static void i(String message)
    {
        if (shouldShow(Log.INFO, LOG_TAG))
        {
            i(LOG_TAG, message);
        }
    }

    public static void i(String tag, String message)
    {
        if (shouldShow(Log.INFO, tag))
        {
            decorator.println(android.util.Log.INFO, tag, message, null);
        }
    }

    public static void v(String message)
    {
        if (shouldShow(Log.VERBOSE, LOG_TAG))
        {
            v(LOG_TAG, message);
        }
    }

    public static void v(String tag, String message)
    {
        if (shouldShow(Log.VERBOSE, tag))
        {
            decorator.println(android.util.Log.VERBOSE, tag, message, null);
        }
    }

    public static void w(String message)
    {
        if (shouldShow(Log.WARN, LOG_TAG))
        {
            w(LOG_TAG, message);
        }
    }

    public static void w(String tag, String message)
    {
        if (shouldShow(Log.WARN, tag))
        {
            decorator.println(android.util.Log.WARN, tag, message, null);
        }
    }
}
