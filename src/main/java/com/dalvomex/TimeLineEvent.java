/*
 * Builds JSON records for user timeline events: sign-up, login, logout and session start. Each
 * static factory creates an instance, sets its numeric type and a fixed name, and serialises it
 * with toJSON. toJSON gathers the current user, installation, analytics channel, app version and
 * device details into one object. The record is null when no user is signed in, and an analytics
 * channel must be set up first or toJSON throws.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.JSONDelegate;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

public class TimeLineEvent extends EventuallyDTO {

    private static final String TAG = "ML[TimeLineEvent]";

    /**
     * Numeric codes written to eventType; of these, only signup, login, logout and session start
     * have factory methods in this class.
     */
    static final int TYPE_SIGNUP = 0;
    static final int TYPE_LOGIN = 1;
    static final int TYPE_LOGOUT = 2;
    static final int TYPE_SESSION_START = 3;
    static final int TYPE_PAY = 4;
    static final int TYPE_CUSTOM = 5;

    private static final String UUID = "uuid";
    private static final String APP_ID = "appId";
    private static final String USER_ID = "userId";
    private static final String INSTALLATION_ID = "appUserId";
    private static final String DEVICE_ID = "deviceId";
    private static final String APP_VERSION = "appVersion";
    private static final String OS = "os";
    private static final String CHANNEL = "channel";
    private static final String NATIONAL = "national";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String PAY_SOURCE = "paySource";
    private static final String PAY_MONEY = "payMoney";
    private static final String EVENT_TYPE = "eventType";
    private static final String EVENT_ID = "eventId";
    private static final String EVENT_NAME = "eventName";
    private static final String EVENT_NICKNAME = "eventNickName";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String TIMESTAMP = "timestamp";

    private int eventType;
    private String name;

    /**
     * Hands back toJSON's result directly, so callers receive null rather than a record when no
     * user is signed in.
     */
    static JSONObject onSessionStart() {
        TimeLineEvent timeLineEvent = new TimeLineEvent();
        timeLineEvent.eventType = TYPE_SESSION_START;
        timeLineEvent.name = "sessionStart";
        return timeLineEvent.toJSON();
    }

    static JSONObject onSignup() {
        TimeLineEvent timeLineEvent = new TimeLineEvent();
        timeLineEvent.eventType = TYPE_SIGNUP;
        timeLineEvent.name = "signup";
        return timeLineEvent.toJSON();
    }

    static JSONObject onLogin() {
        TimeLineEvent timeLineEvent = new TimeLineEvent();
        timeLineEvent.eventType = TYPE_LOGIN;
        timeLineEvent.name = "login";
        return timeLineEvent.toJSON();
    }

    static JSONObject onLogout() {
        TimeLineEvent timeLineEvent = new TimeLineEvent();
        timeLineEvent.eventType = TYPE_LOGOUT;
        timeLineEvent.name = "logout";
        return timeLineEvent.toJSON();
    }

    @Override
    JSONObject toJSON() {
        // Checked before the user id, so a missing channel throws even when no user is signed in.
        String channel = MLInstallation.getCurrentAnalyticsChannel();
        if(channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        Context context = DalvoMex.getApplicationContext();
        String userId = MLUser.getCurrentUserId();
        // A signed-out state yields null instead of an exception, unlike the channel check above.
        if(userId == null){
            return null;
        }
        String lpInstallationId = MLInstallation.getCurrentInstallationId();
        // The same name fills eventId, eventName and eventNickName, and the installation id goes
        // under the key appUserId; for example onLogin yields eventType 1 with all three name keys
        // set to "login", plus the value from MLUtils.getUUID under uuid.
        JSONDelegate delegate = new JSONDelegate()
                .putAlways(UUID, MLUtils.getUUID())
                .putAlways(APP_ID, DalvoMex.getApplicationId())
                .putAlways(USER_ID, userId)
                .putAlways(INSTALLATION_ID, lpInstallationId)
                .putAlways(DEVICE_ID, DeviceInfo.getDeviceId(context))
                .putAlways(CHANNEL, channel)
                .putAlways(APP_VERSION, ManifestInfo.getAppVersion(context))
                .putAlways(OS, DeviceInfo.getOSVersion())
                .putAlways(EVENT_TYPE, eventType)
                .putAlways(EVENT_ID, name)
                .putAlways(EVENT_NAME, name)
                .putAlways(EVENT_NICKNAME, name)
                .putAlways(DEVICE_MODEL, DeviceInfo.getDeviceModel())
                .putAlways(NATIONAL, DeviceInfo.getNational());

        return delegate.build();
    }

}
