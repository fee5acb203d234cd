/*
 * Turns push broadcasts into notifications and handles taps on them. A RECEIVE broadcast holds a
 * partial wake lock while getNotification builds a notification from the intent's "title" and
 * "alert" extras; the notification is then shown and tracking action 2 is recorded. The
 * notification's content intent is an OPEN broadcast back to this package carrying the same
 * extras. An OPEN broadcast records action 0, then builds a view intent from the "uri" extra (or
 * else an activity from getActivity) and starts it only if some activity resolves it. The
 * protected hooks getActivity, getUri, getLargeIcon and getSmallIconId let a subclass change the
 * target and the icons.
 */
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

/** broadcast receiver for push messages and opened push notifications */
public class MLPushBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG                = "ML[MLPushBroadcastReceiver]";
    private final static String LOCK_TAG           = "com.dalvomex";
    public final static String PUSH_INTENT_RECEIVE = "com.dalvomex.push.intent.RECEIVE";
    public final static String PUSH_INTENT_OPEN = "com.dalvomex.push.intent.OPEN";

    private static final String NOTIFICATION_ICON            = "com.dalvomex.push.notification_icon";
    /**
     * Acquisition times out after 20 seconds, so the lock cannot stay held if the release in
     * onReceive is never reached.
     */
    private static final int    WAKE_LOCK_TIMEOUT_MS         = 20000;
    /**
     * Shared by all receiver instances and guarded by the synchronized static methods; it is
     * rebuilt on the next acquire after each release.
     */
    private static PowerManager.WakeLock wakeLock;
    public synchronized static void tryToAcquireLock(Context context) {
        // Without the WAKE_LOCK permission no lock is created or acquired, and tryToReleaseLock
        // then finds null and does nothing.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_DENIED) {
            return;
        }
        if(wakeLock == null){
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
            wakeLock.setReferenceCounted(true);
        }
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
    }
    public synchronized static void tryToReleaseLock() {
        if(wakeLock == null)
            return;
        wakeLock.release();
        wakeLock = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MLLog.i(TAG, "Receive broadcast message: " + intent.toString());
        String action = intent.getAction();
        if (PUSH_INTENT_RECEIVE.equals(action)) {
            tryToAcquireLock(context);
            Notification notification = getNotification(context, intent);
            if (notification != null) {
                MLNotificationManager.getInstance().showNotification(context, notification);
                // Tracking is recorded only when a notification was built and shown.
                trackWithAction(intent, 2);
            }
            tryToReleaseLock();
        } else if (PUSH_INTENT_OPEN.equals(action)) {
            trackWithAction(intent, 0);
            // The extras of the tapped notification's OPEN intent decide the target; a null result
            // means nothing is started.
            Intent mIntent = getIntent(context, intent);
            startIntent(context, mIntent);
        }
    }

    /** start the intent (if exist) when the notification is opened, if an activity can handle it. */
    protected void startIntent(Context context, Intent intent) {
        if (intent == null)
            return;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        // Starting only when at least one activity resolves avoids the ActivityNotFoundException
        // that startActivity throws for an intent nothing handles.
        if (!resolveInfos.isEmpty()) {
            context.startActivity(intent);
        }
    }

    /** build the notification based on the Intent owned by the BroadcastReceiver */
    protected Notification getNotification(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String alert = intent.getStringExtra("alert");
        int smallIconId = getSmallIconId(context);
        // A missing or empty "title" extra falls back to the app name, while the alert text serves
        // both as the collapsed text and as the expanded big-text body.
        if (TextUtils.isEmpty(title)) {
            title = ManifestInfo.getAppName(context);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(smallIconId)
            .setContentTitle(title)
            .setContentText(alert)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
        PendingIntent pendingIntent = getPendingIntent(context, intent);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        // getLargeIcon returns null unless a subclass overrides it, and when it does, it is called
        // twice here.
        if (getLargeIcon(context) != null){
            builder.setLargeIcon(getLargeIcon(context));
        }
        builder.setAutoCancel(true);
        builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
        
        return builder.build();
    }

    private PendingIntent getPendingIntent(Context context, Intent intent) {
        // Tapping the notification sends this OPEN broadcast, limited to this package, back into
        // onReceive with the original push extras.
        Intent pushIntent = new Intent(PUSH_INTENT_OPEN);
        pushIntent.setPackage(context.getPackageName());
        pushIntent.putExtras(intent.getExtras());
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private Intent getIntent(Context context, Intent intent) {
        Uri uri = getUri(intent);
        Intent intentTarget = null;
        // get intent according to the uri at the highest priority
        if (uri != null) {
            intentTarget = new Intent(Intent.ACTION_VIEW, uri);
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intentTarget.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (getActivity(intent) != null) {
            // The default getActivity returns null, so without a "uri" extra or an override
            // nothing opens.
            intentTarget = new Intent(context, getActivity(intent));
            intentTarget.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intentTarget != null) {
            if (intent.getExtras() !=null) {
                // All push extras, including "uri", are passed on to the started activity.
                intentTarget.putExtras(intent.getExtras());
            }
            return intentTarget;
        } else {
            return null;
        }
    }

    /**  get the Activity to be started if uri can not be found */
    protected Class<? extends Activity> getActivity(Intent intent) {
        return null;
    }

    /**  the Activity to be started will be ignored if uri is not null */
    protected Uri getUri(Intent intent) {
        String uri = intent.getStringExtra("uri");
        // Example: a "uri" extra of "" or no extra at all gives null, so getIntent falls back to
        // getActivity.
        return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
    }

    protected Bitmap getLargeIcon(Context context) {
        return null;
    }

    protected int getSmallIconId(Context context) {
        // A result of -1 means no usable meta-data entry, and the application icon is used
        // instead.
        int smallIconId = parseNotificationIconIdInXml(context);
        if (smallIconId != -1) {
            return smallIconId;
        }
        return ManifestInfo.getApplicationIcon(context);
    }

    private int parseNotificationIconIdInXml(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            int flags = PackageManager.GET_META_DATA
                    | PackageManager.GET_CONFIGURATIONS;
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "Unable to get the package info.");
        }
        if (packageInfo == null ||
                packageInfo.applicationInfo == null ||
                packageInfo.applicationInfo.metaData == null) {
            return -1;
        }

        // Reads an int resource id from the application's meta-data under the notification icon
        // key; a missing key yields -1.
        return packageInfo.applicationInfo.metaData.getInt(NOTIFICATION_ICON, -1);
    }

    private void trackWithAction(Intent intent, int action) {
        if (intent == null || intent.getExtras() == null)
            return;
        String campaignId = intent.getStringExtra("campaignId");
        String creativeId = intent.getStringExtra("creative");
        // Only pushes carrying both "campaignId" and "creative" extras are tracked, each recorded
        // as a campaign of type "1".
        if (campaignId != null && creativeId != null) {
            MarketingMessage marketingMessage = new MarketingMessage();
            Campaign campaign = new Campaign();
            campaign.setObjectId(campaignId);
            campaign.setType("1");
            campaign.setTargetCreativeId(creativeId);
            marketingMessage.setFromCampaign(campaign);
            MLMarketing.trackEventWithAction(marketingMessage, action);
        }

    }
}
