package com.dalvomex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static entry point for analytics. Tracking methods return early when analytics is disabled in
 * the options. The charge methods do not check this.
 */
public final class MLAnalytics {
    private static final String TAG = "ML[MLAnalytics]";
    private static final EventDTO sEventHeader = new EventDTO();
    /**
     * Volatile so that a session created on one thread is visible to others. It is created lazily
     * by internalOnResume and getCurrentSessionId.
     */
    private static volatile AnalyticsSession sSession;
    private static boolean autoTrackEnabled = false;

    private MLAnalytics() {
        // do nothing
    }

    private static boolean isDisable() {
        return !DalvoMex.sOptions.analyticsEnable;
    }

    /**
     * Begin tracking time spent for this activity. This method should be called in every activity's
     * Activity.onResume()
     *
     * @param activity Calling activity
     */
    public static void onResume(Activity activity) {
        if (isDisable()) {
            return;
        }

        // Manual tracking is allowed only under strategy 3. Under any other strategy the lifecycle
        // callbacks from autoAnalytics already call internalOnResume, so both would run for each
        // activity.
        if (DalvoMex.sOptions.autoTrackStrategy != 3) {
            throw new IllegalStateException("Please close auto track first if your want to track by yourself!");
        }

        internalOnResume(activity);
    }

    /**
     * Shared by the manual and automatic paths. The first resume creates the session.
     */
    private static void internalOnResume(Activity activity) {
        if (isDisable()) {
            return;
        }

        Validator.assertNotNull(activity, "Activity");

        if (sSession == null) {
            sSession = new AnalyticsSession();
        }

        sSession.onResume(activity, false);
    }

    /**
     * End tracking time spent for this activity. This method should be called in every activity's
     * Activity.onPause()
     */
    public static void onPause(Activity activity) {
        if (isDisable()) {
            return;
        }

        if (DalvoMex.sOptions.autoTrackStrategy != 3) {
            throw new IllegalStateException("Please close auto track first if your want to track by yourself!");
        }

        internalOnPause(activity);
    }

    private static void internalOnPause(Activity activity) {
        if (isDisable()) {
            return;
        }

        Validator.assertNotNull(activity, "Activity");

        // Without an earlier resume there is no session to pause.
        if (sSession != null) {
            sSession.onPause(activity);
        }

        // Every pause asks analyticsService to run, in addition to the runs triggered when records
        // are stored.
        DalvoMex.analyticsService.execute();
    }

    /**
     * Begin tracking time spent for a custom page. Call should be followed by onPageEnd.
     *
     * @param pageName Your custom page name
     */
    public static void onPageStart(String pageName) {
        if (isDisable()) {
            return;
        }

        // The time is read before any checks, so it marks the moment of the call.
        final long startTime = System.currentTimeMillis();

        // Page tracking needs a session from a prior resume. Without one, the call is logged and
        // dropped, and pageName is not checked.
        if (sSession == null) {
            MLLog.w(TAG, "Please call onResume() first.");
            return;
        }

        Validator.assertNotNull(pageName, "PageName");
        sSession.startPage(pageName, startTime);

    }

    /**
     * End tracking time spent for a custom page. Should always be called after onPageStart.
     *
     * @param pageName Your custom page name
     */
    public static void onPageEnd(String pageName) {
        if (isDisable()) {
            return;
        }

        final long endTime = System.currentTimeMillis();

        // Same rule as onPageStart: without a session the end is dropped, so no duration is
        // recorded.
        if (sSession == null) {
            MLLog.e(TAG, "Please call onPageStart() first.");
            return;
        }

        Validator.assertNotNull(pageName, "PageName");
        sSession.endPage(pageName, endTime);

    }

    /**
     * Track an event happened during your app's operation.
     *
     * @param eventId ID of the event (required).
     */
    public static void logEvent(String eventId) {
        // The count defaults to 0 when not given.
        logEvent(eventId, 0, null);
    }

    /**
     * Track an event happened during your app's operation along with
     * some key-value pair attributes.
     *
     * @param eventId      ID of the event (required).
     * @param dimensionMap A Map containing String key-value pair attributes.
     */
    public static void logEvent(String eventId, Map<String, String> dimensionMap) {
        logEvent(eventId, 0, dimensionMap);
    }

