/*
 * Runs GCM registration off the main thread for a GcmRegistrationJob and writes the
 * GoogleCloudMessaging instance and the registration id back into the job's fields. On success it
 * sets the id as the installation's device token and saves the installation with a
 * GcmSaveCallback. On any exception it still saves the installation, but without that callback.
 * The returned message is only logged.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLInstallationManager;
import com.dalvomex.MLLog;

class GcmRegisterTask extends AsyncTask<Void, Void, String> {

    final GcmRegistrationJob job;

    GcmRegisterTask(GcmRegistrationJob job) {
        this.job = job;
    }

    @Override
    protected String doInBackground(Void... params) {
        String msg = "";
        try {
            if (job.gcm == null) {
                job.gcm = GoogleCloudMessaging.getInstance(job.context);
            }

            String senderId = job.getSenderId();
            // A missing sender id is thrown so it takes the same catch path as a failed
            // registration: save without recording the version or sender id.
            if (null == senderId) {
                throw new IllegalStateException(
                        "The senderId is not set up.");
            }
            job.registrationId = job.gcm.register(new String[] { senderId });

            msg = "Device registered, registration ID=" + job.registrationId
                    + ", using sender id " + senderId;
            MLInstallation installation = MLInstallation.getCurrentInstallation();
            installation.setDeviceToken(job.registrationId);
            installation.updatePushType();
            MLInstallationManager.saveInBackground(installation, new GcmSaveCallback(this, senderId));

        } catch (Exception ex) {
            msg = "Error :" + ex.getMessage();
            MLInstallation installation = MLInstallation.getCurrentInstallation();
            MLInstallationManager.saveInBackground(installation);
        }
        return msg;
    }

    @Override
    protected void onPostExecute(String msg) {
        MLLog.i("ML[GCMPushJob]",
                "Receive gcm register msg: " + msg);

    }
}
