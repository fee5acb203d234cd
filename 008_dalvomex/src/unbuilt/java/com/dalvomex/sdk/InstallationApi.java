/*
 * Builds HTTP requests that fetch or save an installation object against the REST API. fetch
 * requires an object id and hands the response to ObjectFetchTask; save goes through
 * ObjectRequests.saveObjectToPath.
 */
package com.dalvomex.sdk;

import android.text.TextUtils;

import com.dalvomex.GetCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

public class InstallationApi {

    public static <T extends MLInstallation> HttpRequest fetch(T object, GetCallback<T> callback) {
        if (TextUtils.isEmpty(object.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }
        String url = String.format("%s/installations/%s", DalvoMex.restApiUrl, object.getObjectId());
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(0)
                .headers(MLHeaders.getDefaultHeaders())
                .build();
        return HttpRequest.create(request, new ObjectFetchTask<>(object, callback));
    }

    public static HttpRequest save(final MLInstallation object, final SaveCallback callback) {
        Validator.assertNotNull(object, "Object");
        if (TextUtils.isEmpty(object.getClassName())) {
            throw MLExceptionHandler.missingClassName();
        }
        // onSaved runs before the dirty check. When nothing is dirty, a request built by ofResult
        // with null arguments is returned instead of a save.
        object.onSaved();
        if (!object.isDirty()) {
            return HttpRequest.ofResult(callback, null, null);
        }

        object.beginSave();
        // Example: no object id gives installations, and id abc gives installations/abc.
        String path = String.format("%ss%s", "installation", null == object.getObjectId() ? "" : "/" + object.getObjectId());
        return ObjectRequests.saveObjectToPath(path, null, object, callback);
    }
}
