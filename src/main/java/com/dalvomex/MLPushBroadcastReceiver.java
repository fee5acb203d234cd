package com.dalvomex;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dalvomex.internal.marketing.Campaign;
import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.utils.MLNotificationManager;
import com.dalvomex.utils.ManifestInfo;

import java.util.List;

/**
 * Handles received broadcasts related to push notifications.
 * <p/>
 * A received message is shown as a notification; opening it starts the URI from the
 * message or the activity returned by {@link #getActivity(Intent)}.
 */
public class MLPushBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ML[MLPushBroadcastReceiver]";
    private static final String LOCK_TAG = "com.dalvomex";

    /**
     * Intent Action when message arrived.
     */

    public static final String PUSH_INTENT_RECEIVE = "com.dalvomex.push.intent.RECEIVE";
    /**
     * Intent Action when notification was opened.
     */
    public static final String PUSH_INTENT_OPEN = "com.dalvomex.push.intent.OPEN";
    /**
     * Intent Action when heartbeat arrived.
     */
    public static final String PUSH_INTENT_HEARTBEAT = "com.dalvomex.push.intent.HEARTBEAT";

    /**
     * The application meta-data name for the notification icon.
     */
    private static final String NOTIFICATION_ICON = "com.dalvomex.push.notification_icon";

    /**
     * The acquire is timed, so the lock lapses after 20 s (20000 ms) even if tryToReleaseLock is
     * never reached.
     */
    private static final int WAKE_LOCK_TIMEOUT_MS = 20000; // 20s
    private static PowerManager.WakeLock wakeLock;

    /**
     * Without the WAKE_LOCK permission this does nothing, and the notification is still handled
     * without keeping the CPU awake.
     */
    public static synchronized void tryToAcquireLock(Context context) {

        if (context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
            // Reference counted: every acquire needs a matching release before the lock is
            // actually freed.
            wakeLock.setReferenceCounted(true);
        }
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
    }

    public static synchronized void tryToReleaseLock() {
        if (wakeLock == null) {
            return;
        }

        // The reference is dropped after one release, so the next acquire creates a new WakeLock.
        wakeLock.release();
        wakeLock = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MLLog.i(TAG, "Receive broadcast message: " + intent.toString());
        String action = intent.getAction();

        if (PUSH_INTENT_RECEIVE.equals(action)) {
            // The wake lock spans building and posting the notification plus its tracking.
            tryToAcquireLock(context);
            Notification notification = getNotification(context, intent);
            if (notification != null) {
                MLNotificationManager.getInstance().showNotification(context, notification);
                // The impression is tracked only when a notification was actually built and shown.
                trackWithAction(intent, MLMarketing.EVENT_TYPE_IMPRESSION);
            }
            tryToReleaseLock();
        } else if (PUSH_INTENT_OPEN.equals(action)) {
            // The open is tracked before any target is resolved, so it is counted even when
            // nothing gets started.
            trackWithAction(intent, MLMarketing.EVENT_TYPE_CLICK);
            Intent startIntent = getIntent(context, intent);
            startIntent(context, startIntent);
        }
    }

    /**
     * Start the activity with given intent
     */
    protected void startIntent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Only start it when some activity can handle the intent
        PackageManager pm = context.getApplicationContext().getPackageManager();
        // Starting an intent that no activity handles would throw ActivityNotFoundException. An
        // empty query result skips the start.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (!list.isEmpty()) {
            context.startActivity(intent);
        }
    }

    /**
     * Gets the notification that should be shown to the user for a given intent.
     *
     * @param context The current receiver context that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @param intent  The intent that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @return The notification to show to the user.
     */
    protected Notification getNotification(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("alert");
        int smallId = getSmallIconId(context);

        // A missing or empty title falls back to the app name. The alert text may be null.
        if (TextUtils.isEmpty(title)) {
            title = ManifestInfo.getAppName(context);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallId)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        PendingIntent contentIntent = getPendingIntent(context, intent);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        // getLargeIcon is called twice, so overrides should return the same bitmap both times.
        if (getLargeIcon(context) != null) {
            builder.setLargeIcon(getLargeIcon(context));
        }

        builder.setAutoCancel(true);
        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return builder.build();
    }

    /**
     * Gets the content intent of the notification that will be fired when the notification is opened.
     *
     * @param context The current receiver context that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @param intent  The intent that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @return The pending intent that will be triggered when the notification is opened.
     */
    private PendingIntent getPendingIntent(Context context, Intent intent) {
        // A tap comes back to this receiver as PUSH_INTENT_OPEN, limited to this package and
        // carrying all the original extras.
        Intent wrapIntent = new Intent(PUSH_INTENT_OPEN);
        wrapIntent.setPackage(context.getPackageName());
        wrapIntent.putExtras(intent.getExtras());
        // A request code from the clock, as the notification id is, gives each notification its
        // own PendingIntent, so a later message's extras do not replace those of earlier ones.
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), wrapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gets the intent to start when the notification has been opened.
     *
     * @param context The current receiver context that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @param intent  The intent that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @return The intent viewing the URI or starting the activity, or null if there is none.
     */
    private Intent getIntent(Context context, Intent intent) {
        Intent newIntent = null;
        Uri uri = getUri(intent);
        // A URI from the message takes precedence. getActivity is consulted only when there is
        // none.
        if (uri != null) {
            newIntent = new Intent(Intent.ACTION_VIEW, uri);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            Class<? extends Activity> cls = getActivity(intent);
            if (cls != null) {
                newIntent = new Intent(context, cls);
                // NEW_TASK is required here because the start comes from a receiver context, not
                // from an Activity.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        if (newIntent != null) {
            if (intent.getExtras() != null) {
                newIntent.putExtras(intent.getExtras());
            }
            return newIntent;
        }
        return null;
    }

    /**
     * Gets the Activity class associated with the push notification. Override to return
     * NotificationActivity.class, or some other activity class, in order to get a callback when your
     * activity is opened as a result of a push notification. Return null if you do not
     * have any activity you would like started when the push notification
     * is opened. It is only used when no uri is set.
     *
     * @param intent The intent that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @return An Activity class that will be called.
     */
    protected Class<? extends Activity> getActivity(Intent intent) {
        return null;
    }

    /**
     * Gets the URI associated with the push notification. Override to return a non-HTTP or content
     * URI if you would like to override the default behavior of opening the URI with a web browser
     * (or other external application).
     *
     * @param intent The intent that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @return The URI that should be opened when the push notification is opened.
     */
    protected Uri getUri(Intent intent) {
        String uriString = intent.getStringExtra("uri");
        if (TextUtils.isEmpty(uriString)) {
            return null;
        } else {
            return Uri.parse(uriString);
        }
    }

    /**
     * Gets the large icon to display alongside the notification.
     *
     * @param context The current receiver context that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @return The large icon to be attached to the notification
     */
    protected Bitmap getLargeIcon(Context context) {
        return null;
    }

    /**
     * Gets the small icon to be displayed in the status bar and things.
     *
     * @param context The current receiver context that was passed to {@link #onReceive(android.content.Context, android.content.Intent)}.
     * @return The resource ID of the small icon.
     */
    protected int getSmallIconId(Context context) {
        // Parse it from the xml
        int resourceId = parseNotificationIconIdInXml(context);

        // -1 means no icon entry was found in the application meta-data.
        if (resourceId != -1) {
            return resourceId;
        }

        // Fall back to the application icon
        return ManifestInfo.getApplicationIcon(context);
    }

    /**
     * Returns the icon to be displayed in the status bar, as specified by the notification icon
     * entry in the application meta-data
     *
     * @param context The current receiver.
     * @return the resource ID of the icon to display in the status bar, or -1.
     */
    private int parseNotificationIconIdInXml(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "Unable to get the package info.");
        }

        if (packageInfo != null
                && packageInfo.applicationInfo != null
                && packageInfo.applicationInfo.metaData != null) {
            // getInt returns -1 when the key is missing. The meta-data value must be an int
            // resource reference.
            return packageInfo.applicationInfo.metaData.getInt(NOTIFICATION_ICON, -1);
        }
        return -1;
    }

    private void trackWithAction(Intent intent, int action) {
        if (intent == null || intent.getExtras() == null) return;

        String campaignId = intent.getStringExtra("campaignId");
        String creativeId = intent.getStringExtra("creative");

        // Both campaignId and creative must be present, otherwise nothing is tracked.
        if (campaignId != null && creativeId != null) {
            MarketingMessage message = new MarketingMessage();
            Campaign campaign = new Campaign();
            campaign.setObjectId(campaignId);
            campaign.setType("1");
            campaign.setTargetCreativeId(creativeId);
            message.setFromCampaign(campaign);
            MLMarketing.trackEventWithAction(message, action);
        }
    }

}
