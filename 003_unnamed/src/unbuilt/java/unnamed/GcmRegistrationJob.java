/*
 * Starts GCM push registration only when no reusable registration id exists.
 * getStoredRegistrationId accepts the installation's device token only if both the app version and
 * the MD5 of the sender id match the values GcmSaveCallback stored after the last successful save.
 * Otherwise register hands off to GcmRegisterTask, which fills in gcm and registrationId.
 */
package unnamed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLLog;
import com.dalvomex.DalvoMex;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

public class GcmRegistrationJob extends PushJob {

    /**
     * Package-visible so GcmRegisterTask can read and assign both fields.
     */
    GoogleCloudMessaging gcm;
    String               registrationId;

    public GcmRegistrationJob(Context ctx) {
        super(ctx);
    }

    @Override
    public int handleIntent(Intent intent, int flags, int startId) {

        // The intent is ignored; START_STICKY asks Android to recreate the service if it is
        // killed.
        return Service.START_STICKY;
    }

    @Override
    public void start() {
        gcm = GoogleCloudMessaging.getInstance(context);
        registrationId = getStoredRegistrationId(context);

        // For a missing token, a changed version and a changed sender id alike,
        // getStoredRegistrationId returns "", never null, so this check covers all three.
        if (registrationId.isEmpty()) {
            register();
        }
    }

    private String getStoredRegistrationId(Context context) {
        String registrationId = MLInstallation.getCurrentInstallation().getDeviceToken();
        if (TextUtils.isEmpty(registrationId)) {
            MLLog.i("ML[GCMPushJob]", "Registration not found.");
            return "";
        }

        // Ignore the stored registration ID if the app version has changed.
        String registeredVersion = PreferencesUtils.getString(context, DalvoMex.getConfigFileName(), "gcm_appVersion", null);
        String currentVersion = ManifestInfo.getAppVersion(context);
        if (!currentVersion.equals(registeredVersion)) {
            MLLog.i("ML[GCMPushJob]", "App version has changed.");
            return "";
        }

        String registeredSenderId = PreferencesUtils.getString(context, DalvoMex.getConfigFileName(), "gcm_senderId", null);
        // The stored sender id is an MD5 hash, so the current id is hashed before comparing.
        String sedId = Md5.encode(getSenderId());
        if (!sedId.equals(registeredSenderId)) {
            MLLog.i("ML[GCMPushJob]", "Sender id has changed.");
            return "";
        }
        return registrationId;
    }

    final String getSenderId() {

        Bundle bundle = ManifestInfo.getApplicationMetaData(context);

        if (null != bundle) {
            String rawSenderId = bundle.getString("com.dalvomex.push.gcm_sender_id");

            // Only values with the "id:" prefix are accepted, and the prefix is stripped: "id:123"
            // yields "123". A non-empty value without the prefix is logged as an error and returns
            // null, the same as a missing bundle or key.
            if (MLUtils.isNotNullAndNotEmpty(rawSenderId) && rawSenderId.startsWith("id:")) {
                String senderId = rawSenderId.substring("id:".length());
                MLLog.i("ML[GCMPushJob]","Using sender id " + senderId);

                return senderId;
            }

            if (MLUtils.isNotNullAndNotEmpty(rawSenderId)) {
                String errorString = "\"Found "
                        + "com.dalvomex.push.gcm_sender_id" + "<meta-data> element with value \\\"" + "\""
                        + rawSenderId + "\"\\\"," + " but the value is missing the expected \\\""
                        + "id:" + "\\\" " + "\" +" + " \"prefix.\")";
                MLLog.e("ML[GCMPushJob]", errorString);
            }
        }
        return null;
    }

    private void register() {
        new GcmRegisterTask(this).execute((Void)null,(Void)null,(Void)null);
    }
}
