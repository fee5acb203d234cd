/*
 * Holds one in-app purchase event and turns it into the JSON body sent for payment analytics. A
 * record is made through one of the four static factories, which all go through create for
 * validation and field setting. The Status each factory picks tells which billing stage the event
 * marks. toJSON then adds the current user, installation, channel, device and app details at the
 * moment it runs, so the same Payment can give different JSON if that context changes between
 * creation and sending.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.JSONDelegate;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Validator;

import java.util.Date;

import org.json.JSONObject;

/**
 * One payment record, turned into JSON for PaymentEvent. It extends EventuallyDTO to get
 * currentSeconds and getTime.
 */
class Payment extends EventuallyDTO {

    private String productId;

    private String type;

    /**
     * create checks that this is zero or more, and it is sent as priceAmount; no unit conversion
     * happens here.
     */
    private long amount;

    private String currency;

    private String title;

    private String description;

    /**
     * Set only by create, and toJSON sends status.get(), so a factory-made Payment always carries
     * one of the four values.
     */
    private Status status;

    private String transactionId;

    private String sessionId;

    private String paySource;

    /**
     * When false, virtualCurrencyAmount and mission are still held but are never written to the
     * JSON.
     */
    private boolean virtualCurrency;
    private long virtualCurrencyAmount;
    private String mission;

    /**
     * The payload carries the explicit value, not the ordinal. Reordering the constants is
     * harmless, but changing a number changes what is sent.
     */
    public enum Status{
        /**
         * Example: onChargeCancel picks BILLING_RESPONSE_RESULT_USER_CANCELED, which sends status
         * 1; onChargeSuccess sends 3.
         */
        BILLING_REQUEST_START(0),BILLING_RESPONSE_RESULT_USER_CANCELED(1),BILLING_RESPONSE_RESULT_ERROR(2),BILLING_RESPONSE_RESULT_OK(3);

        private int value;
        Status(int value){
            this.value = value;
        }

        public int get(){
            return value;
        }

    }


    /**
     * The four factories differ only in the Status they pass to create.
     */
    static Payment onChargeRequest(String transactionId, String productId, String type, String title, String description, long amount, String currencyUnit, String sessionId, String paySource,
                                    boolean virtualCurrency, long virtualCurrencyAmount, String mission) {
        return create(transactionId, productId, type, title, description, amount, currencyUnit, Status.BILLING_REQUEST_START, sessionId, paySource, virtualCurrency, virtualCurrencyAmount, mission);
    }

    static Payment onChargeSuccess(String transactionId, String productId, String type, String title, String description, long amount, String currencyUnit, String sessionId, String paySource,
                                    boolean virtualCurrency, long virtualCurrencyAmount, String mission) {
        return create(transactionId, productId, type, title, description, amount, currencyUnit, Status.BILLING_RESPONSE_RESULT_OK, sessionId, paySource, virtualCurrency, virtualCurrencyAmount, mission);
    }

    static Payment onChargeFailed(String transactionId, String productId, String type, String title, String description, long amount, String currencyUnit, String sessionId, String paySource,
                                  boolean virtualCurrency, long virtualCurrencyAmount, String mission) {
        return create(transactionId, productId, type, title, description, amount, currencyUnit, Status.BILLING_RESPONSE_RESULT_ERROR, sessionId, paySource, virtualCurrency, virtualCurrencyAmount, mission);
    }

    static Payment onChargeCancel(String transactionId, String productId, String type, String title, String description, long amount, String currencyUnit, String sessionId, String paySource,
                                     boolean virtualCurrency, long virtualCurrencyAmount, String mission) {
        return create(transactionId, productId, type, title, description, amount, currencyUnit, Status.BILLING_RESPONSE_RESULT_USER_CANCELED, sessionId, paySource, virtualCurrency, virtualCurrencyAmount, mission);
    }

    /**
     * currencyUnit, paySource, type and productId must be non-null, and amount must be zero or
     * more. title, description, sessionId, transactionId and mission are not checked.
     */
    private static Payment create(String transactionId, String productId, String type, String title, String description, long amount, String currencyUnit, Status httpStatus, String sessionId, String paySource,
                                     boolean virtualCurrency, long virtualCurrencyAmount, String mission) {

        // The checks run in this order, so with both currency and type null the Currency check is
        // reached first. virtualCurrencyAmount has no range check, unlike amount.
        Validator.assertNotNull(currencyUnit, "Currency");
        Validator.assertNotNull(paySource,"PaySource");
        Validator.assertNotNull(type,"Type");
        Validator.assertNotNull(productId,"ProductId");
        // An amount of 0 passes and -1 fails.
        Validator.assertIsPositiveNumberOrZero(amount,"Amount");

        Payment p = new Payment();
        p.productId = productId;
        p.type = type;
        p.title = title;
        p.description = description;
        p.amount = amount;
        p.currency = currencyUnit;
        p.status = httpStatus;
        p.sessionId = sessionId;
        p.paySource = paySource;
        p.virtualCurrency = virtualCurrency;
        p.virtualCurrencyAmount = virtualCurrencyAmount;
        p.mission = mission;
        p.transactionId = transactionId;
        return p;
    }


    /**
     * Leaves every field at its Java default; only create fills and checks them.
     */
    public Payment() {

    }


    /**
     * User, installation, channel, language and app version are read when this is called, not when
     * the record was created. Throws if no channel is set.
     */
    @Override
    JSONObject toJSON() {
        // These are read before the builder is made, and the channel check comes next, so a
        // missing channel throws before any JSON is built.
        String userId = MLUser.getCurrentUserId();
        Date createdAt = MLInstallation.getCurrentInstallationCreatedAt();
        String channel = MLInstallation.getCurrentAnalyticsChannel();
        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }

        // Every field goes through putAlways, including the unchecked title, description,
        // sessionId, transactionId and mission. timestamp is currentSeconds() from EventuallyDTO,
        // taken at this call.
        JSONDelegate builder = new JSONDelegate()
                .putAlways("os", "android")
                .putAlways("productId", productId)
                .putAlways("type", type)
                .putAlways("priceAmount", amount)
                .putAlways("priceCurrency", currency)
                .putAlways("title", title)
                .putAlways("description", description)
                .putAlways("status", status.get())
                .putAlways("installationId", MLInstallation.getCurrentInstallationId())
                .putAlways("appId", DalvoMex.getApplicationId())
                .putAlways("channel", channel)
                .putAlways("language", DeviceInfo.getLanguage())
                .putAlways("paySource", paySource)
                .putAlways("appVersion", ManifestInfo.getAppVersion(DalvoMex.getApplicationContext()))
                .putAlways("uuid", MLUtils.getUUID())
                .putAlways("userId", userId)
                .putAlways("national", DeviceInfo.getNational())
                .putAlways("transactionId", transactionId)
                .putAlways("timestamp", currentSeconds())
                .putAlways("sessionId", sessionId);

        // Creation time is converted with toSeconds. It is 0 when the installation has no creation
        // date.
        if (createdAt != null) {
            // Example: with createdAt present, its epoch milliseconds are passed to getTime. The
            // key is written in both branches, so userCreateTime is never missing from the JSON.
            builder.putAlways("userCreateTime", getTime(createdAt.getTime()));
        } else {
            builder.putAlways("userCreateTime", 0);
        }
        // These three keys appear only for virtual currency. The flag is the string "1" and is
        // absent otherwise.
        if (virtualCurrency) {
            builder.putAlways("isVirtualCurrency", "1");
            builder.putAlways("virtualCurrencyAmount", virtualCurrencyAmount);
            builder.putAlways("mission", mission);
        }
        return builder.build();
    }

}
