/*
 * Gathers device, app and installation attributes into one flat map, keyed by the names the server
 * reads, for use as request parameters. The caller supplies only the device token; every other
 * value is read from the installation, the manifest or the device utilities each time the method
 * is called.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.dalvomex.MLInstallation;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ManifestInfo;

import java.util.HashMap;
import java.util.Map;

public class DeviceParamsBuilder extends BaseParamsBuilder {
	
	public Map<String, Object> buildDeviceParams(String deviceToken) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", deviceToken);

        params.put("appId", DalvoMex.getApplicationId());
        params.put("national", DeviceInfo.getNational());
        String channel = MLInstallation.getChannel();
        // TextUtils.isEmpty rejects both null and "", so no map is returned without a usable
        // channel. The event builders check only for null. The lookups after this line run only
        // once the check passes.
        if (TextUtils.isEmpty(channel)) { throw MLExceptionHandler.channelNotSetUp(); }
        params.put("channel", channel);
        params.put("os", DeviceInfo.getDeviceType());
        params.put("osVersion", DeviceInfo.getOSVersion());

        params.put("appUserId", MLInstallation.getInstallationId());
        Context context = DalvoMex.getApplicationContext();
        params.put("deviceId", DeviceInfo.getDeviceId(context));
        params.put("deviceModel", DeviceInfo.getDeviceModel());
        params.put("network", DeviceInfo.getNetwork(context));
        params.put("carrier", DeviceInfo.getCarrier(context));
        params.put("appVersion", ManifestInfo.getAppVersion(context));
        params.put("language", DeviceInfo.getLanguage());
        params.put("resolution", DeviceInfo.getResolution(context));
        params.put("sdkVersion", DalvoMex.sdkVersion);

        return params;
	}

}
