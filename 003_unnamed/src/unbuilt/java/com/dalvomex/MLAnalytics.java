/*
 * Exposes static tracking calls for pages, custom events, payments, new users and timeline events.
 * Each call turns its input into a JSON record handed to AnalyticsEvent or PaymentEvent, then
 * calls DalvoMex.analyticsDispatcher.dispatch so cached records get sent. One lazily created
 * PageTracking serves as the session tracker for all calls. DalvoMex.options.autoTrackStrategy
 * chooses the mode: with 3, apps must call onResume and onPause themselves; with any other value,
 * registerAutoTrack feeds activity resumes and pauses to the same tracker, and with 1 it also
 * starts and ends a page per activity.
 */
package com.dalvomex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

import unnamed.DeviceParamsBuilder;
import unnamed.EventMapBuilder;
import unnamed.PageTracking;

/**
 * 埋点统计
 */
public final class MLAnalytics {

    private static boolean initialized = false;
    /**
     * Created lazily by resumeTracking or getSessionId and never reset here; volatile so a tracker
     * set on one thread is seen by the others.
     */
    private static volatile PageTracking sessionTracker;
    /**
     * One builder shared by every logEvent call.
     */
    private static final EventMapBuilder eventBuilder = new EventMapBuilder();

    private MLAnalytics() {
    }

    /**
     * True when DalvoMex.options.analyticsEnable is off; page, event, new-user and timeline calls
     * then return without recording anything.
     */
    private static boolean isDisabled() {
        return !DalvoMex.options.analyticsEnable;
    }

    /**
     * Track Page onResume event.
     *
     * if Close auto track, then user should called this method manually
     * in Activity onResume method.
     */
    public static void onResume(Activity activity) {
        if (isDisabled()) {
            return;
        }
        // 3: auto tracking is disabled
        if (DalvoMex.options.autoTrackStrategy != 3) {
            // Any strategy other than 3 makes a manual call an error, since with those values
            // registerAutoTrack registers lifecycle callbacks that already call resumeTracking and
            // pauseTracking.
            throw new IllegalStateException("Please close auto track first if your want to track by yourself!");
        }
        resumeTracking(activity);
    }

    /**
     * Also reached directly by trackActivityResume, so it repeats the disabled check. The first
     * resume creates the tracker; later ones reuse it.
     */
    private static void resumeTracking(Activity activity) {
        if (isDisabled()) {
            return;
        }

        Validator.assertNotNull(activity, "Activity");
        if (sessionTracker == null) {
            sessionTracker = new PageTracking();
        }
        sessionTracker.onResume(activity, false);
    }

    /**
     * Track page onPause event.
     *
     * If close auto track, then user should call this method manually in the
     * Activity onPause method.
     */
    public static void onPause(Activity activity) {
        if (isDisabled()) {
            return;
        }
        if (DalvoMex.options.autoTrackStrategy != 3) {
            throw new IllegalStateException("Please close auto track first if your want to track by yourself!");
        }
        pauseTracking(activity);
    }

    private static void pauseTracking(Activity activity) {
        if (isDisabled()) {
            return;
        }
        Validator.assertNotNull(activity, "Activity");
        // A pause with no tracker yet skips it but still calls dispatch, so each pause triggers a
        // send of cached records.
        if (sessionTracker != null) {
            sessionTracker.onPause(activity);
        }
        DalvoMex.analyticsDispatcher.dispatch(); // 触发事件提交
    }

    /**
     * Track page onPageStart.
     *
     * If you want to trace sub page use this method.
     *
     * @param pageName The page name for current page.
     */
    public static void onPageStart(String pageName) {
        if (isDisabled()) {
            return;
        }
        // Time is read before the checks so it marks the moment of the call.
        long timestamp = System.currentTimeMillis();
        if (sessionTracker == null) {
            // Without a tracker the page start is dropped with a warning, not an exception;
            // pageName is null-checked only after this, so a null name with no tracker just warns.
            MLLog.w("ML[MLAnalytics]", "Please call onResume() first.");
            return;
        }
        Validator.assertNotNull(pageName, "PageName");
        sessionTracker.onPageStart(pageName, timestamp);
    }

    /**
     * Track page onPageEnd.
     *
     * If you want to trace sub page use this method.
     *
     * @param pageName The page name for current page.
     */
    public static void onPageEnd(String pageName) {
        if (isDisabled()) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        if (sessionTracker == null) {
            // Same drop as onPageStart, logged as an error; a page end with no earlier resume or
            // getSessionId call is lost.
            MLLog.e("ML[MLAnalytics]", "Please call onPageStart() first.");
            return;
        }
        Validator.assertNotNull(pageName, "PageName");
        sessionTracker.onPageEnd(pageName, timestamp);
    }


    /**
     * Track Event.
     *
     * @param eventId The event id.
     */
    public static void logEvent(String eventId) {
        // Shorthand for a value of 0 and no attributes.
        logEvent(eventId, 0, null);
    }

    /**
     * Track event.
     *
     * @param eventId    The event id.
     * @param attributes The event properties.
     */
    public static void logEvent(String eventId, Map<String, String> attributes) {
        logEvent(eventId, 0, attributes);
    }

    /**
     * Track event.
     *
     * @param eventId    The event id.
     * @param value      The event value defined by user.
     * @param attributes The event properties.
     */
    public static void logEvent(String eventId, long value, Map<String, String> attributes) {
        // The id is checked before the disabled flag, so a null id fails even when analytics is
        // off.
        Validator.assertNotNull(eventId, "EventId");
        if (isDisabled()) {
            return;
        }
        // The record is built from a UUID, the app context, the id, value, current time and
        // attributes, saved as a customEvent and dispatched at once; with marketing enabled only
        // the id goes on to MLMarketing.
        Map<String, Object> base = eventBuilder.build(MLUtils.getUUID(),
                DalvoMex.getApplicationContext(),
                eventId,
                value,
                System.currentTimeMillis(),
                attributes
        );
        final JSONObject eventData = new JSONObject(base);
        AnalyticsEvent.trackCustomEvent(eventData);
        DalvoMex.analyticsDispatcher.dispatch();
        if (DalvoMex.options.marketingEnable) {
            MLMarketing.trackEvent(eventId);
        }
    }

