/*
 * Models a support issue as an MLObject stored under the class name "_Issue", with fields kept
 * under fixed string keys. The nested Status enum maps statuses to the string codes that are saved
 * in the object. updateDeviceInfo fills in app and device details once, and prepareForSave adds
 * platform and installation id only while the object is unsaved. The other methods read and write
 * single fields through the MLObject put, get and has methods.
 */
package com.dalvomex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ManifestInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@MLClassName("_Issue")
public class MLIssue extends MLObject {
    private final static String TAG = MLIssue.class.getName();

    private final String titleKey = "title";
    private final String contentKey = "content";
    private final String platformKey = "platform";
    private final String attachKey = "attach";
    private final String installIdKey = "installId";
    private final String userNameKey = "userName";
    private final String emailKey = "email";
    private final String userInfoKey = "userInfo";
    private final String langCodeKey = "langCode";
    private final String tzKey = "tz";
    private final String statusKey = "status";
    private final String msgsKey = "msgs";
    private final String deviceInfoKey = "deviceInfo";

    /**
     * Declaration order does not follow code order (REJECTED is "3", RESOLVED is "2"), so codes
     * must go through getCode and getStatus and not through ordinal().
     */
    public enum Status {
        IN_PROGRESS("1"), REJECTED("3"), RESOLVED("2"), CLOSE_BY_APP_USER("4"), CLOSE_BY_SYSTEM("5"),
        CREATED("0");

        String code;

        private Status(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }

        /**
         * A null code gives null, but any other unknown code, for example "9" or "", gives
         * CREATED.
         */
        public static Status getStatus(String code) {
            if (code == null) return null;
            if ("1".equals(code)) {
                return IN_PROGRESS;
            } else if ("2".equals(code)) {
                return RESOLVED;
            } else if ("3".equals(code)) {
                return REJECTED;
            } else if ("4".equals(code)) {
                return CLOSE_BY_APP_USER;
            } else if ("5".equals(code)) {
                return CLOSE_BY_SYSTEM;
            } else {
                return CREATED;
            }
        }
    }

    /**
     * Returns early once device info exists, so the details are gathered at most once per object.
     */
    public void updateDeviceInfo() {
        if (has(deviceInfoKey)) return;

        JSONObject deviceInfo = new JSONObject();
        try {
            PackageManager packageManager = DalvoMex.getApplicationContext().getPackageManager();
            String appPackageName = DalvoMex.getApplicationContext().getPackageName();
            String versionName = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
            // getApplicationInfo throws NameNotFoundException before anything is stored, which is
            // caught below.
            String appName = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA)).toString();
            Context mContext = DalvoMex.getApplicationContext();

            deviceInfo.put("appId", DalvoMex.getApplicationId());
            deviceInfo.put("appVersion", versionName);
            deviceInfo.put("appName", appName);
            deviceInfo.put("deviceModel", DeviceInfo.getDeviceModel());
            deviceInfo.put("osVersion", DeviceInfo.getOSVersion());
            deviceInfo.put("deviceType", DeviceInfo.getDeviceType());
            deviceInfo.put("network", DeviceInfo.getNetwork(mContext));
            deviceInfo.put("national", DeviceInfo.getNational());
            deviceInfo.put("language", DeviceInfo.getLocale());
            deviceInfo.put("sdkVersion", DalvoMex.sdkVersion);

            // Stored only after every field has been added, so a failure leaves the key absent and
            // a later call tries again.
            put(deviceInfoKey, deviceInfo);
        } catch (JSONException e) {
            MLLog.e(TAG, e);
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "cannot load PackageInfo");
        }
    }

    public void setTitle(String title) {
        put(titleKey, title);
    }

    public void setContent(String content) {
        put(contentKey, content);
    }

    public String getContent() {
        return getString(contentKey);
    }

    /**
     * Stores a list holding just this one file id under the attach key.
     */
    public void addAttach(String fileId) {
        put(attachKey, Arrays.asList(fileId));
    }

    /**
     * Returns null when the object has no messages, rather than an empty list.
     */
    public List<Map<String, Object>> getMessages() {
        if (!has(msgsKey)) return null;
        return getList(msgsKey);
    }

    // Fills in the platform and installation id for issues not yet saved.
    @Override
    void prepareForSave() {
        super.prepareForSave();

        // Only for objects not yet saved, so an existing issue keeps its platform and installation
        // id.
        if (isTransient()) {
            if (!has(platformKey)) put(platformKey, Arrays.asList("1"));
            // The installation id is skipped when it is empty or null, leaving the key unset.
            if (!has(installIdKey) && !TextUtils.isEmpty(MLInstallation.getCurrentInstallationId())) {
                put(installIdKey, MLInstallation.getCurrentInstallationId());
            }
        }
    }

    /**
     * The user name is always stored, even when null, while the email is added only when not
     * empty.
     */
    public void setUserInfo(String userName, String mail) {
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put(userNameKey, userName);
        if (!TextUtils.isEmpty(mail)) {
            userInfo.put(emailKey, mail);
        }
        put(userInfoKey, userInfo);
    }

    public Map<String, String> getUserInfo() {
        if (has(userInfoKey)) {
            return getMap(userInfoKey);
        }
        return null;
    }

    /**
     * A null status throws NullPointerException at getCode.
     */
    public void changeStatus(Status status) {
        put(statusKey, status.getCode());
    }

    /**
     * A missing status key reaches Status.getStatus as null and gives null.
     */
    public Status getStatus() {
        return Status.getStatus(getString(statusKey));
    }

    public String getLangCode() {
        return getString(langCodeKey);
    }

}
