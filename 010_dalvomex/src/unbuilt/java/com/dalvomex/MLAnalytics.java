package com.dalvomex;

import android.app.Activity;

import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * App analytics entry points.
 */
public final class MLAnalytics {
    /**
     * Static entry points for app analytics. When analytics is disabled in the options, most calls
     * do nothing.
     */
    private static final String TAG = "ML[LCAnalytics]";

    private static final EventDTO sEventHeader = new EventDTO();

    private static volatile AnalyticsSession sSession;

    private MLAnalytics() {
    }

    private static boolean isDisable() {
        return !DalvoMex.sOptions.analyticsEnable;
    }

    /**
     *  Before you call the interface in other analysis, you need to call the interface to record in/out.
     */
    public static void onResume(final Activity context) {
        if (isDisable()) {
            return;
        }
        Validator.assertNotNull(context, "Activity");
        if (sSession == null) {
            sSession = new AnalyticsSession();
        }
        sSession.onResume(context, false);
    }

    /**
     * Call method to end session(time).
     */
    public static void onPause(final Activity context) {
        if (isDisable()) {
            return;
        }
        Validator.assertNotNull(context, "Activity");
        // Without an earlier onResume there is no session to pause. Each pause also triggers an
        // upload pass.
        if (sSession != null) {
            sSession.onPause(context);
        }
        DalvoMex.analyticsService.execute();
    }

    /**
     * The user visits a page or a screen or a window.
     *
     * @param pageName The name of the page.
     */
    public static void onPageStart(final String pageName) {
        if (isDisable()) {
            return;
        }
        // The time is taken before any checks, so the page start reflects the moment of the call.
        final long startTime = System.currentTimeMillis();
        if (sSession == null) {
            MLLog.w(TAG, "Please call onResume() first.");
            return;
        }
        Validator.assertNotNull(pageName, "PageName");
        sSession.startPage(pageName, startTime);
    }

    /**
     * The user is to leave a page or a screen or a window.
     *
     * @param pageName The name of the page.
     */
    public static void onPageEnd(final String pageName) {
        if (isDisable()) {
            return;
        }
        final long endTime = System.currentTimeMillis();
        if (sSession == null) {
            MLLog.e(TAG, "Please call onPageStart() first.");
            return;
        }
        Validator.assertNotNull(pageName, "PageName");
        sSession.endPage(pageName, endTime);
    }

    /**
     * Increment the specified counter by one.
     *
     * @param eventId The identifier of the event whose counter needs to be incremented.
     */
    public static void logEvent(String eventId) {
        // A count of 0 with no dimensions.
        logEvent(eventId, 0L, null);
    }

    /**
     * Increment the specified counter by one.
     * <p/>
     * Example:
     * <pre>
     * Map<String,String> dimensions = new HashMap<String,String>();
     *       dimensions.put("sex","man");
     *
     * MLAnalytics.logEvent("testEvent" , dimensions);
     * <p/>
     * </pre>
     * Dimension can only set key-value pairs.
     *
     * @param eventId    The identifier of the event whose counter needs to be incremented.
     * @param dimensions  Custom detail information;
     */
    public static void logEvent(String eventId, Map<String, String> dimensions) {
        logEvent(eventId, 0L, dimensions);
    }

    /**
     * Record the number of times an event occurs.
     *
     * @param eventId    The identifier of the event.
     * @param eventCount The number of times the event occurred.
     */
    public static void logEvent(String eventId, long eventCount, Map<String, String> dimensions) {
        // The event id is checked even when analytics is disabled, so a null id always throws.
        Validator.assertNotNull(eventId, "EventId");
        if (isDisable()) {
            return;
        }
        Map<String,Object> data = sEventHeader.getData(MLUtils.getUUID(),
                DalvoMex.getApplicationContext(),
                eventId,
                eventCount,
                new Date().getTime(),
                dimensions);

        JSONObject jsonObject = new JSONObject(data);
        AnalyticsEvent.saveEvent(jsonObject);
        // Each event triggers an upload attempt, and marketing runs only after the event is saved.
        DalvoMex.analyticsService.execute();
        //action for marketing module;
        if (DalvoMex.sOptions.marketingEnable) {
            MLMarketing.triggerEvent(eventId);
        }
    }

    /**
     * After you create a payment order, to for seating fee payment statistics, call this method, to a payment behavior was characterized as request.
     */
    public static void onChargeRequest(MLIapTransaction transaction) {
        // Always passes because getCurrentSessionId creates a session when none exists; payment
        // calls can therefore start a session without onResume.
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
                null);
        JSONObject jsonObject = payment.toJSON();
        PaymentEvent.savePayment(jsonObject);
        DalvoMex.analyticsService.execute();
    }

    /**
     * When the payment is successful, call this method to the payment characterized as a success behavior.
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
                null);
        JSONObject jsonObject = payment.toJSON();

        PaymentEvent.savePayment(jsonObject);
        DalvoMex.analyticsService.execute();
    }

    /**
     * When the payment is failed, call this method to the payment characterized as a payment failures.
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
                null);
        JSONObject jsonObject = payment.toJSON();

        PaymentEvent.savePayment(jsonObject);
        DalvoMex.analyticsService.execute();
    }

    /**
     * If the user cancels the order pay characterized as part of the user behavior.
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
                null);
        JSONObject jsonObject = payment.toJSON();
        PaymentEvent.savePayment(jsonObject);
        DalvoMex.analyticsService.execute();
    }


    static void trackFirstBoot() {
        if (isDisable()) {
            return;
        }
        Map<String,Object> data = new FirstBootDTO().getData(MLUtils.getUUID());
        JSONObject jsonObject = new JSONObject(data);
        AnalyticsEvent.saveFirstBoot(jsonObject);

        DalvoMex.analyticsService.execute();
    }

    /**
     * Creates a session as a side effect if none exists. The null check and the assignment are not
     * atomic, so two threads may each create one.
     */
    static String getCurrentSessionId() {
        if (sSession == null) {
            sSession = new AnalyticsSession();
            return sSession.getSessionId();
        } else {
            return sSession.getSessionId();
        }
    }
    /**
     * Throws only if the session itself returns a null id.
     */
    private static void checkSessionId(){
        if(getCurrentSessionId() == null){
            throw new IllegalStateException("Please start session first before use game analytics.");
        }
    }
}
