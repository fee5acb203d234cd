package com.dalvomex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.dalvomex.sdk.AnalyticsSession;
import com.dalvomex.sdk.DeviceParams;
import com.dalvomex.sdk.EventParams;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

/**
 * The public class collect DAU, user behavior and track the revenue happen in the game.
 */
public final class MLAnalytics {

    /**
     * Private so the class is used only through its static methods.
     */
    private MLAnalytics() {
        // set private constructor to aviod instantiation.
    }

    /**
     * One shared builder serves every logEvent call.
     */
    private static final EventParams eventBuilder = new EventParams();

    /**
     * Volatile so a tracker created on one thread is seen by the others. It is created lazily by
     * trackResume or getSessionId.
     */
    private static volatile AnalyticsSession sessionTracker;

    private static boolean sessionStarted = false;

    /**
     * Get the disable state of analytics module.
     * 
     * @return Boolean value indicate disable state.
     */
    private static boolean isDisabled() {
        // Analytics counts as disabled whenever analyticsEnable is false. Most tracking methods
        // check this first and return without doing anything.
        boolean disable = !DalvoMex.options.analyticsEnable;
        return disable;
    }

    /**
     * Track ML DAU.<br>
     * Please call this method in your Activity's onResume method.<br>
     * Only allowed when auto track is closed.
     * 
     * @param activity
     *            {@link Activity}
     */
    public static void onResume(Activity activity) {
        if (isDisabled()) {
            return;
        }
        // Manual tracking is allowed only when autoTrackStrategy is 3. Any other value registers
        // lifecycle callbacks that already call trackResume, so a manual call would track the
        // activity twice; it throws instead. A disabled module returns before this check and never
        // throws.
        if (DalvoMex.options.autoTrackStrategy == 3) {
            trackResume(activity);
            return;
        }
        throw new IllegalStateException("Please close auto track first if your want to track by yourself!");
    }

    /**
     * Track ML DAU.
     * 
     * @param activity
     *            {@link Activity}
     */
    private static void trackResume(Activity activity) {
        if (isDisabled()) {
            return;
        }
        Validator.assertNotNull(activity, "Activity");

        // Created on the first resume and reused by every later resume and pause.
        if (null == sessionTracker) {
            sessionTracker = new AnalyticsSession();
        }
        sessionTracker.resumeSession(activity, false);
    }

    /**
     * Track server receive DAU end event.<br>
     * Please call the method in your Activity's onPause method.
     * 
     * @param activity
     *            {@link Activity}
     */
    public static void onPause(Activity activity) {
        if (isDisabled()) {
            return;
        }
        if (DalvoMex.options.autoTrackStrategy == 3) {
            trackPause(activity);
            return;
        }
        throw new IllegalStateException("Please close auto track first if your want to track by yourself!");
    }

    /**
     * Track server receive DAU end event.
     * 
     * @param activity
     *            {@link Activity}
     */
    private static void trackPause(Activity activity) {
        if (isDisabled()) {
            return;
        }
        Validator.assertNotNull(activity, "Activity");

        // Without an earlier trackResume there is no session to pause.
        if (null != sessionTracker) {
            sessionTracker.pauseSession(activity);
        }
        // Queued events are flushed as soon as the activity pauses.
        DalvoMex.eventDispatcher.flush();
    }

    /**
     * Track page start.
     * 
     * @param pageName
     *            Name of page which user is in.
     */
    public static void onPageStart(String pageName) {
        if (isDisabled()) {
            return;
        }
        // The time is taken before any check, so it records the moment of the call.
        long currentTime = System.currentTimeMillis();
        // Page tracking needs an existing session. Without one the call is logged and dropped
        // rather than thrown.
        if (null == sessionTracker) {
            MLLog.w("ML[MLAnalytics]", "Please call onResume() first.");
            return;
        }
        Validator.assertNotNull(pageName, "PageName");
        sessionTracker.startPage(pageName, currentTime);
    }

    /**
     * Track page end.
     * 
     * @param pageName
     *            Name of page which user is going to close.
     */
    public static void onPageEnd(String pageName) {
        if (isDisabled()) {
            return;
        }
        // The time is taken before any check, so it records the moment of the call.
        long time = System.currentTimeMillis();
        // As with onPageStart, a missing session is logged and the call is dropped.
        if (null == sessionTracker) {
            MLLog.e("ML[MLAnalytics]", "Please call onPageStart() first.");
            return;
        }
        Validator.assertNotNull(pageName, "PageName");
        sessionTracker.endPage(pageName, time);
    }

