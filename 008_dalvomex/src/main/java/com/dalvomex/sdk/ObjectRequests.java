package com.dalvomex.sdk;

import android.text.TextUtils;

import com.dalvomex.DeleteCallback;
import com.dalvomex.GetCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLObject;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds requests for MLObject save, fetch, delete and batch calls. Invalid input throws before
 * any request is built.
 */
public class ObjectRequests {

    /**
     * Save {@link MLObject} data to the given path.
     * @see #saveObject(MLObject, SaveCallback)
     */
    public static HttpRequest saveObjectToPath(String path, String sessionToken, MLObject object,
            final SaveCallback callback) {
        Validator.assertNotNull(object, "Object");
        
        if (TextUtils.isEmpty(object.getClassName()))
            throw MLExceptionHandler.missingClassName();

        // Refreshed before the check, so changes made since the last call count as dirty.
        object.updateDirtyState();
        if (!object.isDirty()) {
            // Nothing changed, so the returned request only reports a null result and null error
            // to the callback.
            return HttpRequest.ofResult(callback, null, null);
        }
        // Called after the dirty check, so a clean object never enters request state.
        object.beginRequest();
        
        String url = String.format("%s/%s", DalvoMex.restApiUrl, path);
        // The method code depends only on whether the object already has an objectId.
        int method = null == object.getObjectId() ? 1 : 2;
        
        // The same change map goes into the body and into the save task, so the task handles
        // exactly what was sent.
        Map partialMap = object.getChanges();
        JSONObject requestBody = object.encodeChanges(partialMap, ObjectEncodeOption.getInstance());
        Map headers = MLHeaders.getDefaultHeaders();
        MLHeaders.putSessionToken(headers, sessionToken);
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(headers)
                .build();
        return new HttpRequest(request, new ObjectSaveTask(object, partialMap, callback)) {
            @Override
            public JSONObject validateResponse(JSONObject json) throws MLException {
                JSONObject newJson = super.validateResponse(json);
                // A "number" of 0 counts as a failed update even after general validation passes.
                if (json.has("number") && json.optInt("number") == 0) {
                    throw MLExceptionHandler.updateFailed();
                }
                return newJson;
            }
        };
    }

    /**
     * Save {@link MLObject} data to server, if the object is new, then POST any dirty fields
     * of object, otherwise PUT any dirty fields.
     */
    public static HttpRequest saveObject(MLObject object, final SaveCallback callback) {
        Validator.assertNotNull(object, "Object");
        
        if (TextUtils.isEmpty(object.getClassName()))
            throw MLExceptionHandler.missingClassName();

        object.updateDirtyState();
        if (!object.isDirty()) {
            return HttpRequest.ofResult(callback, null, null);
        }
        object.beginRequest();
        
        // Relative path; saveObjectToPath prepends restApiUrl. No session token is sent.
        String url = String.format("classes/%s%s", object.getClassName(),
                null == object.getObjectId() ? "" : "/" + object.getObjectId());
        return saveObjectToPath(url, null, object, callback);
    }
    
    /**
     * Fetch server data for the object.
     */
    public static <T extends MLObject> HttpRequest getObject(T object, final GetCallback<T> callback) {
        // Fetching needs both a class name and an objectId.
        Validator.assertNotNull(object, "Object");
        if (TextUtils.isEmpty(object.getClassName()))
            throw MLExceptionHandler.missingClassName();

        if (TextUtils.isEmpty(object.getObjectId()))
            throw MLExceptionHandler.missingObjectId();
        
        String url = String.format("%s/classes/%s/%s", DalvoMex.restApiUrl,
                object.getClassName(), object.getObjectId());
        
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(0)
                .headers(MLHeaders.getDefaultHeaders())
                .build();
        return new HttpRequest(request, new ObjectFetchTask(object, callback));
    }

    /**
     * Delete MLObject from server. Only if the object has objectId
     */
    public static HttpRequest deleteObject(MLObject object, final DeleteCallback callback) {
        Validator.assertNotNull(object, "Object");
        if (TextUtils.isEmpty(object.getClassName()))
            throw MLExceptionHandler.missingClassName();
        
        if (TextUtils.isEmpty(object.getObjectId()))
            throw MLExceptionHandler.missingObjectId();
        
        // Marks the object as deleting before the request is even built.
        object.beginDelete();
        
        String url = String.format("%s/classes/%s/%s", DalvoMex.restApiUrl,
                object.getClassName(), object.getObjectId());
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(3)
                .headers(MLHeaders.getDefaultHeaders())
                .build();
        return new HttpRequest(request, new ObjectStateTask(object, callback)) {
            @Override
            public JSONObject validateResponse(JSONObject json) throws MLException {
                JSONObject newJson = super.validateResponse(json);
                // A "number" of 0 counts as a failed delete even after general validation passes.
                if (json.has("number") && json.optInt("number") == 0) {
                    throw MLExceptionHandler.deleteFailed();
                }
                return newJson;
            }
        };
    }

    /**
     * Save all MLObjects on cloud in one batch request. Each object must have a className.
     */
    public static <T extends MLObject> HttpRequest saveAll(List<T> objects,
            final SaveCallback callback) {
        Validator.assertNotNull(objects, "Objects");
        // At most 50 objects per batch. More throws before any object is touched.
        if (objects.size() > 50)
            throw MLExceptionHandler.batchOverflow();
        
        // Dirty state is not refreshed here, so only objects already marked dirty count. With none
        // dirty, a result-only request is returned.
        boolean anyDirty = false;
        for (T object : objects) {
            Validator.assertNotNull(object, "Object");
            if (TextUtils.isEmpty(object.getClassName())) 
                throw MLExceptionHandler.missingClassName();
            if (object.isDirty())
                anyDirty = true;
        }
        if (!anyDirty)
            return HttpRequest.ofResult(callback, null, null);

        // Once any object is dirty, all of them enter request state, clean ones included.
        for (T object : objects)
            object.beginRequest();
        
        String url = String.format("%s/batch", DalvoMex.restApiUrl);
        int method = 1;
        // partials is index-aligned with objects. Both go into the body and the task.
        List<Map> partials = new ArrayList<>();
        for (MLObject obj : objects) {
            partials.add(obj.getChanges());
        }
        
        JSONObject requestBody = MLObject.buildBatchSaveBody(objects, partials,
                ObjectEncodeOption.getInstance());
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.getDefaultHeaders())
                .build();
        return new HttpRequest(request, new BatchObjectTask(objects, partials, callback));
    }
    
    /**
     * Delete all objects from cloud. Each object must have an objectId.
     */
    public static <T extends MLObject> HttpRequest deleteAll(List<T> objects,
            final DeleteCallback callback) {
        Validator.assertNotNull(objects, "Objects");
        if (objects.size() > 50)
            throw MLExceptionHandler.batchOverflow();

        // Validation and beginRequest share one pass, so an invalid object throws after the
        // objects before it have already called beginRequest.
        for (T object : objects) {
            Validator.assertNotNull(object, "Object");
            if (TextUtils.isEmpty(object.getClassName())) 
                throw MLExceptionHandler.missingClassName();
            if (TextUtils.isEmpty(object.getObjectId()))
                throw MLExceptionHandler.missingObjectId();
            object.beginRequest();
        }
        
        String url = String.format("%s/batch", DalvoMex.restApiUrl);
        int method = 1;
        
        JSONObject requestBody = MLObject.buildBatchDeleteBody(objects);
        
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.getDefaultHeaders())
                .build();
        return new HttpRequest(request, new BatchSaveHandler<>(objects, callback));
    }
}