    /**
     * Track an event happened during your app's operation along with a count
     * and some key-value pair attributes.
     *
     * @param eventId      ID of the event (required).
     * @param eventCount   Number of times the event occurred.
     * @param dimensionMap A Map containing String key-value pair attributes.
     */
    public static void logEvent(String eventId, long eventCount, Map<String, String> dimensionMap) {
        // Checked before the disabled test, so a null id throws even when analytics is off.
        Validator.assertNotNull(eventId, "EventId");
        if (isDisable()) {
            return;
        }

        // Each event gets a fresh UUID and the current wall-clock time in milliseconds.
        final Map<String, Object> data = sEventHeader.getData(
                MLUtils.getUUID(),
                DalvoMex.getApplicationContext(),
                eventId,
                eventCount,
                new Date().getTime(),
                dimensionMap);

        final JSONObject jsonObject = new JSONObject(data);
        // Stored on disk before the send is triggered, so the event survives a failed send.
        AnalyticsEvent.saveEvent(jsonObject);
        DalvoMex.analyticsService.execute();

        // The marketing trigger fires only after the event is stored, and only when
        // marketingEnable is set.
        if (DalvoMex.sOptions.marketingEnable) {
            MLMarketing.triggerEvent(eventId);
        }
    }

    /**
     * Track payment request.
     */
    public static void onChargeRequest(MLIapTransaction transaction) {
        // getCurrentSessionId creates a session if none exists, so this throws only when that
        // session reports a null id.
        checkSessionId();
        Payment payment = Payment.onChargeRequest(
                transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getCurrentSessionId(),
                transaction.getPaySource(),
                false,
                0,
                null
        );
        PaymentEvent.savePayment(payment.toJSON());
        DalvoMex.analyticsService.execute();
    }

    /**
     * Track payment success.
     */
    public static void onChargeSuccess(MLIapTransaction transaction) {
        checkSessionId();
        Payment payment = Payment.onChargeSuccess(
                transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getCurrentSessionId(),
                transaction.getPaySource(),
                false,
                0,
                null
        );
        PaymentEvent.savePayment(payment.toJSON());
        DalvoMex.analyticsService.execute();
    }

    /**
     * Track payment failed.
     */
    public static void onChargeFailed(MLIapTransaction transaction) {
        checkSessionId();
        Payment payment = Payment.onChargeFailed(
                transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getCurrentSessionId(),
                transaction.getPaySource(),
                false,
                0,
                null
        );
        PaymentEvent.savePayment(payment.toJSON());
        DalvoMex.analyticsService.execute();
    }

    /**
     * Track payment cancel.
     */
    public static void onChargeCancel(MLIapTransaction transaction) {
        checkSessionId();
        Payment payment = Payment.onChargeCancel(
                transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getCurrentSessionId(),
                transaction.getPaySource(),
                false,
                0,
                null
        );
        PaymentEvent.savePayment(payment.toJSON());
        DalvoMex.analyticsService.execute();
    }

    static void trackFirstBoot() {
        if (isDisable()) {
            return;
        }

        final Map<String, Object> data = new FirstBootDTO().getData(MLUtils.getUUID());
        AnalyticsEvent.saveFirstBoot(new JSONObject(data));
        DalvoMex.analyticsService.execute();
    }

    /**
     * Never leaves sSession null, but the returned id may still be null.
     */
    static String getCurrentSessionId() {
        if (sSession == null) {
            sSession = new AnalyticsSession();
            return sSession.getSessionId();
        }
        return sSession.getSessionId();
    }

    private static void checkSessionId() {
        final String sessionId = getCurrentSessionId();
        if (null == sessionId) {
            throw new IllegalStateException("Please start session first before using game analytics.");
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static void autoAnalytics(Application application) {
        // registerActivityLifecycleCallbacks needs API 14, so older devices get no automatic
        // tracking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        // strategy 3: manual tracking only
        if (DalvoMex.sOptions.autoTrackStrategy == 3) {
            return;
        }

        // initialize may run more than once; the callbacks are registered once per process.
        if (autoTrackEnabled) {
            return;
        }
        autoTrackEnabled = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                //do nothing
            }

            @Override
            public void onActivityStarted(Activity activity) {
                //do nothing
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Strategy 1 also tracks each activity as a page named by its simple class name.
                // Other automatic strategies track sessions only.
                MLAnalytics.internalOnResume(activity);

                // strategy 1: also track each activity as a page
                if (DalvoMex.sOptions.autoTrackStrategy == 1) {
                    MLAnalytics.onPageStart(activity.getClass().getSimpleName());
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                MLAnalytics.internalOnPause(activity);
                // The page end uses the same simple class name, so it pairs with the start made on
                // resume.
                if (DalvoMex.sOptions.autoTrackStrategy == 1) {
                    MLAnalytics.onPageEnd(activity.getClass().getSimpleName());
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                //do nothing
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                //do nothing
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                //do nothing
            }
        });
    }

}
