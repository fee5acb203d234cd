/*
 * Keeps the device registered with Google Cloud Messaging and stores the token on the current
 * MLInstallation. onCreate reuses the installation's token only while the stored app version and
 * the stored MD5 hash of the sender ids both still match; otherwise it registers on a background
 * task. The sender ids come from the manifest meta-data value after its "id:" prefix, extended
 * with ids set in code. After the installation saves, the version and hash are written to
 * preferences, which is what lets the next onCreate accept the token.
 */
package com.dalvomex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

import java.util.Arrays;
import java.util.Set;

public class GCMPushJob extends PushAdapter {


    private static final String TAG = "ML[GCMPushJob]";
    private static final String GCM_APP_VERSION = "gcm_appVersion";
    private static final String GCM_SENDER_ID = "gcm_senderId";
    private static final String SENDER_ID_EXTRA = "com.dalvomex.push.gcm_sender_id";
    private static final String SENDER_ID_EXTRA_PREFIX = "id:";
    /**
     * Created in onCreate, and again in the background task if it is still null there.
     */
    private GoogleCloudMessaging gcm;
    private String regId;

    public GCMPushJob(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        gcm = GoogleCloudMessaging.getInstance(context);
        regId = getRegistrationId(context);
        // getRegistrationId returns either a non-empty token or "", never null, so isEmpty decides
        // whether to register.
        if (regId.isEmpty()) {
            registerInBackground();
        }
    }

    /**
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No work is done per start; the value only asks the system to recreate the service after
        // it is killed.
        return Service.START_STICKY;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the application needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        // In case previously installation exists
        MLInstallation currentInstallation = MLInstallation.getCurrentInstallation();
        String registrationId = currentInstallation.getDeviceToken();
        if (TextUtils.isEmpty(registrationId)) {
            MLLog.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.

        String registeredVersion = PreferencesUtils.getString(context, DalvoMex.getPreferencesName(), GCM_APP_VERSION, null);
        String currentAppVersion = ManifestInfo.getAppVersion(context);
        // With nothing stored, the preference read gives null, which never equals the current
        // version, so a first run registers.
        if (!currentAppVersion.equals(registeredVersion)) {
            MLLog.i(TAG, "App version has changed.");
            return "";
        }
        String registeredSenderId = PreferencesUtils.getString(context, DalvoMex.getPreferencesName(), GCM_SENDER_ID, null);
        // Preferences hold only the MD5 of the joined sender list, so adding an id in code changes
        // the hash and forces a new registration.
        String currentSenderId = Md5.encode(getSenderId());
        if (!currentSenderId.equals(registeredSenderId)) {
            MLLog.i(TAG, "Sender id has changed.");
            return "";
        }
        return registrationId;
    }

    private String getSenderId() {
        Bundle metaData = ManifestInfo.getApplicationMetaData(context);
        if (metaData == null) {
            return null;
        }
        String senderId = metaData.getString(SENDER_ID_EXTRA);
        if (MLUtils.isNotNullAndNotEmpty(senderId) && senderId.startsWith(SENDER_ID_EXTRA_PREFIX)) {
            senderId = senderId.substring(SENDER_ID_EXTRA_PREFIX.length());

            // Manifest "id:111,222" with code ids {222, 333} yields "111,222,333"; the split is on
            // commas only, so spaces around ids stay and defeat the duplicate check.
            String[] manifestIds = senderId.split(",");
            Set<String> set = DalvoMex.getSenderIds();
            StringBuilder senderIds = new StringBuilder();
            senderIds.append(senderId);

            // append the sender ids set in code that the manifest doesn't list yet
            for (String s : set) {
                if (!Arrays.asList(manifestIds).contains(s)) {
                    senderIds.append(",").append(s);
                }
            }

            MLLog.i(TAG,"Using sender id " + senderIds.toString());
            return senderIds.toString();

        } else if (MLUtils.isNotNullAndNotEmpty(senderId)) {
            // A value without the prefix is only logged, and null is returned as when the value is
            // absent.
            MLLog.e(TAG, "\"Found " + SENDER_ID_EXTRA + "<meta-data> element with value \\\"\"" + senderId.toString() + "\"\\\"," + " but the value is missing the expected \\\"" + SENDER_ID_EXTRA_PREFIX + "\\\" " + "\" + \"prefix.\")");
        }
        return null;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Once the installation is saved, stores the app version and the sender id hash
     * in the application's shared preferences.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // A null sender list throws here and lands in the catch below, which still
                    // saves the installation.
                    final String senderId = getSenderId();
                    if (null == senderId) {
                        throw new IllegalStateException("The senderId is not set up.");
                    }
                    // The whole comma-joined list goes as a single array element; the call blocks,
                    // which is why it runs in doInBackground.
                    regId = gcm.register(new String[]{senderId});
                    msg = "Device registered, registration ID=" + regId + ", using sender id " + senderId;

                    MLInstallation installation = MLInstallation.getCurrentInstallation();
                    installation.setDeviceToken(regId);
                    installation.useGCM();
                    MLInstallationManager.saveInBackground(installation, new SaveCallback() {
                        @Override
                        public void done(MLException e) {
                            // Preferences change only after a successful save, so a failed save
                            // leaves the old values and the next onCreate registers again.
                            if (e == null) {
                                String currentAppVersion = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
                                PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), GCM_APP_VERSION, currentAppVersion);
                                PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), GCM_SENDER_ID, Md5.encode(senderId));
                            }
                        }
                    });
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                    MLInstallation installation = MLInstallation.getCurrentInstallation();

                    // On any failure the installation is saved with whatever token it already
                    // held.
                    MLInstallationManager.saveInBackground(installation);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread once doInBackground returns, logging either the success
                // text or the error text.
                MLLog.i(TAG, "Receive gcm register msg: " + msg);
            }
        }.execute(null, null, null);
    }


}
