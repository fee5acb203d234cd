/*
 * Represents this device's installation record (class "_Installation") and keeps one process-wide
 * current instance. getCurrentInstallation returns the in-memory instance if there is one,
 * otherwise restores it from the "currentInstallation" file in the SDK directory, and otherwise
 * creates a new one filled with device info. The installationId is mirrored in shared preferences
 * and in cachedInstallationId, and syncInstallationId copies the object's field into them after a
 * disk load, a fetch and a save. For the current instance, beforeSave refreshes the time zone, app
 * and device fields, and handleSaveResult writes the object back to disk.
 */
package com.dalvomex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

@MLClassName("_Installation")
public class MLInstallation extends MLObject {
    private static final String TAG = "ML[MLInstallation]";
    /**
     * isKeyMutable refuses these keys, so the class writes them itself through putInternal.
     */
    static final List<String> reservedKeys = new ArrayList<String>(Arrays.asList("deviceType",
            "installationId", "channels", "timeZone", "deviceToken", "appIdentifier", "appName",
            "appVersion", "deviceModel", "deviceName", "osVersion", "deviceId", "locale", "language", "sdkVersion", "carrierName"));
    /**
     * Guards currentInstallation and cachedInstallationId. It is a static lock even though the
     * cached id is an instance field.
     */
    private static final Object lock = new Object();
    private static MLInstallation currentInstallation;
    private String cachedInstallationId; // SYNCHRONIZED on lock

    public static MLInstallation getCurrentInstallation() {
        return getCurrentInstallation(MLInstallation.class);
    }

    /**
     * Takes the class monitor and then the instance's mutex while reading the field.
     */
    public synchronized static String getCurrentInstallationId() {
        MLInstallation installation = getCurrentInstallation();
        synchronized (installation.mutex) {
            return installation.getInstallationId();
        }
    }

    public synchronized static Date getCurrentInstallationCreatedAt() {
        MLInstallation installation = getCurrentInstallation();
        synchronized (installation.mutex) {
            return installation.getCreatedAt();
        }
    }

    public static String getCurrentAnalyticsChannel() {
        MLInstallation installation = getCurrentInstallation();
        synchronized (installation.mutex) {
            // The channel comes from the app manifest each time, not from a field stored on the
            // object.
            return installation.getChannel();
        }
    }

    protected String getChannel() {
        Context context = DalvoMex.getApplicationContext();
        return ManifestInfo.getChannel(context);
    }

    /**
     * Lookup order: in-memory instance, then the JSON file on disk, then a new object. Only a new
     * object gets fillDeviceInfo here; a loaded one is refreshed in beforeSave().
     */
    @SuppressWarnings("unchecked")
    static public <T extends MLInstallation> T getCurrentInstallation(Class<T> subclass) {
        // The lock is held only to read the current instance here and to publish it at the end.
        // Loading and creating happen outside it.
        MLInstallation current;
        synchronized (lock) {
            current = currentInstallation;
        }

        if (current != null) {
            // cast throws ClassCastException if the cached instance is not of the requested class.
            return subclass.cast(current);
        }

        FileHandle file = FileHandles.absolute(DalvoMex.getSDKDir(), "currentInstallation");

        boolean loadedFromDisk = false;
        if (file.exist()) {
            JSONObject data = file.tryReadJSONObject();
            // A file that is missing, unreadable or holds an empty JSON object falls through to
            // creating a new installation.
            if (data != null && data.length() > 0) {
                current = (MLInstallation) createFromJson(data);
            }
        }

        if (current == null) {
            if (null != subclass) {
                current = create(subclass);
            } else current = create(MLInstallation.class);

            current.fillDeviceInfo();
        } else {
            loadedFromDisk = true;
        }

        if (loadedFromDisk) {
            // After a disk load, the preference is brought in line with the installationId stored
            // in the file.
            current.syncInstallationId();
        }
        synchronized (lock) {
            currentInstallation = current;
        }
        return (T) current;
    }

    /**
     * Does nothing when the object has no installationId. Otherwise the preference is overwritten
     * when it differs. For example, field "A" and preference "B" leave the preference as "A".
     * getOrCreateInstallationId may first create and store a UUID, which the field then replaces.
     */
    private void syncInstallationId() {
        String fieldId = getInstallationId();
        String cachedId = getOrCreateInstallationId();

        boolean unsetId = (fieldId == null || fieldId.length() == 0);

        if (!unsetId) {
            if (!fieldId.equals(cachedId)) {
                saveInstallationId(fieldId);
            }
        }
    }

