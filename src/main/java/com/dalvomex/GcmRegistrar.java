/*
 * Obtains a GCM registration token for this device and stores it as the current installation's
 * device token. register reuses the installation's stored token only while it is still valid;
 * otherwise it requests a new one on a background thread. A stored token is valid only when it is
 * non-empty, the app version saved in preferences matches the current one, and the saved MD5 of
 * the sender id matches the MD5 of the manifest's sender id. Those two preference values are
 * written only after the installation with the new token saves successfully, which is what lets
 * later checks accept the token.
 */
package com.dalvomex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

class GcmRegistrar {
    private static final String TAG = "ML[GcmRegistrar]";

    private static final String SENDER_ID_EXTRA = "com.dalvomex.push.gcm_sender_id";
    private static final String SENDER_ID_EXTRA_PREFIX = "id:";

    private static final String GCM_APP_VERSION = "gcm_appVersion";
    private static final String GCM_SENDER_ID = "gcm_senderId";

    private Context context;
    private GoogleCloudMessaging gcm;
    private String regId;


    GcmRegistrar(Context context) {
        this.context = context;
    }

    public static void register(Context context) {
        GcmRegistrar gcmRegistrar = new GcmRegistrar(context);
        gcmRegistrar.gcm = GoogleCloudMessaging.getInstance(context);
        gcmRegistrar.regId = gcmRegistrar.getRegistrationId(context);

        // getRegistrationId returns "" rather than null on every rejection path, so an empty
        // result means a new registration is needed.
        if (gcmRegistrar.regId.isEmpty()) {
            gcmRegistrar.registerInBackground();
        }
    }

    /**
     * Reads the sender id from application meta-data, where it must carry the "id:" prefix, which
     * is stripped; for example "id:12345" yields "12345". Returns null when the meta-data is
     * absent, the value is null or empty, or the prefix is missing.
     */
    private String getSenderId() {
        Bundle metaData = ManifestInfo.getApplicationMetaData(context);
        String senderIds = null;
        if (metaData != null) {
            senderIds = metaData.getString(SENDER_ID_EXTRA);
            if (MLUtils.isNotNullAndNotEmpty(senderIds)) {
                if (senderIds.startsWith(SENDER_ID_EXTRA_PREFIX)) {
                    senderIds = senderIds.substring(SENDER_ID_EXTRA_PREFIX.length());
                    senderIds.split(",");
                    MLLog.i(TAG, "Using sender id " + senderIds);
                } else {
                    MLLog.e(TAG, "\"Found com.dalvomex.push.gcm_sender_id"
                            + "<meta-data> element with value" + " \\\"\"" +
                            senderIds + "\"\\\"" + ", but the value is missing the expected \\\""
                            + SENDER_ID_EXTRA_PREFIX + "\\\" " + "\" + \"prefix.\")");
                    senderIds = null;
                }
            } else {
                senderIds = null;
            }
        }
        return senderIds;
    }

    /**
     * Checks run in order: a token must exist, then the app version must match, then the hashed
     * sender id must match. Any failed check returns "", which forces re-registration.
     */
    private String getRegistrationId(Context context) {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        String registrationId = installation.getDeviceToken();
        if (TextUtils.isEmpty(registrationId)) {
            MLLog.i(TAG, "Registration not found.");
            return "";
        }
        //check if app was updated.
        String registeredVersion = PreferencesUtils.getString(context, DalvoMex.getPreferencesName(), GCM_APP_VERSION, null);
        String currentVersion = ManifestInfo.getAppVersion(context);
        // registeredVersion is null until a registration has been saved, and equals(null) is
        // false, so a first run always re-registers.
        if (!currentVersion.equals(registeredVersion)) {
            MLLog.i(TAG, "App version has changed.") ;
            return "";
        }

        //looking for senderId saved in the preferences
        String registeredSenderId = PreferencesUtils.getString(context, DalvoMex.getPreferencesName(), GCM_SENDER_ID, null);
        // Only the MD5 of the sender id is kept in preferences, so the current id is hashed before
        // comparing.
        String currentSenderId = Md5.encode(getSenderId());
        if (!currentSenderId.equals(registeredSenderId)) {
            MLLog.i(TAG, "Sender id has changed.") ;
            return "";
        }
        return registrationId;
    }

    /**
     * Register device in background thread
     */
    private void registerInBackground() {
        // gcm.register is a blocking network call, so it runs in doInBackground. The result
        // message is logged in onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    final String senderId = getSenderId();
                    // A missing sender id is thrown here and caught below, so it ends up as an
                    // "Error :" message instead of a crash.
                    if (null == senderId) {
                        throw new IllegalStateException("The senderId is not set up.");
                    }
                    regId = gcm.register(senderId);
                    msg = "Device registered, " + "registration ID=" + regId + ", using sender id " + senderId;

                    MLInstallation currentInstallation = MLInstallation.getCurrentInstallation();
                    currentInstallation.setDeviceToken(regId);
                    currentInstallation.useGCM();
                    // Preferences are written only when this save reports no error. If the save
                    // fails, the version and sender checks keep failing, and the next register
                    // call tries again.
                    MLInstallationManager.saveInBackground(currentInstallation, new SaveCallback() {
                        @Override
                        public void done(MLException e) {
                            if (e == null) {
                                String currentVersion = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
                                PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), GCM_APP_VERSION, currentVersion);
                                PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), GCM_SENDER_ID, Md5.encode(senderId));
                            }
                        }
                    });
                } catch (Exception ex) {
                    // On any failure the installation is still saved in the background, without a
                    // new token.
                    msg = "Error :" + ex.getMessage();
                    MLInstallation currentInstallation = MLInstallation.getCurrentInstallation();
                    MLInstallationManager.saveInBackground(currentInstallation);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                MLLog.i(TAG, "Receive gcm register msg: " + msg);
            }
        }.execute(null, null, null);
    }
}
