/*
 * Turns one purchase into an analytics JSON object. createPurchase validates the product id and
 * price, copies the arguments into a new event, sets source to "1" and builds at once. buildJson
 * adds identity fields read at build time, plus a fresh uuid and a timestamp from the base class.
 */
package unnamed;

import com.dalvomex.MLInstallation;
import com.dalvomex.MLUser;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

public class PurchaseEvent extends BaseDTO {

    private String sessionId;
    private String title;
    private String productId;
    private String paySource;
    private String mission;
    private long   virtualCurrencyAmount;
    /**
     * Must be zero or more, as createPurchase checks; no currency conversion happens here.
     */
    private long   priceAmount;
    private String priceCurrency;
    private String source;
    private String reason;
    private String transactionId;

    PurchaseEvent() {
        super();
    }

    public static JSONObject createPurchase(String transactionId,
                                                    String productId,
                                                    String title,
                                                    String paySource,
                                                    long priceAmount,
                                                    String priceCurrency,
                                                    long virtualCurrencyAmount,
                                                    String sessionId,
                                                    String mission,
                                                    String reason) {
        // Only productId and priceAmount are checked; the other arguments are copied without
        // validation.
        Validator.assertNotNull(productId, "productId");
        Validator.assertIsPositiveNumberOrZero(priceAmount, "priceAmount");

        PurchaseEvent event = new PurchaseEvent();
        event.sessionId = sessionId;
        event.title = title;
        event.productId = productId;
        event.paySource = paySource;
        event.mission = mission;
        event.virtualCurrencyAmount = virtualCurrencyAmount;
        event.priceAmount = priceAmount;
        event.priceCurrency = priceCurrency;
        // Source is not a parameter: every event built here has "1".
        event.source = "1";
        event.reason = reason;
        event.transactionId = transactionId;
        return event.buildJson();
    }

    JSONObject buildJson() {
        String userId = MLUser.getCurrentUserId();
        String channel = MLInstallation.getChannel();
        // Only null is rejected, so an empty channel still builds. The throw comes before the JSON
        // is built, so the caller gets an exception rather than a partial object.
        if (null == channel) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        // Each call makes a new uuid, so building the same purchase twice gives two records with
        // different uuids but the same transactionId.
        return new JSONBuilder().putAlways("uuid", MLUtils.getUUID())
                .putAlways("sessionId", sessionId)
                .putAlways("appId", DalvoMex.getApplicationId())
                .putAlways("channel", channel)
                .putAlways("appVersion", ManifestInfo.getAppVersion(DalvoMex.getApplicationContext()))
                .putAlways("installationId", MLInstallation.getInstallationId())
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
                .putAlways("timestamp", timestamp())
                .build();
    }
}