    /**
     * 埋点支付事件，支付开始
     */
    public static void onChargeRequest(MLIapTransaction transaction) {
        // getSessionId creates the tracker if needed, so this throws only when the tracker reports
        // a null session id. The payment record carries the transaction fields and that session
        // id, is cached by PaymentEvent and is then dispatched.
        requireSession();
        PaymentEvent.trackPayment(PaymentDTO.chargeRequest(
                transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getSessionId(),
                transaction.getPaySource(),
                false,
                0,
                null
        ).toJSONObject());
        DalvoMex.analyticsDispatcher.dispatch();
    }

    /**
     * 埋点支付事件，支付成功
     */
    public static void onChargeSuccess(MLIapTransaction transaction) {
        // Same flow as onChargeRequest, with a charge-success record.
        requireSession();
        PaymentEvent.trackPayment(PaymentDTO.chargeSuccess(
                transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getSessionId(),
                transaction.getPaySource(),
                false,
                0,
                null
        ).toJSONObject());
        DalvoMex.analyticsDispatcher.dispatch();
    }

    /**
     * 埋点支付事件，支付失败
     */
    public static void onChargeFailed(MLIapTransaction transaction) {
        // Same flow, with a charge-failed record.
        requireSession();
        PaymentEvent.trackPayment(PaymentDTO.chargeFailed(
                transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getSessionId(),
                transaction.getPaySource(),
                false,
                0,
                null
        ).toJSONObject());
        DalvoMex.analyticsDispatcher.dispatch();
    }

    /**
     * 埋点支付事件，支付取消
     */
    public static void onChargeCancel(MLIapTransaction transaction) {
        // Same flow, with a charge-cancel record.
        requireSession();
        PaymentEvent.trackPayment(PaymentDTO.chargeCancel(
                transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getSessionId(),
                transaction.getPaySource(),
                false,
                0,
                null
        ).toJSONObject());
        DalvoMex.analyticsDispatcher.dispatch();
    }

    /**
     * Track new user.
     */
    static void trackNewUser() {
        if (isDisabled()) {
            return;
        }
        // The new-user record is built from the device parameters for a UUID, saved under NewUser
        // and dispatched.
        Map<String, Object> base = new DeviceParamsBuilder().buildDeviceParams(MLUtils.getUUID());
        final JSONObject userData = new JSONObject(base);
        AnalyticsEvent.trackNewUser(userData);
        DalvoMex.analyticsDispatcher.dispatch();
    }

    /**
     * Get current sessionId.
     */
    static String getSessionId() {
        // Creates the tracker when none exists, so asking for the session id starts a tracker as a
        // side effect; both branches return the tracker's id.
        if (null == sessionTracker) {
            sessionTracker = new PageTracking();
            return sessionTracker.getSessionId();
        }
        return sessionTracker.getSessionId();
    }

    private static void requireSession() {
        if (getSessionId() == null) {
            throw new IllegalStateException("Please start session first before using game analytics.");
        }
    }

    /**
     * Track timeline event.
     *
     * @param timeline timeline type.
     */
    public static void trackTimeLineEvent(int timeline) {
        if (isDisabled()) {
            return;
        }
        JSONObject base;
        // Values 0 to 3 pick a builder, for example 3 gives the heartbeat record; any other value,
        // or a builder returning null, records nothing and skips dispatch.
        switch (timeline) {
            case 0:
                base = TimeLineEventDTO.buildFirst();
                break;
            case 1:
                base = TimeLineEventDTO.buildSecond();
                break;
            case 2:
                base = TimeLineEventDTO.buildThird();
                break;
            case 3:
                base = TimeLineEventDTO.buildHeartbeat();
                break;
            default:
                return;
        }
        if (base == null) {
            return;
        }
        AnalyticsEvent.trackTimeLine(base);
        DalvoMex.analyticsDispatcher.dispatch();
    }

    /**
     * Auto track.
     */
    @TargetApi(14)
    static void registerAutoTrack(Application application) {
        // Application.ActivityLifecycleCallbacks exist only from API 14, so older devices get no
        // automatic tracking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        if (DalvoMex.options.autoTrackStrategy == 3) {
            return;
        }

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Ignore.
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Ignore.
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resume runs first so the tracker exists before strategy 1 starts a page named
                // after the activity class's simple name, such as MainActivity.
                trackActivityResume(activity);
                // 1: pages are tracked per activity
                if (DalvoMex.options.autoTrackStrategy == 1) {
                    String pageName = activity.getClass().getSimpleName();
                    onPageStart(pageName);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The tracker pause and its dispatch run before strategy 1 ends the page, so the
                // page end is recorded after that dispatch has been triggered.
                trackActivityPause(activity);
                if (DalvoMex.options.autoTrackStrategy == 1) {
                    String pageName = activity.getClass().getSimpleName();
                    onPageEnd(pageName);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Ignore.
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                // Ignore.
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Ignore.
            }
        });

    }

    /**
     * Public entry points that skip the strategy check in onResume and onPause; the lifecycle
     * callbacks use them.
     */
    public static void trackActivityResume(Activity activity) {
        resumeTracking(activity);
    }

    public static void trackActivityPause(Activity activity) {
        pauseTracking(activity);
    }

}