    /**
     * Track game events. The eventId use as the key.
     * Such as "Returning user", "Victory" and so on.
     * 
     * @param eventId
     *            String
     */
    public static void logEvent(String eventId) {
        // Short overloads pass value 0 and null attributes.
        logEvent(eventId, 0, null);
    }

    /**
     * Track game events. The eventId use as the key.
     * Such as "Pay", "DaliyLogin" and so on.
     * <br>
     * <strong>Note:</strong>To track data revenue, please use onChargeRequest, onChargeSuccess, onChargeFailed or
     * onChargeCancel method.
     * 
     * @param eventId
     *            String
     * @param attributes
     *            Map
     */
    public static void logEvent(String eventId, Map<String, String> attributes) {
        logEvent(eventId, 0, attributes);
    }

    /**
     * Track game events. The eventId use as the key.
     * Such as "Pay","DaliyLogin" and so on.
     * <br>
     * <strong>Note:</strong>To track data revenue, please use onChargeRequest, onChargeSuccess, onChargeFailed or
     * onChargeCancel method.
     * 
     * @param eventId
     *            String
     * @param value
     *            long
     * @param attributes
     *            Map
     */
    public static void logEvent(String eventId, long value, Map<String, String> attributes) {

        // The id is validated before the disabled check, so a null eventId fails even when
        // analytics is off.
        Validator.assertNotNull(eventId, "EventId");

        if (isDisabled()) {
            return;
        }

        // Each event gets a fresh UUID and the current wall-clock time.
        Map<String, Object> eventParams =
                eventBuilder.buildEventParams(MLUtils.getUUID(), DalvoMex.getApplicationContext(), eventId, value,
                        System.currentTimeMillis(), attributes);

        JSONObject params = new JSONObject(eventParams);
        AnalyticsEvent.trackEvent(params);
        // Every event is flushed immediately rather than batched.
        DalvoMex.eventDispatcher.flush();

        // push marketing
        if (DalvoMex.options.marketingEnable) {
            // Marketing sees the eventId only after the analytics event has been queued and
            // flushed.
            MLMarketing.handleEvent(eventId);
        }
    }

    // begin of revenue

    /**
     * Track transactions request.<br>
     * The method call while a created order is ready to create user payment, it indicate that payment is about to
     * initiate.Please note the product infos are from your own model, <br>
     * such as the database that you design to save game product information.
     * 
     * @param transaction
     *            iap transaction.
     */
    public static void onChargeRequest(MLIapTransaction transaction) {
        // Revenue methods do not consult isDisabled. They only require a session id.
        checkSession();
        // The four charge methods differ only in the PaymentDTO factory used: request, success,
        // error or canceled.
        PaymentDTO paymentDTO =
                PaymentDTO.createRequest(transaction.getOrderId(), transaction.getProductId(), transaction.getType(),
                        transaction.getTitle(), transaction.getDescription(), transaction.getPriceAmount(),
                        transaction.getPriceCurrency(), getSessionId(), transaction.getPaySource(), false, 0L, null);
        PaymentEvent.track(paymentDTO.toJson());
        DalvoMex.eventDispatcher.flush();
    }

    /**
     * Track transactions success.Please note the product infos are from your own model, <br>
     * such as the database that you design to save game product information.
     * 
     * @param transaction
     *            iap transaction.
     */
    public static void onChargeSuccess(MLIapTransaction transaction) {
        checkSession();
        PaymentDTO paymentDTO =
                PaymentDTO.createSuccess(transaction.getOrderId(), transaction.getProductId(), transaction.getType(),
                        transaction.getTitle(), transaction.getDescription(), transaction.getPriceAmount(),
                        transaction.getPriceCurrency(), getSessionId(), transaction.getPaySource(), false, 0L, null);
        PaymentEvent.track(paymentDTO.toJson());
        DalvoMex.eventDispatcher.flush();
    }

    /**
     * Track user transactions failed.
     * 
     * @param transaction
     *            iap transaction.
     */
    public static void onChargeFailed(MLIapTransaction transaction) {
        checkSession();
        PaymentDTO paymentDTO =
                PaymentDTO.createError(transaction.getOrderId(), transaction.getProductId(), transaction.getType(),
                        transaction.getTitle(), transaction.getDescription(), transaction.getPriceAmount(),
                        transaction.getPriceCurrency(), getSessionId(), transaction.getPaySource(), false, 0L, null);
        PaymentEvent.track(paymentDTO.toJson());
        DalvoMex.eventDispatcher.flush();
    }