    /**
     * Looks first in memory, then in preferences under "installationId", then creates a new UUID
     * that is saved at once. Later calls therefore return the same id.
     */
    private String getOrCreateInstallationId() {
        synchronized (lock) {
            if (cachedInstallationId == null) {
                cachedInstallationId = PreferencesUtils.getString(DalvoMex.getApplicationContext(),
                        DalvoMex.getPreferencesName(), "installationId", null);
            }

            if (cachedInstallationId == null) {
                cachedInstallationId = MLUtils.getUUID();
                saveInstallationId(cachedInstallationId);
            }
            return cachedInstallationId;
        }
    }

    /**
     * The preference and the cache are updated together under the lock, so the two do not drift
     * apart.
     */
    private void saveInstallationId(String newInstallationId) {
        synchronized (lock) {
            PreferencesUtils.putString(DalvoMex.getApplicationContext(),
                    DalvoMex.getPreferencesName(), "installationId", newInstallationId);
            cachedInstallationId = newInstallationId;
        }
    }

    @Override
    void handleFetchResult(JSONObject json) {
        super.handleFetchResult(json);
        // Only the current instance re-syncs the stored id after a fetch.
        if (isCurrentInstallation()) {
            syncInstallationId();
        }
    }

    private static MLObject createFromJson(JSONObject json) {
        // The parsed JSON only decides whether to continue. The returned object is rebuilt by
        // getFromDisk from the same file.
        String className = json.optString("className");
        if (null == className) {
            return null;
        }
        // The file holds the form saveToDisk writes; MLObject.getFromDisk restores it with its
        // pending operations.
        return getFromDisk("currentInstallation");
    }

