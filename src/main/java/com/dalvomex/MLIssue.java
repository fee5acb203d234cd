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

/**
 * Used to submit new issue from app to ML Cloud <br>
 * Usage Example:<br>
 * <pre>
 *         MLIssue issue = new MLIssue();
 *         issue.setContent(getIssueContent());
 *         issue.setUserInfo(getUserName(), getUserEmail());
 *         if (getAttachUrl() != null) {
 *             issue.addAttach(getAttachUrl());
 *         }
 *         MLIssueManager.saveInBackground(issue, ...);
 * </pre>
 */
@MLClassName("_Issue")
public class MLIssue extends MLObject {
    private static final String TAG = MLIssue.class.getName();

    /**
     * The "langCode" literal in MLIssueManager.saveInBackground must match KEY_LANG_CODE, or
     * getLangCode will read a different key.
     */
    private final String KEY_TITLE = "title";
    private final String KEY_CONTENT = "content";
    private final String KEY_PLATFORM = "platform";
    private final String KEY_ATTACH = "attach";
    private final String KEY_INSTALLATION_ID = "installId";
    private final String KEY_USER_NAME = "userName";
    private final String KEY_EMAIL = "email";
    private final String KEY_USER_INFO = "userInfo";
    private final String KEY_LANG_CODE = "langCode";
    private final String KEY_TZ = "tz";
    private final String KEY_STATUS = "status";

    private final String KEY_MSGS = "msgs";
    private final String KEY_DEVICE_INFO = "deviceInfo";

    /**
     * Enumerations for the status in an issue
     */
    public enum Status {
        /**
         * Issues been reviewed, in handling
         */
        IN_PROGRESS("1"),
        /**
         * Issues that developers don't need to solve or real solving
         */
        REJECTED("3"),
        /**
         * Done application problem
         */
        RESOLVED("2"),
        /**
         * Initiative to close the user the user the submitted problem
         */
        CLOSE_BY_APP_USER("4"),
        /**
         * Automatically closed by the system if the development party has not replied due to the end-user question
         */
        CLOSE_BY_SYSTEM("5"),
        /**
         * CREATED is also what getStatus returns for any non-null code it does not recognise, not
         * only for "0".
         */
        CREATED("0");

        String code;

        /**
         * Declaration order does not follow the codes (REJECTED "3" comes before RESOLVED "2"), so
         * ordinal() never matches the code; persist and compare with getCode().
         */
        Status(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Maps a stored code back to a Status. A null code gives null, "1" to "5" map to their
         * constants, and anything else, including "0", gives CREATED.
         */
        public static Status getStatus(String code) {
            if (code == null) {
                return null;
            }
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
            }
            return CREATED;
        }
    }

