/*
 * Builds analytics JSON for item and virtual-currency operations. The three factories differ only
 * in the extra field they set and the operateType they use: "0" with a currency amount, "1" with
 * neither, "2" with a reason. All of them then call buildJson, which adds identity fields, a fresh
 * uuid and a timestamp.
 */
package unnamed;

import android.content.Context;

import com.dalvomex.MLInstallation;
import com.dalvomex.MLUser;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

public class VirtualCurrencyEvent extends BaseDTO{

	private String sessionId;
	private String itemId;
	private String type;
	private int number;
	/**
	 * The simple and reason factories leave this at 0, so their events pass 0 to buildJson.
	 */
	private long virtualCurrencyAmount;
	private String operateType;
	/**
	 * Set only by createReasonEvent and null otherwise.
	 */
	private String reason;
	private String mission;

	VirtualCurrencyEvent() {
		super();
	}

	public static JSONObject createAmountEvent(String itemId, String type, int number, long virtualCurrencyAmount, String sessionId, String mission){
		VirtualCurrencyEvent event = new VirtualCurrencyEvent();
		event.sessionId = sessionId;
		event.itemId = itemId;
		event.type = type;
		event.number = number;
		event.virtualCurrencyAmount = virtualCurrencyAmount;
		event.operateType = "0";
		event.mission = mission;
		return event.buildJson();
	}

	public static JSONObject createSimpleEvent(String itemId, String type, int number, String sessionId, String mission) {
		VirtualCurrencyEvent event = new VirtualCurrencyEvent();
		event.sessionId = sessionId;
		event.itemId = itemId;
		event.type = type;
		event.number = number;
		event.operateType = "1";
		event.mission = mission;
		return event.buildJson();
	}

	public static JSONObject createReasonEvent(String itemId, String type, int number, String reason, String sessionId, String mission) {
		VirtualCurrencyEvent event = new VirtualCurrencyEvent();
		event.sessionId = sessionId;
		event.itemId = itemId;
		event.type = type;
		event.number = number;
		event.operateType = "2";
		event.mission = mission;
		event.reason = reason;
		return event.buildJson();
	}

	JSONObject buildJson() {
	    String channel = MLInstallation.getChannel();
        // Only null is rejected, so an empty channel passes; DeviceParamsBuilder rejects both with
        // TextUtils.isEmpty.
        if (null == channel) {
            throw MLExceptionHandler.channelNotSetUp();
        }
	    Context context = DalvoMex.getApplicationContext();
	    // The user id is read at build time, so it is the user who is current when the event is
	    // created.
	    String userId = MLUser.getCurrentUserId();
		return new JSONBuilder()
				.putAlways("uuid", MLUtils.getUUID())
				.putAlways("sessionId", sessionId)
				.putAlways("appId", DalvoMex.getApplicationId())
                .putAlways("channel", channel)
				.putAlways("appVersion", ManifestInfo.getAppVersion(context))
				.putAlways("installationId", MLInstallation.getInstallationId())
				.putAlways("userId", userId)
				.putAlways("itemId", itemId)
				.putAlways("type", type)
				.putAlways("number", number)
				.putAlways("virtualCurrencyAmount", virtualCurrencyAmount)
				.putAlways("operateType", operateType)
				.putAlways("reason", reason)
				.putAlways("mission", mission)
				.putAlways("timestamp", timestamp())
				.build();
	}


}
