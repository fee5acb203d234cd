/*
 * Writes one log line at the given priority and tag, with the throwable's stack trace on the next
 * line.
 */
package com.dalvomex;

import android.util.Log;

/**
 * Prints log messages to the Android log, with the stack trace when there is one.
 */
public class ConsoleLogNode {

    public void println(int priority, String tag, String msg, Throwable tr) {
        String text = msg;
        if (tr != null) {
            // With a throwable, a null message logs the trace alone; without one, a null message
            // prints as an empty string.
            text = (msg == null ? "" : msg + "\n") + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, text == null ? "" : text);
    }
}