    /**
     * gather the device info
     * <p>
     * Usage:<br>
     * <pre>
     *         MLIssue issue = new MLIssue();
     *         issue.updateDeviceInfo();
     * </pre>
     */
    public void updateDeviceInfo() {
        // Device info is gathered only once per issue. Later calls, including the one made on
        // every save, keep the first snapshot.
        if (has(KEY_DEVICE_INFO)) {
            return;
        }

        JSONObject deviceInfo = new JSONObject();
        try {
            PackageManager manager = DalvoMex.getApplicationContext().getPackageManager();
            String packageName = DalvoMex.getApplicationContext().getPackageName();
            String version = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
            String appName = manager.getApplicationLabel(
                    manager.getApplicationInfo(
                            packageName,
                            PackageManager.GET_META_DATA
                    )
            ).toString();

            Context context = DalvoMex.getApplicationContext();

            deviceInfo.put("appId", DalvoMex.getApplicationId());
            deviceInfo.put("appVersion", version);
            deviceInfo.put("appName", appName);

            deviceInfo.put("deviceModel", DeviceInfo.getDeviceMode());
            deviceInfo.put("osVersion", DeviceInfo.getOSVersion());
            deviceInfo.put("deviceType", DeviceInfo.getDeviceType());
            deviceInfo.put("network", DeviceInfo.getNetwork(context));
            deviceInfo.put("national", DeviceInfo.getNational());
            deviceInfo.put("language", DeviceInfo.getLocale());

            deviceInfo.put("sdkVersion", DalvoMex.SDK_VERSION);

            // The key is written only after every field was gathered. If a lookup throws, the key
            // stays absent and the next call tries again.
            put(KEY_DEVICE_INFO, deviceInfo);
        } catch (JSONException e) {
            MLLog.e(TAG, e);
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "cannot load PackageInfo");
        }
    }

    /**
     * @param title the title of the issue
     */
    public void setTitle(String title) {
        put(KEY_TITLE, title);
    }

    /**
     * @param content the content of the issue
     */
    public void setContent(String content) {
        put(KEY_CONTENT, content);
    }

    /**
     * @return the content of the issue
     */
    public String getContent() {
        return getString(KEY_CONTENT);
    }

    /**
     * Set the attachment url of this issue.
     *
     * @param attachUrl Attachment to be added
     */
    public void addAttach(String attachUrl) {
        // Each call stores a new one-element list, so a second call replaces the first attachment
        // rather than adding to it.
        put(KEY_ATTACH, Arrays.asList(attachUrl));
    }

    /**
     * @return the messages and replies in this issue, or null if there are none
     */
    public List<Map<String, Object>> getMessages() {
        // Returns null rather than an empty list when the issue carries no messages; callers must
        // check.
        if (!has(KEY_MSGS)) {
            return null;
        }
        return getList(KEY_MSGS);
    }

    @Override
    void beforeSave() {
        super.beforeSave();
        // Defaults are filled in only while isTransient() is true, so later saves of the same
        // issue do not add them. Values the caller already set are kept.
        if (isTransient()) {
            if (!has(KEY_PLATFORM)) {
                put(KEY_PLATFORM, Arrays.asList("1"));
            }
            // The installation id is left out entirely when it is null or empty, so the key stays
            // absent instead of holding a blank.
            if (!has(KEY_INSTALLATION_ID) && !TextUtils.isEmpty(MLInstallation.getCurrentInstallationId())) {
                put(KEY_INSTALLATION_ID, MLInstallation.getCurrentInstallationId());
            }
        }
    }

    /**
     * Set the user info for the issue
     *
     * @param userName The user name
     * @param email    The user's email(option)
     */
    public void setUserInfo(String userName, String email) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_USER_NAME, userName);
        // The email is omitted when null or empty, but the user name is always stored, even if
        // null. Each call replaces the whole user info map.
        if (!TextUtils.isEmpty(email)) {
            map.put(KEY_EMAIL, email);
        }
        put(KEY_USER_INFO, map);
    }

    /**
     * @return the user info of this issue
     */
    public Map<String, String> getUserInfo() {
        if (has(KEY_USER_INFO)) {
            return getMap(KEY_USER_INFO);
        }
        return null;
    }

    /**
     * Change the status of an issue
     * <p>
     * For example, when the issue is settled, change the status to {@link Status#RESOLVED}
     *
     * @param newStatus the status want to change into
     * @see com.dalvomex.MLIssue.Status
     */
    public void changeStatus(Status newStatus) {
        // A null status throws NullPointerException here.
        put(KEY_STATUS, newStatus.getCode());
    }

    /**
     * @return the current status of this issue
     * @see com.dalvomex.MLIssue.Status
     */
    public Status getStatus() {
        // Gives null when no status string is stored, and CREATED for an unknown code.
        return Status
                .getStatus(getString(KEY_STATUS));
    }

    /**
     * The language code of this issue
     *
     * @return the language code(i.e. zh_CN or en_GB)
     */
    public String getLangCode() {
        // Filled in from the device locale by MLIssueManager.saveInBackground on every save.
        return getString(KEY_LANG_CODE);
    }
}
