/*
 * Obtains a GCM registration token for this device and stores it on the current installation.
 * onStart reuses the installation's device token unless the token is empty, the app version
 * differs from the one saved after the last registration, or the MD5 of the manifest sender id
 * differs from the saved hash. In any of those cases, register runs on a background AsyncTask.
 * After the installation saves, the app version and sender-id hash are written to preferences, and
 * the next onStart compares against those values.
 */
package com.dalvomex.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLInstallationManager;
import com.dalvomex.MLLog;
import com.dalvomex.DalvoMex;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

public class GcmRegistrationJob extends ContextBoundService {
    private GoogleCloudMessaging gcmClient;
    private String registrationId;

    public GcmRegistrationJob(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        // The client is created before the check so that register can reuse it.
        gcmClient = GoogleCloudMessaging.getInstance(context);
        registrationId = getStoredRegistrationId(context);
        if (registrationId.isEmpty()) {
            register();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks Android to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    /**
     * Returns an empty string to force registration. A stored version of null never equals the
     * current one, so a token saved without the preference values is treated as stale.
     */
    private String getStoredRegistrationId(final Context context) {
        String gcmRegistrationId = MLInstallation.getCurrentInstallation().getDeviceToken();
        if (TextUtils.isEmpty(gcmRegistrationId)) {
            MLLog.i("ML[GCMPushJob]", "Registration not found.");
            return "";
        }

        String storedVersion = PreferencesUtils.getString(context, DalvoMex.getConfigPrefsName(), "gcm_appVersion", null);
        String currentVersion = ManifestInfo.getAppVersion(context);
        if (!currentVersion.equals(storedVersion)) {
            MLLog.i("ML[GCMPushJob]", "App version has changed.");
            return "";
        }
        String storedSenderId = PreferencesUtils.getString(context, DalvoMex.getConfigPrefsName(), "gcm_senderId", null);
        String currentSenderId = getSenderId();
        // Only the hash of the sender id is kept in preferences, so the comparison hashes the
        // current id.
        if (!Md5.encode(currentSenderId).equals(storedSenderId)) {
            MLLog.i("ML[GCMPushJob]", "Sender id has changed.");
            return "";
        }
        return gcmRegistrationId;
    }

    /**
     * Reads the sender id from application meta-data, where it must carry an id: prefix. Example:
     * id:12345 yields 12345. A value without the prefix logs an error and yields null, and missing
     * meta-data or a missing value also yields null.
     */
    private String getSenderId() {
        String senderId = null;
        Bundle applicationMetadata = ManifestInfo.getApplicationMetaData(context);
        if (applicationMetadata != null) {
            String metaValue = applicationMetadata.getString("com.dalvomex.push.gcm_sender_id");
            if (MLUtils.isNotNullAndNotEmpty(metaValue) && metaValue.startsWith("id:")) {
                String replacedString = metaValue.substring(3);
                senderId = new StringBuilder().append(replacedString).toString();
                MLLog.i("ML[GCMPushJob]", "Using sender id " + senderId);
            } else if (MLUtils.isNotNullAndNotEmpty(metaValue)) {
                MLLog.e("ML[GCMPushJob]", "\"Found com.dalvomex.push.gcm_sender_id<meta-data> element with value \\\"\""
                        + metaValue + "\"\\\"," + " but the value is missing the expected \\\""
                        + "id:" + "\\\" \" + \"prefix.\")");
                return null;
            }
        }
        return senderId;
    }

    /**
     * Runs registration off the main thread and logs the resulting message in onPostExecute on the
     * main thread.
     */
    private void register() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                return registerInBackground(voids);
            }

            protected String registerInBackground(Void... voids) {
                String msg = "";
                try {
                    if (gcmClient == null) {
                        gcmClient = GoogleCloudMessaging.getInstance(context);
                    }
                    final String senderId = getSenderId();
                    // A null sender id ends registration through the catch block below.
                    if (null == senderId) {
                        throw new IllegalStateException("The senderId is not set up.");
                    }
                    registrationId = gcmClient.register(senderId);
                    msg = "Device registered, registration ID=" + registrationId + ", using sender id " + senderId;
                    MLInstallation installation = MLInstallation.getCurrentInstallation();
                    installation.setDeviceToken(registrationId);
                    installation.useGcmPush();
                    // Preferences are written only if the save succeeds. After a failed save, the
                    // stored values still describe the earlier state, so the next onStart finds a
                    // mismatch and registers again.
                    MLInstallationManager.saveInBackground(installation, new
                            SaveCallback() {

                                @Override
                                public void done(MLException e) {
                                    if (null == e) {
                                        String gcmAppVersion = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
                                        PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getConfigPrefsName(), "gcm_appVersion", gcmAppVersion);
                                        PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getConfigPrefsName(), "gcm_senderId", Md5.encode(senderId));
                                    }
                                }
                            });
                } catch (Exception ex) {
                    // On any failure, including a missing sender id, the installation is still
                    // saved without a callback, and the error text becomes the logged message.
                    msg = "Error :" + ex.getMessage();
                    MLInstallation installation = MLInstallation.getCurrentInstallation();
                    MLInstallationManager.saveInBackground(installation);
                }
                return msg;
            }

            protected void logResult(String msg) {
                MLLog.i("ML[GCMPushJob]", "Receive gcm register msg: " + msg);
            }

            @Override
            protected void onPostExecute(String msg) {
                logResult(msg);
            }
        }.execute(null, null, null);
    }
}
