/*
 * Records game events for analytics through static calls. Every public method requires a session
 * started through MLAnalytics and throws IllegalStateException otherwise. Mission and item events
 * are built by GameMission and GameItem, which may return null, in which case nothing is saved;
 * otherwise the JSON is stored through GameAnalyticsEvent and DalvoMex.analyticsService.execute
 * runs after the save. Charge events turn an MLIapTransaction into a Payment saved through
 * PaymentEvent, and every item and charge event carries the current session id and the mission id
 * from GameMission.
 */
package com.dalvomex;

import org.json.JSONObject;

public class MLGameAnalytics {
    public static void onMissionBegin(String missionId) {
        onMissionBegin(missionId, null);
    }
    /**
     * A null JSON from GameMission.onBegin means the call records nothing and the analytics
     * service is not run.
     */
    public static void onMissionBegin(String missionId,String type) {
        checkSessionId();
        JSONObject json = GameMission.onBegin(missionId,type,getSessionId());
        if (json == null){
            return;
        }
        GameAnalyticsEvent.saveMission(json);
        DalvoMex.analyticsService.execute();
    }
    /**
     * Unlike begin, complete and failed pass no session id to GameMission; the failure cause is
     * handed over as given.
     */
    public static void onMissionComplete(String missionId) {
        checkSessionId();
        JSONObject json = GameMission.onComplete(missionId);
        if (json == null){
            return;
        }
        GameAnalyticsEvent.saveMission(json);
        DalvoMex.analyticsService.execute();
    }
    public static void onMissionFailed(String missionId,String cause) {
        checkSessionId();
        JSONObject json = GameMission.onFailed(missionId, cause);
        if (json == null){
            return;
        }
        GameAnalyticsEvent.saveMission(json);
        DalvoMex.analyticsService.execute();
    }
    /**
     * Pause and resume only update GameMission after the session check; they save no event and do
     * not run the analytics service.
     */
    public static void onMissionPause(String missionId) {
        checkSessionId();
        GameMission.onPause(missionId);
    }

    public static void onMissionResume(String missionId) {
        checkSessionId();
        GameMission.onResume(missionId);
    }

    public static void onItemPurchase(String itemId,
                                      String type,
                                      int number,
                                      long virtualCurrencyAmount) {
        checkSessionId();
        // Purchase events carry the item type, count and virtual currency amount, plus the session
        // and current mission ids.
        JSONObject json = GameItem.onPurchase(itemId,type,number,virtualCurrencyAmount,getSessionId(),getMissionId());
        if (json == null){
            return;
        }
        GameAnalyticsEvent.saveItem(json);
        DalvoMex.analyticsService.execute();
    }

    public static void onItemUse(String itemId,
                                      int number
                                     ) {
        checkSessionId();
        // Use events pass null where purchase and reward pass an item type.
        JSONObject json = GameItem.onUse(itemId,null, number,getSessionId(),getMissionId());
        if (json == null){
            return;
        }
        GameAnalyticsEvent.saveItem(json);
        DalvoMex.analyticsService.execute();
    }

    public static void onItemSystemReward(String itemId,
                                          String type,
                                          int number,
                                          String reason
    ) {
        checkSessionId();
        JSONObject json = GameItem.onSystemReward(itemId, type, number, reason,getSessionId(),getMissionId());
        if (json == null){
            return;
        }
        GameAnalyticsEvent.saveItem(json);
        DalvoMex.analyticsService.execute();
    }

    public static void onChargeRequest(MLIapTransaction transaction ) {
        checkSessionId();

        // The Payment is built from the transaction's order, product, price and pay source fields;
        // the argument after the pay source is the literal true here rather than the transaction's
        // own flag.
        Payment payment = Payment.onChargeRequest(transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getSessionId(),
                transaction.getPaySource(),
                true,
                transaction.getVirtualCurrencyAmount(),
                getMissionId());

        // Every call saves a payment, with no null early return as in the mission and item
        // methods.
        JSONObject json = payment.toJSON();
        PaymentEvent.savePayment(json);
        DalvoMex.analyticsService.execute();
    }

    public static void onChargeSuccess(MLIapTransaction transaction) {
        checkSessionId();

        Payment payment = Payment.onChargeSuccess(transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getSessionId(),
                transaction.getPaySource(),
                true,
                transaction.getVirtualCurrencyAmount(),
                getMissionId());

        JSONObject json = payment.toJSON();
        PaymentEvent.savePayment(json);
        DalvoMex.analyticsService.execute();
    }

    public static void onChargeFailed(MLIapTransaction transaction ) {
        checkSessionId();

        // The caller's transaction is marked as virtual currency before the payment is built, and
        // the literal true is still passed below.
        transaction.setIsVirtualCurrency(true);
        Payment payment = Payment.onChargeFailed(transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getSessionId(),
                transaction.getPaySource(),
                true,
                transaction.getVirtualCurrencyAmount(),
                getMissionId());

        JSONObject json = payment.toJSON();
        PaymentEvent.savePayment(json);
        DalvoMex.analyticsService.execute();
    }

    public static void onChargeCancel(MLIapTransaction transaction) {
        checkSessionId();

        // Here the flag just set on the transaction is read back through isVirtualCurrency() when
        // building the payment.
        transaction.setIsVirtualCurrency(true);
        Payment payment = Payment.onChargeCancel(transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getType(),
                transaction.getTitle(),
                transaction.getDescription(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                getSessionId(),
                transaction.getPaySource(),
                transaction.isVirtualCurrency(),
                transaction.getVirtualCurrencyAmount(),
                getMissionId());

        JSONObject json = payment.toJSON();
        PaymentEvent.savePayment(json);
        DalvoMex.analyticsService.execute();
    }

    /**
     * A system reward of virtual currency is recorded as a currency event through
     * GameVirtualCurrency and GameAnalyticsEvent.saveCurrency, not as a payment, with the given
     * reason as the last field.
     */
    public static void onChargeSystemReward(MLIapTransaction transaction,String reason) {
        checkSessionId();


        JSONObject json = GameVirtualCurrency.onSystemReward(transaction.getOrderId(),
                transaction.getProductId(),
                transaction.getTitle(),
                transaction.getPaySource(),
                transaction.getPriceAmount(),
                transaction.getPriceCurrency(),
                transaction.getVirtualCurrencyAmount(),
                getSessionId(),
                getMissionId(),
                reason
                );

        GameAnalyticsEvent.saveCurrency(json);
        DalvoMex.analyticsService.execute();
    }

    /**
     * The session id comes from MLAnalytics; null means no session has been started.
     */
    private static String getSessionId(){
        return MLAnalytics.getCurrentSessionId();
    }

    private static String getMissionId(){
        return GameMission.getMissionId();
    }

    /**
     * Each public method reaches this check before building any event, so a missing session stops
     * the call before anything is built or saved.
     */
    private static void checkSessionId(){
        if (getSessionId() == null) {
            throw new IllegalStateException("Please start session first before use game analytics.");
        }
    }

}
