/*
 * One static method that shows a short toast, switching to the main thread when it needs to.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts; a call from another thread is posted to the main thread.
 */
public class ToastUtils {

    public static void showToast(final Context context, final String text) {
        // Comparing loopers tells whether the caller is on the main thread; a thread with no
        // looper gets null and takes the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
