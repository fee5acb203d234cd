/*
 * Turns one reward into a flat JSON event. onSystemReward checks two inputs, copies every argument
 * into a new instance, fixes source and calls toJSON at once, so the instance never outlives the
 * call. toJSON combines those stored fields with values read at build time: the current user,
 * installation, analytics channel, application id and app version. Nothing is kept between calls,
 * and each result stands alone.
 */
package com.dalvomex;

import com.dalvomex.MLInstallation;
import com.dalvomex.MLUser;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONDelegate;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

/**
 * Builds one virtual-currency event (a system reward, MLGameAnalytics.onChargeSystemReward) as
 * JSON. source is always "1" for purchases made here.
 */
public class GameVirtualCurrency extends EventuallyDTO {
    private String sessionId;
    private String title;
    private String productId;
    private String paySource;
    private String mission;
    private long virtualCurrencyAmount;
    private long priceAmount;
    private String priceCurrency;
    private String source;
    private String reason;
    private String transactionId;

    /**
     * Package-private, so outside code reaches this class only through onSystemReward.
     */
    GameVirtualCurrency() {}

    /**
     * Throws before building anything if productId is null or priceAmount is negative. A
     * priceAmount of 0 is accepted.
     */
    public static JSONObject onSystemReward(String transactionId, String productId, String title, String paySource, long priceAmount, String priceCurrency, long virtualCurrencyAmount, String sessionId, String mission, String reason) {
        Validator.assertNotNull(productId, "productId");
        // Only productId and priceAmount are checked. transactionId, title, sessionId and the rest
        // pass through as given, null included, and virtualCurrencyAmount may be any long.
        Validator.assertIsPositiveNumberOrZero(priceAmount, "priceAmount");
        GameVirtualCurrency purchaseDTO = new GameVirtualCurrency();
        purchaseDTO.sessionId = sessionId;
        purchaseDTO.title = title;
        purchaseDTO.productId = productId;
        purchaseDTO.paySource = paySource;
        purchaseDTO.mission = mission;
        purchaseDTO.virtualCurrencyAmount = virtualCurrencyAmount;
        purchaseDTO.priceAmount = priceAmount;
        purchaseDTO.priceCurrency = priceCurrency;
        purchaseDTO.source = "1";
        purchaseDTO.reason = reason;
        purchaseDTO.transactionId = transactionId;
        return purchaseDTO.toJSON();
    }


    /**
     * Throws if no channel is set. Each call makes a new uuid and timestamp, so calling it twice
     * yields two distinct events.
     */
    @Override
    JSONObject toJSON() {
        // Read each time toJSON runs, from the current global state, rather than stored in the
        // instance.
        String userId = MLUser.getCurrentUserId();
        String channel = MLInstallation.getCurrentAnalyticsChannel();
        // Checked before any field is written, so a missing channel never yields a partly filled
        // event.
        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        // The keys are fixed names, and renaming one changes the event's JSON shape. The timestamp
        // comes from currentSeconds, which is inherited from EventuallyDTO.
        return new JSONDelegate()
                .putAlways("uuid", MLUtils.getUUID())
                .putAlways("sessionId", sessionId)
                .putAlways("appId", DalvoMex.getApplicationId())
                .putAlways("channel", channel)
                .putAlways("appVersion", ManifestInfo.getAppVersion(DalvoMex.getApplicationContext()))
                .putAlways("installationId", MLInstallation.getCurrentInstallationId())
                .putAlways("userId", userId)
                .putAlways("title", title)
                .putAlways("productId", productId)
                .putAlways("paySource", paySource)
                .putAlways("mission", mission)
                .putAlways("virtualCurrencyAmount", virtualCurrencyAmount)
                .putAlways("priceAmount", priceAmount)
                .putAlways("priceCurrency", priceCurrency)
                .putAlways("source", source)
                .putAlways("reason", reason)
                .putAlways("transactionId", transactionId)
                .putAlways("timestamp", currentSeconds())
                .build();

    }
}
