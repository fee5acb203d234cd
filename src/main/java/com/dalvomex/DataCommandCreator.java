/*
 * Turns MLObject operations into Commands. Each method checks its input, builds the REST URL and
 * JSON body, picks the HTTP method, and pairs the request with a task that handles the response
 * and calls back. Saves snapshot pending changes with startSave, and that one snapshot is both
 * encoded into the body and given to the task. Objects with nothing to save get idle commands that
 * only report to the callback. Batch methods send one POST to batch, with a requests array built
 * by the two private helpers.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds commands for MLObject save, fetch, delete and batch calls. Invalid input throws before
 * any request is built.
 */
class DataCommandCreator {

    /**
     * Save {@link MLObject} data to the given path, relative to the API base.
     * @see #constructSave(MLObject, SaveCallback)
     */
    static Command internalConstructSave(String path, String sessionToken, MLObject object,
            final SaveCallback callback) {
        // Checks run in order: null object, empty class name, then the dirty check; startSave is
        // only reached once all of them pass.
        Validator.assertNotNull(object, "Object");
        
        if (TextUtils.isEmpty(object.getClassName()))
            throw MLExceptionHandler.missingClassName();

        // The caller has run beforeSave and validateSave. A clean object sends nothing.
        if (!object.isDirty()) {
            // Nothing changed, so the returned command only reports a null result and null error
            // to the callback.
            return Command.idle(callback, null, null);
        }
        
        // path is taken as given: "classes/Foo/abc" gives <restApiUrl>/classes/Foo/abc.
        String url = String.format("%s/%s", DalvoMex.restApiUrl, path);
        // The method code depends only on whether the object already has an objectId.
        int method = null == object.getObjectId() ? MLRequest.POST : MLRequest.PUT;
        
        // The same change map goes into the body and into the save task, so the task handles
        // exactly what was sent.
        Map<String, FieldOperation> partialMap = object.startSave();
        // The body holds only the fields in partialMap, encoded with pointer encoding.
        JSONObject requestBody = object.toJSONObjectForSaving(partialMap, PointerEncodingStrategy.getInstance());
        // A null or empty sessionToken falls back to the default headers; otherwise the token is
        // passed to the header builder.
        Map<String, String> headers = TextUtils.isEmpty(sessionToken)
                ? MLHeaders.defaultHeaders() : MLHeaders.defaultHeaders(sessionToken);
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(headers)
                .create();
        // An anonymous subclass adds a save-specific check on top of the general response
        // validation.
        return new Command(request, new TaskSave(object, partialMap, callback)) {
            @Override
            public JSONObject validateResult(JSONObject json) throws MLException {
                JSONObject newJson = super.validateResult(json);
                // A "number" of 0 counts as a failed update even after general validation passes.
                if (json.has("number") && json.optInt("number") == 0) {
                    throw MLExceptionHandler.updateFailed();
                }
                // A missing "number" key, or any non-zero value, lets the response through
                // unchanged.
                return newJson;
            }
        };
    }

    /**
     * Save {@link MLObject} data to server, if the object is new, then POST any dirty fields
     * of object, otherwise PUT any dirty fields.
     */
    static <T extends MLObject> Command constructSave(T object, final SaveCallback callback) {
        Validator.assertNotNull(object, "Object");
        
        if (TextUtils.isEmpty(object.getClassName()))
            throw MLExceptionHandler.missingClassName();

        // Runs before the check, so changes made by the hook count as dirty.
        object.beforeSave();
        if (!object.isDirty()) {
            return Command.idle(callback, null, null);
        }
        // Called after the dirty check, so a clean object is never validated.
        object.validateSave();

        // Relative path; internalConstructSave prepends restApiUrl. The headers carry the current
        // user's session token.
        String url = String.format("classes/%s%s", object.getClassName(),
                null == object.getObjectId() ? "" : "/" + object.getObjectId());
        // Passes null as the session token, so the request uses the default headers. For class Foo
        // with objectId abc the path is classes/Foo/abc; a new Foo gives classes/Foo.
        return internalConstructSave(url, null, object, callback);
    }
    
