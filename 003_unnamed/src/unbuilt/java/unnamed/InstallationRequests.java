/*
 * Builds and starts the network requests for an installation: fetching one by its object id, and
 * saving one through ObjectSaveRequest as a create or an update.
 */
package unnamed;

import android.text.TextUtils;

import com.dalvomex.GetCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.Map;

public class InstallationRequests {

    public static <T extends MLInstallation> RequestTask2 fetchInstallation(
            T installation,
            GetCallback<T> callback) {

        // A fetch needs an existing object id and throws before any request is built if it is null
        // or empty.
        if (TextUtils.isEmpty(installation.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }

        String installationUrl = String.format("%s/installations/%s", DalvoMex.apiBaseUrl,
                installation.getObjectId());
        Map headers = MLHeaders.defaultHeaders();
        MLRequest request = new MLRequest.Builder()
                .url(installationUrl)
                .method(0)
                .headers(headers)
                .create();
        return RequestTask2.createAndStart(request, new ObjectSaveTask(installation, callback));
    }

    public static RequestTask2 saveInstallation(
            MLInstallation installation,
            SaveCallback callback) {

        Validator.assertNotNull(installation, "Object");
        if (TextUtils.isEmpty(installation.getClassName())) {
            throw MLExceptionHandler.missingClassName();
        }
        // updateBeforeSave runs before the dirty check, so its changes can make the installation
        // dirty. A clean installation gets an already completed task that passes two nulls to the
        // callback, and no request is sent.
        installation.updateBeforeSave();
        if (!installation.isDirty()) {
            return RequestTask2.completed(callback, null, null);
        }

        installation.prepareSave();

        String baseUrl = "installations";
        // A null object id means a create at "installations"; otherwise the id is appended, as in
        // "installations/abc". This URL is relative, while the fetch URL is built on the API base
        // URL.
        boolean shouldCreate = null == installation.getObjectId();
        String url = String.format("%s%s", baseUrl, shouldCreate ? ""
                : "/" + installation.getObjectId());

        return ObjectSaveRequest.send(url, null,
                installation, callback);
    }
}