    /**
     * Track user transaction canceled.
     * 
     * @param transaction
     *            iap transaction.
     */
    public static void onChargeCancel(MLIapTransaction transaction) {
        checkSession();
        PaymentDTO paymentDTO =
                PaymentDTO.createCanceled(transaction.getOrderId(), transaction.getProductId(), transaction.getType(),
                        transaction.getTitle(), transaction.getDescription(), transaction.getPriceAmount(),
                        transaction.getPriceCurrency(), getSessionId(), transaction.getPaySource(), false, 0L, null);
        PaymentEvent.track(paymentDTO.toJson());
        DalvoMex.eventDispatcher.flush();
    }

    // end of revenue

    /**
     * Send device info.
     */
    static void sendDeviceInfo() {
        if (isDisabled()) {
            return;
        }
        Map<String, Object> deviceparams = new DeviceParams().buildDeviceParams(MLUtils.getUUID());
        JSONObject params = new JSONObject(deviceparams);
        AnalyticsEvent.trackDeviceInfo(params);
        DalvoMex.eventDispatcher.flush();
    }

    /**
     * Creates the tracker on demand, so asking for a session id works even before any onResume.
     */
    static String getSessionId() {
        if (null == sessionTracker) {
            sessionTracker = new AnalyticsSession();
        }
        return sessionTracker.getSessionId();
    }

    /**
     * check the session, if null will throw an exception.
     */
    private static void checkSession() {
        // getSessionId always creates a tracker first, so this throws only when the tracker itself
        // reports no id.
        String sessionId = getSessionId();
        if (sessionId == null) {
            throw new IllegalStateException("Please start session first before using game analytics.");
        }
    }

    /**
     * Send Time Line List Event Cached.
     * 
     * @param eventType
     *            3: ML_SESSION_START 
     *            2: ML_LOG_OUT 
     *            1: ML_LOGIN 
     *            0: ML_SIGNUP
     */
    static void sendTimeLineEvent(final int eventType) {
        if (isDisabled()) {
            return;
        }
        JSONObject timeLineEvent = null;
        // Only the codes 0 to 3 listed above are handled. Any other code is ignored without
        // tracking or flushing.
        switch (eventType) {
            case 0:
                timeLineEvent = TimeLineEventDTO.signupEvent();
                break;

            case 1:
                timeLineEvent = TimeLineEventDTO.loginEvent();
                break;

            case 2:
                timeLineEvent = TimeLineEventDTO.logoutEvent();
                break;

            case 3:
                timeLineEvent = TimeLineEventDTO.sessionStartEvent();
                break;
            default:
                return;
        }

        // A DTO factory returning null also skips tracking and flushing.
        if (timeLineEvent == null) {
            return;
        }
        AnalyticsEvent.trackTimeLineEvent(timeLineEvent);
        DalvoMex.eventDispatcher.flush();
    }

    /**
     * Activity lifecycle callbacks exist from API 14 onwards. On older devices nothing is tracked
     * automatically.
     */
    @TargetApi(14)
    static void registerLifecycleCallbacks(final Application application) {
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }

        // Strategy 3 means the app calls onResume and onPause itself. Registering callbacks as
        // well would track each activity twice.
        if (DalvoMex.options.autoTrackStrategy == 3) {
            return;
        }

        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

            public void onActivityResumed(Activity activity) {
                trackResume(activity);
                // Strategy 1 also records each activity as a page, named by its simple class name.
                // Other automatic strategies track only the session.
                if (DalvoMex.options.autoTrackStrategy == 1) {
                    onPageStart(activity.getClass().getSimpleName());
                }
            }

            public void onActivityPaused(Activity activity) {
                // The page end is recorded after trackPause has already flushed.
                trackPause(activity);
                if (DalvoMex.options.autoTrackStrategy == 1) {
                    onPageEnd(activity.getClass().getSimpleName());
                }
            }

            // The remaining callbacks are required by the interface and are left empty.
            public void onActivityDestroyed(Activity activity) {
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

        };
        application.registerActivityLifecycleCallbacks(callbacks);
    }

}
