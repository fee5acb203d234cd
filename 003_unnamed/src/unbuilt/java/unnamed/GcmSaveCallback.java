/*
 * Runs after the installation carrying a new GCM token has been saved. If the save had no error,
 * it records the current app version and the MD5 of the sender id under the keys
 * GcmRegistrationJob later compares. A failed save writes nothing, so the next start registers
 * again.
 */
package unnamed;

import com.dalvomex.DalvoMex;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

class GcmSaveCallback extends SaveCallback {

    final String senderId;
    final GcmRegisterTask registerTask;

    GcmSaveCallback(GcmRegisterTask registerTask, String senderId) {
        this.registerTask = registerTask;
        this.senderId = senderId;
    }

    @Override
    public void done(MLException exception) {
        if (null == exception) {
            String appVersion = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
            PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getConfigFileName(),
                    "gcm_appVersion",
                    appVersion);
            PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getConfigFileName(),
                    "gcm_senderId", Md5.encode(senderId));
        }
    }
}
