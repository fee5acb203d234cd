/*
 * Static entry points that save or fetch an installation on DalvoMex.cloudDataService. Each one
 * builds a Command on that executor and runs it. A Command is either a request paired with a
 * handler, or an idle completion when there is nothing to save. Fetch sends a GET to
 * restApiUrl/installations/{objectId}. Save builds its path here and leaves the request to
 * DataCommandCreator.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

public final class MLInstallationManager {

    private MLInstallationManager() {
    }

    /**
     * Runs the save on DalvoMex.cloudDataService, off the calling thread. The callback may be null,
     * as the overload below passes.
     */
    public static <T extends MLInstallation> void saveInBackground(final T installation, final SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception from constructSave is thrown inside this Runnable on the executor
                // thread. It does not reach the caller or the callback.
                constructSave(installation, callback).execute();
            }
        });
    }

    public static <T extends MLInstallation> void saveInBackground(T object) {
        saveInBackground(object, null);
    }


    public static <T extends MLInstallation> void fetchInBackground(final T object, final GetCallback<T> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                constructFetch(object, callback).execute();
            }
        });
    }

    private static <T extends MLInstallation> Command constructFetch(T object, GetCallback<T> callback) {
        // A fetch needs an objectId. An installation that has never been saved fails here.
        if (TextUtils.isEmpty(object.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }
        String url = String.format("%s/installations/%s", DalvoMex.restApiUrl, object.getObjectId());
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.GET)
                .headers(MLHeaders.defaultHeaders())
                .create();
        return new Command(request, new TaskFetch(object, callback));
    }

    private static Command constructSave(final MLInstallation object, final SaveCallback callback) {
        Validator.assertNotNull(object, "Object");
        if (TextUtils.isEmpty(object.getClassName())) {
            throw MLExceptionHandler.missingClassName();
        }
        // beforeSave runs before the dirty check. An unchanged object completes at once with no
        // request.
        object.beforeSave();
        if (!object.isDirty()) {
            return Command.idle(callback, null, null);
        }

        // validateSave runs only for dirty objects, after beforeSave has filled in the fields.
        object.validateSave();
        // The format adds "s" to "installation". An objectId "abc" gives "installations/abc", and
        // a null id gives "installations" for a new object.
        String path = String.format("%ss%s", "installation", null == object.getObjectId() ? "" : "/" + object.getObjectId());
        return DataCommandCreator.internalConstructSave(path, null, object, callback);
    }
}
