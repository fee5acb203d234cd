/*
 * Payment record for analytics: four factory methods differ only in the Status they pass to build,
 * which checks the required fields and copies every argument into a new instance. toJson turns the
 * record into a JSON object when it is called, adding the current user id, installation id, app
 * id, channel, language, app version, a UUID and a timestamp read from other SDK classes. The
 * installation must have a channel, or toJson throws. Virtual currency fields are added only for
 * records flagged as virtual currency.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Validator;

import java.util.Date;

import org.json.JSONObject;

import unnamed.BaseDTO;

/**
 * Fields are set only by build; the public no-argument constructor leaves them at Java defaults,
 * including a null status.
 */
class PaymentDTO extends BaseDTO {

    private String productId;
    private String type;
    private long priceAmount;
    private String priceCurrency;
    private String title;
    private String description;
    private Status status;

    private String sessionId;

    private String paySource;

    private boolean virtualCurrency;
    private long virtualCurrencyAmount;
    private String mission;

    private String transactionId;

    /**
     * The codes 0 to 3 are what toJson writes as the status value: request start 0, user cancel 1,
     * error 2, success 3.
     */
    public enum Status {
        BILLING_REQUEST_START(0),
        BILLING_RESPONSE_RESULT_USER_CANCELED(1),
        BILLING_RESPONSE_RESULT_ERROR(2),
        BILLING_RESPONSE_RESULT_OK(3);
        private int code;

        Status(int code) {
            this.code = code;
        }

        public int get() {
            return code;
        }
    }

    /**
     * Records the start of a billing request, status code 0.
     */
    static PaymentDTO createRequestStart(String transactionId, String productId, String paymentType, String title, String description,
                                         long priceAmount, String currency, String sessionId, String paySource,
                                         boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
        return build(transactionId, productId, paymentType, title, description, priceAmount, currency, Status.BILLING_REQUEST_START, sessionId, paySource,
                isVirtualCurrency, virtualCurrencyAmount, mission);
    }

    /**
     * Records a completed purchase, status code 3.
     */
    static PaymentDTO createSuccess(String transactionId, String productId, String paymentType, String title, String description,
                                    long priceAmount, String currency, String sessionId, String paySource,
                                    boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
        return build(transactionId, productId, paymentType, title, description, priceAmount, currency, Status.BILLING_RESPONSE_RESULT_OK, sessionId, paySource,
                isVirtualCurrency, virtualCurrencyAmount, mission);
    }

    /**
     * Records a failed purchase, status code 2.
     */
    static PaymentDTO createError(String transactionId, String productId, String paymentType, String title, String description,
                                  long priceAmount, String currency, String sessionId, String paySource,
                                  boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
        return build(transactionId, productId, paymentType, title, description, priceAmount, currency, Status.BILLING_RESPONSE_RESULT_ERROR, sessionId, paySource,
                isVirtualCurrency, virtualCurrencyAmount, mission);
    }

    /**
     * Records a purchase the user cancelled, status code 1.
     */
    static PaymentDTO createUserCanceled(String transactionId, String productId, String paymentType, String title, String description,
                                         long priceAmount, String currency, String sessionId, String paySource,
                                         boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
        return build(transactionId, productId, paymentType, title, description, priceAmount, currency, Status.BILLING_RESPONSE_RESULT_USER_CANCELED, sessionId, paySource,
                isVirtualCurrency, virtualCurrencyAmount, mission);
    }

    /**
     * Checks run before allocation: currency, paySource, type and productId must be non-null and
     * priceAmount zero or greater, so 0 passes and -1 fails; title, description, sessionId,
     * transactionId and mission may be null.
     */
    private static PaymentDTO build(String transactionId, String productId, String paymentType, String title, String description,
                                    long priceAmount, String currency, Status status, String sessionId, String paySource,
                                    boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
        Validator.assertNotNull(currency, "Currency");
        Validator.assertNotNull(paySource, "PaySource");
        Validator.assertNotNull(paymentType, "Type");
        Validator.assertNotNull(productId, "ProductId");
        Validator.assertIsPositiveNumberOrZero(priceAmount, "Amount");
        PaymentDTO dto = new PaymentDTO();

        dto.productId = productId;
        dto.type = paymentType;
        dto.title = title;
        dto.description = description;
        dto.priceAmount = priceAmount;
        dto.priceCurrency = currency;
        dto.status = status;
        dto.sessionId = sessionId;
        dto.paySource = paySource;
        dto.virtualCurrency = isVirtualCurrency;
        dto.virtualCurrencyAmount = virtualCurrencyAmount;
        dto.mission = mission;
        dto.transactionId = transactionId;
        return dto;
    }


    /**
     * Public, so instances can be made without the checks that build performs.
     */
    public PaymentDTO() {

    }

    @Override
    JSONObject toJson() {
        // Read when toJson runs, not when the record was built, so a record serialized later
        // carries the user and installation state of that later moment.
        String sessionToken = MLUser.getCurrentUserId();
        Date userCreateTime = MLInstallation.getUserCreateTime();
        String channel = MLInstallation.getChannelName();
        // Checked before any field is put, so a missing channel fails the whole serialization.
        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        // The timestamp comes from currentTimestamp at serialization time, and status is written
        // as its numeric code.
        JSONBuilder builder = new JSONBuilder()
                .putAlways("os", "android")
                .putAlways("productId", productId)
                .putAlways("type", type)
                .putAlways("priceAmount", priceAmount)
                .putAlways("priceCurrency", priceCurrency)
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
                .putAlways("userId", sessionToken)
                .putAlways("national", DeviceInfo.getNational())
                .putAlways("transactionId", transactionId)
                .putAlways("timestamp", currentTimestamp())
                .putAlways("sessionId", sessionId);
        // A known creation time is formatted with formatTimestamp; otherwise the key still
        // appears, with the number 0.
        if (userCreateTime != null) {
            builder.putAlways("userCreateTime", formatTimestamp(userCreateTime.getTime()));
        } else {
            builder.putAlways("userCreateTime", 0);
        }

        // The flag is written as the string "1", and for records without it the three virtual
        // currency keys are left out rather than set to defaults.
        if (virtualCurrency) {
            builder.putAlways("isVirtualCurrency", "1")
                    .putAlways("virtualCurrencyAmount", virtualCurrencyAmount)
                    .putAlways("mission", mission);
        }
        return builder.build();
    }
}