    /**
     * Fetch server data for the object.
     */
    static <T extends MLObject> Command constructFetch(T object, final GetCallback<T> callback) {
        // Fetching needs both a class name and an objectId.
        Validator.assertNotNull(object, "Object");
        if (TextUtils.isEmpty(object.getClassName()))
            throw MLExceptionHandler.missingClassName();

        if (TextUtils.isEmpty(object.getObjectId()))
            throw MLExceptionHandler.missingObjectId();
        
        // For class Foo and objectId abc: <restApiUrl>/classes/Foo/abc, sent as GET with no body.
        String url = String.format("%s/classes/%s/%s", DalvoMex.restApiUrl,
                object.getClassName(), object.getObjectId());
        
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.GET)
                .headers(MLHeaders.defaultHeaders())
                .create();
        return new Command(request, new TaskFetch(object, callback));
    }

    /**
     * Delete MLObject from server. Only if the object has objectId
     */
    static Command constructDelete(MLObject object, final DeleteCallback callback) {
        Validator.assertNotNull(object, "Object");
        if (TextUtils.isEmpty(object.getClassName()))
            throw MLExceptionHandler.missingClassName();
        
        if (TextUtils.isEmpty(object.getObjectId()))
            throw MLExceptionHandler.missingObjectId();
        
        // Checked before the request is even built.
        object.validateDelete();
        
        String url = String.format("%s/classes/%s/%s", DalvoMex.restApiUrl,
                object.getClassName(), object.getObjectId());
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.DELETE)
                .headers(MLHeaders.defaultHeaders())
                .create();
        return new Command(request, new TaskDelete(object, callback)) {
            @Override
            public JSONObject validateResult(JSONObject json) throws MLException {
                JSONObject newJson = super.validateResult(json);
                // A "number" of 0 counts as a failed delete even after general validation passes.
                if (json.has("number") && json.optInt("number") == 0) {
                    throw MLExceptionHandler.deleteFailed();
                }
                // As with save, a reply without "number", or with a non-zero one, is returned as
                // validated.
                return newJson;
            }
        };
    }

    /**
     * Save all MLObjects on cloud in one batch request. Each object must have a className.
     */
    static <T extends MLObject> Command constructBatchSave(List<T> objects,
            final SaveCallback callback) {
        // A null list throws; an empty list passes every check, finds nothing dirty and returns an
        // idle command.
        Validator.assertNotNull(objects, "Objects");
        // At most 50 objects per batch. More throws before any object is touched.
        if (objects.size() > DalvoMex.Constants.MAX_BATCH_COUNT)
            throw MLExceptionHandler.batchOverflow();
        
        // With none dirty, an idle command is returned.
        boolean anyDirty = false;
        // Checks and beforeSave run object by object, so an invalid object throws after the
        // beforeSave hooks of earlier objects have already run.
        for (T object : objects) {
            Validator.assertNotNull(object, "Object");
            if (TextUtils.isEmpty(object.getClassName())) 
                throw MLExceptionHandler.missingClassName();
            object.beforeSave();
            // Uses isDirty(false), not the no-argument isDirty used by the single save.
            if (object.isDirty(false))
                anyDirty = true;
        }
        if (!anyDirty)
            return Command.idle(callback, null, null);

        // Once any object is dirty, every object is validated, clean ones included, and all of
        // them before any startSave.
        for (T object : objects)
            object.validateSave();
        
        String url = String.format("%s/batch", DalvoMex.restApiUrl);
        int method = MLRequest.POST;
        // partials is index-aligned with objects. Both go into the body and the task.
        List<Map<String, FieldOperation>> partials = new ArrayList<Map<String, FieldOperation>>();
        // startSave is called on every object, clean ones included, so each one gets a request in
        // the batch.
        for (MLObject obj : objects) {
            partials.add(obj.startSave());
        }
        
        // Index i of partials belongs to index i of objects, and the body helper relies on that
        // pairing.
        JSONObject requestBody = buildBatchSaveBody(objects, partials);
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.defaultHeaders())
                .create();
        // TaskBatchSave gets the same two lists, in the same order as the requests in the body.
        return new Command(request, new TaskBatchSave(objects, partials, callback));
    }
    
    /**
     * Delete all objects from cloud. Each object must have an objectId.
     */
    static <T extends MLObject> Command constructBatchDelete(List<T> objects,
            final DeleteCallback callback) {
        Validator.assertNotNull(objects, "Objects");
        if (objects.size() > DalvoMex.Constants.MAX_BATCH_COUNT)
            throw MLExceptionHandler.batchOverflow();

        // Validation and validateDelete share one pass, so an invalid object throws after the
        // objects before it have already been checked.
        for (T object : objects) {
            Validator.assertNotNull(object, "Object");
            if (TextUtils.isEmpty(object.getClassName())) 
                throw MLExceptionHandler.missingClassName();
            if (TextUtils.isEmpty(object.getObjectId()))
                throw MLExceptionHandler.missingObjectId();
            object.validateDelete();
        }
        
        // The outer request is a POST; the DELETE method is carried inside each batch item.
        String url = String.format("%s/batch", DalvoMex.restApiUrl);
        int method = MLRequest.POST;
        
        // There is no idle shortcut here: an empty list still sends a batch with an empty requests
        // array.
        JSONObject requestBody = buildBatchDeleteBody(objects);
        
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.defaultHeaders())
                .create();
        return new Command(request, new TaskBatchDelete(objects, callback));
    }

    /**
     * The batch body: {"requests":[{"method":"POST"|"PUT"|"DELETE","path":"classes/C[/id]",
     * "body":{...}}, ...]}, one request per object in order; the path is relative to the API base.
     */
    private static <T extends MLObject> JSONObject buildBatchSaveBody(List<T> objects,
            List<Map<String, FieldOperation>> partials) {
        JSONArray requests = new JSONArray();
        try {
            for (int i = 0; i < objects.size(); i++) {
                MLObject object = objects.get(i);
                JSONObject item = new JSONObject();
                // A missing objectId makes this item a create: a new Foo gives
                // {"method":"POST","path":"classes/Foo"}, and an existing Foo with id abc gives
                // PUT classes/Foo/abc.
                if (object.getObjectId() == null) {
                    item.put("method", "POST");
                    item.put("path", String.format("classes/%s", object.getClassName()));
                } else {
                    item.put("method", "PUT");
                    item.put("path", String.format("classes/%s/%s", object.getClassName(),
                            object.getObjectId()));
                }
                // Only the fields in this object's own snapshot are encoded.
                item.put("body", object.toJSONObjectForSaving(partials.get(i),
                        PointerEncodingStrategy.getInstance()));
                requests.put(item);
            }
            JSONObject body = new JSONObject();
            body.put("requests", requests);
            return body;
        } catch (JSONException e) {
            // A JSON failure on any object stops the whole body and is reported under the field
            // name "requests".
            throw MLExceptionHandler.encodeJsonError("requests", e);
        }
    }

    private static <T extends MLObject> JSONObject buildBatchDeleteBody(List<T> objects) {
        JSONArray requests = new JSONArray();
        try {
            // Each item has only a method and a path, such as
            // {"method":"DELETE","path":"classes/Foo/abc"}, with no body.
            for (MLObject object : objects) {
                JSONObject item = new JSONObject();
                item.put("method", "DELETE");
                item.put("path", String.format("classes/%s/%s", object.getClassName(),
                        object.getObjectId()));
                requests.put(item);
            }
            JSONObject body = new JSONObject();
            body.put("requests", requests);
            return body;
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("requests", e);
        }
    }
}
