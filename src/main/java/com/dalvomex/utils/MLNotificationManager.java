/*
 * Builds and posts status-bar notifications from one instance that getInstance creates on first
 * use. The two createNotification overloads differ only in what a tap opens: an explicit activity
 * class, or an ACTION_VIEW intent on a URI. Both check the icon id against a cache of drawable
 * lookups and fall back to the manifest's application icon. The showNotification overloads build a
 * notification that way and then post it under a clock-derived id. The icon cache and the
 * request-code counter live on the single instance, so every caller shares them.
 */
package com.dalvomex.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.SparseIntArray;

import com.dalvomex.MLLog;

/**
 * Singleton for displaying notifications.
 */
public class MLNotificationManager {
    private static final String TAG = "ML[MLNotificationManager]";
    /**
     * Maps an icon resource id to 1 if it resolved to a drawable and 0 if it did not; an id not
     * yet seen is read back as -1.
     */
    private SparseIntArray iconIds = new SparseIntArray();
    /**
     * Starts at 0 and goes up by one for each notification that gets a content intent.
     */
    private int nextRequestCode;
    private static MLNotificationManager sInstance;

    private MLNotificationManager() {}

    /**
     * The same instance is handed out after the first call, so its icon cache and counter are
     * shared by every caller.
     */
    public static MLNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new MLNotificationManager();
        }
        return sInstance;
    }

    /**
     * Display a push notification in the Android status bar.
     */
    public void showNotification(Context ctx, Notification notif) {
        Validator.assertNotNull(ctx, "Context");
        Validator.assertNotNull(notif, "Notification");

        NotificationManager notificationMgr = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The cast keeps only the low 32 bits of the millisecond clock, so ids are not sequential
        // and can be negative.
        int notificationId = (int) System.currentTimeMillis();
        notificationMgr.notify(notificationId, notif);
    }

    /**
     * Display a push notification in the Android status bar.
     */
    public void showNotification(Context ctx, Class<? extends Activity> targetActivity, String title, String contentText, int iconId, Bundle extras) {
        Notification n = createNotification(ctx, targetActivity, title, contentText, iconId, extras);
        showNotification(ctx, n);
    }

    /**
     * Display a push notification in the Android status bar.
     */
    public void showNotification(Context ctx, Uri uriTarget, String title, String contentText, int iconId, Bundle extras) {
        Notification n = createNotification(ctx, uriTarget, title, contentText, iconId, extras);
        showNotification(ctx, n);
    }

    /**
     * Create a properly configured Android Notification object.
     */
    public Notification createNotification(Context ctx, Class<? extends Activity> targetActivity, String title, String contentText, int iconId, Bundle extras) {
        // Validity comes from isValidIconId, which hits Resources only once per id; a bad id is
        // swapped for the manifest's application icon.
        if (!isValidIconId(ctx, iconId)) {
            MLLog.e(TAG, "Icon id: " + iconId + " is not a valid drawable. Trying to fall back to default app icon.");
            iconId = ManifestInfo.getApplicationIcon(ctx.getApplicationContext());
        }

        // An id of 0 means the fallback failed too; this is only logged, and the builder still
        // gets icon 0.
        if (iconId == 0) {
            MLLog.e(TAG, "Could not find a valid icon id for "
                            + "this app. This is required to create a Notification object to show in "
                            + "the status bar. Make sure that the <application> in in your Manifest.xml has a valid "
                            + "android:icon attribute."
            );
        }

        // NotificationCompat.Builder keeps this compatible with old Android versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        // With no target activity no content intent is set, and extras are not used at all.
        if (targetActivity != null) {
            Intent intent = new Intent();
            // An explicit intent, so only the given activity class can receive it.
            intent.setClass(ctx, targetActivity);
            if (extras != null) {
                intent.putExtras(extras);
            }

            // A distinct request code per notification gives each one its own PendingIntent, so
            // every notification keeps its own extras.
            PendingIntent pIntent = PendingIntent.getActivity(ctx, nextRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pIntent);
        }

        builder.setAutoCancel(true);

        // Also set the auto-cancel flag directly on the notification
        builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

        return builder.build();
    }

    /**
     * Create a properly configured Android Notification object.
     */
    public Notification createNotification(Context ctx, Uri uriTarget, String title, String contentText, int iconId, Bundle extras) {
        if (!isValidIconId(ctx, iconId)) {
            MLLog.e(TAG, "Icon id: " + iconId + " is not a valid drawable. "
                    + "Trying to fall back to default app icon.");
            iconId = ManifestInfo.getApplicationIcon(ctx.getApplicationContext());
        }

        if (iconId == 0) {
            MLLog.e(TAG, "Could not find a valid icon id for "
                            + "this app. This is required to create a Notification object to show in "
                            + "the status bar. Make sure that the <application> in in your Manifest.xml has a valid "
                            + "android:icon attribute."
            );
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        // An implicit ACTION_VIEW intent, so the system picks whichever app handles the URI.
        if (uriTarget != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uriTarget);
            if (extras != null) {
                intent.putExtras(extras);
            }

            // As in the activity overload, a distinct request code per notification gives each one
            // its own PendingIntent, so every notification keeps its own extras.
            PendingIntent pIntent = PendingIntent.getActivity(ctx, nextRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pIntent);
        }

        builder.setAutoCancel(true);

        // Also set the auto-cancel flag directly on the notification
        builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

        return builder.build();
    }

    /**
     * Example: the first call for id 42 finds no cache entry (-1), tries Resources.getDrawable,
     * and stores 1 or 0; later calls for 42 answer from the cache without touching Resources.
     */
    private boolean isValidIconId(Context ctx, int id) {
        int isValidId = iconIds.get(id, -1);
        if (isValidId == -1) {
            boolean isValid;

            Resources res = ctx.getResources();
            Drawable icon = null;
            try {
                // this will throw NotFoundException if invalid :(
                icon = res.getDrawable(id);
            } catch(Resources.NotFoundException ignored) {}
            // getDrawable either returns a drawable or throws, so null here means the lookup
            // threw.
            isValid = (icon != null);
            iconIds.put(id, (isValid ? 1 : 0));

            return isValid;
        } else {
            return (isValidId == 1);
        }
    }
}