    /**
     * Removes only the stored copies: the preference and the disk file. The in-memory instance and
     * the cached id are left as they are. resetCurrent clears the in-memory instance.
     */
    synchronized static void deleteInvalidInstallationId() {
        PreferencesUtils.remove(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), "installationId");
        FileHandles.absolute(DalvoMex.getSDKDir(), "currentInstallation").delete();
    }

    /**
     * The next getCurrentInstallation then reloads from disk or creates a new installation.
     */
    static void resetCurrent() {
        synchronized (lock) {
            currentInstallation = null;
        }
    }

    public static MLQuery<MLInstallation> getQuery() {
        return MLQuery.getQuery(MLInstallation.class);
    }

    void setPushType(String pushType) {
        // Empty or null push types are ignored, keeping any existing value.
        if (!TextUtils.isEmpty(pushType)) {
            putInternal("pushType", pushType);
        }
    }

    public void useGCM() {
        // The put is skipped when the type is already "gcm", so an unchanged value is not written
        // again.
        if (!this.has("pushType") || !this.getString("pushType").equals("gcm")) {
            this.setPushType("gcm");
        }

    }

    public void useLpnsPush() {
        if (!this.has("pushType") || !this.getString("pushType").equals("lpns")) {
            this.setPushType("lpns");
        }

    }

    public String getDeviceToken() {
        return this.getString("deviceToken");
    }

    public void setDeviceToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            putInternal("deviceToken", token);
        }

    }

    /**
     * Fills the time zone, then app info, then device info, then calls the onInit hook so
     * subclasses can add fields last.
     */
    private void initFields() {
        fillTimeZone();
        fillAppInfo();
        fillDeviceInfo();

        onInit();
    }

    protected void onInit() {

    }


    @Override
    void validateSave() {
        super.validateSave();
    }

    @Override
    public void beforeSave() {
        super.beforeSave();

        // Only the current installation refreshes its device and app fields. Other instances save
        // as they are.
        if (isCurrentInstallation()) {
            initFields();
        }
    }

    private boolean isCurrentInstallation() {
        synchronized (lock) {
            return this == currentInstallation;
        }
    }

    private void fillDeviceInfo() {
        // deviceType and installationId are written only when missing. Every later field is
        // compared with its stored value and written only when it has changed.
        if (!this.has("deviceType")) {
            this.putInternal("deviceType", "android");
        }

        if (!this.has("installationId")) {
            this.putInternal("installationId", this.getOrCreateInstallationId());
        }

        String deviceModel = DeviceInfo.getDeviceModel();
        if (!deviceModel.equals(this.getString("deviceModel"))) {
            this.putInternal("deviceModel", deviceModel);
        }

        String deviceId = DeviceInfo.getDeviceId(DalvoMex.getApplicationContext());
        if (!deviceId.equals(this.getString("deviceId"))) {
            this.putInternal("deviceId", deviceId);
        }

        String osVersion = DeviceInfo.getOSVersion();
        if (!osVersion.equals(this.getString("osVersion"))) {
            this.putInternal("osVersion", osVersion);
        }

        String deviceName = DeviceInfo.getDeviceName();
        if (!deviceName.equals(this.getString("deviceName"))) {
            this.putInternal("deviceName", deviceName);
        }

        String language = DeviceInfo.getLanguage();
        if (!language.equals(this.getString("language"))) {
            this.putInternal("language", language);
        }

        String locale = DeviceInfo.getNational();
        if (!locale.equals(this.getString("locale"))) {
            this.putInternal("locale", locale);
        }

        String carrier = DeviceInfo.getCarrier(DalvoMex.getApplicationContext());
        if (!carrier.equals(this.getString("carrierName"))) {
            this.putInternal("carrierName", carrier);
        }

        // The MAC address is the only device value checked for null before comparing.
        String mac = DeviceInfo.getMACAddress(DalvoMex.getApplicationContext());

        if (null != mac && !MLUtils.equals(mac, getString("mac"))) {
            putInternal("mac", mac);
        }
    }

    /**
     * True only when a stored sdkVersion exactly equals DalvoMex.SDK_VERSION. A missing key counts
     * as out of date.
     */
    boolean isSdkVersionCurrent() {
        if (!this.has("sdkVersion")) {
            return false;
        }
        return DalvoMex.SDK_VERSION.equals(this.getString("sdkVersion"));
    }

    void subscribe(String channel) {
        this.addToField("channels", channel);
    }

    void unSubscribe(String channel) {
        // Removing a channel queues a RemoveOperation, and subscribe queues an AddOperation.
        // setChannels instead replaces the whole list with one channel.
        this.putInternal("channels", new RemoveOperation(Collections.singletonList(channel)));
    }

    void setChannels(String channel) {
        this.putCollection("channels", Collections.singletonList(channel));
    }

    private void addToField(String key, Object value) {
        this.putInternal(key, new AddOperation(Collections.singletonList(value)));
    }

    private void putCollection(String key, Collection<?> value) {
        this.putInternal(key, new SetOperation(value));
    }

    private void fillAppInfo() {
        PackageManager pm = DalvoMex.getApplicationContext()
                .getPackageManager();

        String packageName = DalvoMex.getApplicationContext()
                .getPackageName();

        // If the package can't be found, all three app fields keep their old values, but
        // sdkVersion below is still updated.
        try {
            String appVersion = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
            CharSequence appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA));
            if (packageName != null && !packageName.equals(this.getString("appIdentifier"))) {
                this.putInternal("appIdentifier", packageName);
            }

            if (appName != null && !appName.equals(this.getString("appName"))) {
                this.putInternal("appName", appName);
            }

            if (appVersion != null && !appVersion.equals(this.getString("appVersion"))) {
                this.putInternal("appVersion", appVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "cannot load PackageInfo");
        }

        String sdkVersion = DalvoMex.SDK_VERSION;
        if (!this.isSdkVersionCurrent()) {
            this.putInternal("sdkVersion", sdkVersion);
        }
    }

    String getAppVersion() {
        return this.getString("appVersion");
    }

    private void fillTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        String tzname = tz.getID();
        // An ID is accepted only when the character with code 47 appears after its first position,
        // or when it is exactly "GMT". Any other ID leaves the stored timeZone unchanged.
        boolean validTzname = tzname.indexOf(47) > 0 || tzname.equals("GMT");
        if (validTzname && !tzname.equals(this.getSavedTimeZone())) {
            this.putInternal("timeZone", tzname);
        }

    }

    private String getSavedTimeZone() {
        if (!this.has("timeZone")) {
            return null;
        } else {
            Object tz = this.get("timeZone");
            // A stored non-string value is treated as no saved time zone, so fillTimeZone
            // overwrites it.
            return tz instanceof String ? (String) tz : null;
        }
    }

    public String getInstallationId() {
        return this.getString("installationId");
    }

    @Override
    void handleSaveResult(JSONObject json, Map<String, FieldOperation> operations) {
        super.handleSaveResult(json, operations);
        // Every successful server response for the current installation rewrites the disk copy and
        // re-syncs the installationId preference.
        if (isCurrentInstallation()) {
            persistCurrent(this);
        }
    }

    private static void persistCurrent(MLInstallation inst) {
        // The disk copy is written before the id is synced.
        inst.saveToDisk("currentInstallation");
        inst.syncInstallationId();
    }

    @Override
    boolean isKeyMutable(String key) {
        // A key must pass MLObject's own check and must also not be one of reservedKeys.
        return super.isKeyMutable(key) && !reservedKeys.contains(key);
    }
}
