/*
 * Holds one cloud row in two layers: the values the server confirmed, and a queue of pending field
 * operations, with a derived map that every read sees. Writes go through performOperation into the
 * newest pending set. startSave detaches that set for a request, and handleSaveResult or
 * handleFailedSave later find it again by identity to fold it into server data or push it under
 * newer changes. Server JSON enters through mergeFromServer, after which the derived map is
 * rebuilt by replaying every queued set in order. All fields are guarded by mutex, and the whole
 * object, pending sets included, can be written to and read back from a data file.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.MLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of a class in the cloud. Values are kept as the server last confirmed them (server data)
 * plus the operations not yet saved; reads see both. startSave hands the pending operations to a
 * save request and starts a new pending set; handleSaveResult folds the sent set into the server
 * data.
 */
public class MLObject {
    private static final String TAG = "ML[MLObject]";

    private static final String KEY_CLASS_NAME = "className";
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_CREATED_AT = "createdAt";
    private static final String KEY_UPDATED_AT = "updatedAt";
    /**
     * Key of the data file that holds the operations not yet saved, one object per pending set.
     */
    private static final String KEY_OPERATIONS = "__operations";

    /**
     * Maps a class name to the subclass registered for it. Access is guarded by locking the map
     * itself, separate from any object's mutex. Registering a second subclass under the same name
     * replaces the first.
     */
    private static final Map<String, Class<? extends MLObject>> sClassNameToClass =
            new HashMap<String, Class<? extends MLObject>>();

    /**
     * Guards every field below. It is package-visible so related classes can lock it, and every
     * method that reads or changes the data layers takes it first.
     */
    final Object mutex = new Object();

    private String className;
    private String objectId;
    private Date createdAt;
    private Date updatedAt;
    /**
     * False for objects built from an objectId alone or from partial JSON. It is set true by the
     * constructor and by mergeFromServer with complete data.
     */
    private boolean hasBeenFetched;
    /**
     * Set only by handleDeleteResult, to the outcome of the last delete.
     */
    private boolean isDeleted;

    /**
     * Values as the server last confirmed them, decoded (Map, List, Date, MLObject...).
     */
    private final Map<String, Object> serverData = new HashMap<String, Object>();
    /**
     * serverData with every pending operation applied; what get() returns.
     */
    private final Map<String, Object> estimatedData = new HashMap<String, Object>();
    /**
     * Pending operation sets, oldest first. The last one takes new changes; the ones before it
     * have been handed to a save that has not finished. Read by MLUser and UserCommandCreator
     * (sign-up merge), under this class's mutex.
     */
    final LinkedList<Map<String, FieldOperation>> operationSetQueue =
            new LinkedList<Map<String, FieldOperation>>();
    /**
     * Encoded form of each container value (Map, List, JSON, geo point) when it was last put or
     * merged, so that changes made in place are found and saved too.
     */
    private final Map<String, String> containerSnapshots = new HashMap<String, String>();

    public MLObject() {
        this(null);
    }

    /**
     * A null name falls back to the annotation on the runtime class, so a subclass made through
     * create(Class) gets its name without passing it. The queue starts with one empty set because
     * getLast is called on it everywhere. No method here ever leaves it empty afterwards.
     */
    MLObject(String theClassName) {
        if (theClassName == null) {
            theClassName = getClassName(getClass());
        }
        this.className = theClassName;
        // A new object holds all its data; createWithoutData and fromJSON say otherwise.
        this.hasBeenFetched = true;
        this.operationSetQueue.add(new LinkedHashMap<String, FieldOperation>());
    }

    // ------------------------------------------------------------------------------------------
    // Subclasses and creation
    // ------------------------------------------------------------------------------------------

    /**
     * The class name given by the class's {@link MLClassName} annotation (inherited), or null.
     */
    static String getClassName(Class<? extends MLObject> clazz) {
        MLClassName info = clazz.getAnnotation(MLClassName.class);
        if (info == null) {
            return null;
        }
        return info.value();
    }

    /**
     * Objects of the annotated class name are then created as instances of the subclass.
     */
    public static void registerSubclass(Class<? extends MLObject> subclass) {
        // Fails at once without an annotation, since there would be no name to map the subclass
        // under.
        String name = getClassName(subclass);
        if (name == null) {
            throw new IllegalArgumentException("No MLClassName annotation provided on " + subclass);
        }
        synchronized (sClassNameToClass) {
            sClassNameToClass.put(name, subclass);
        }
    }

    /**
     * Registers the SDK's own subclasses.
     */
    static void registerLCSubclasses() {
        registerSubclass(MLUser.class);
        registerSubclass(MLInstallation.class);
        registerSubclass(MLPassport.class);
    }

    public static <T extends MLObject> T create(Class<T> subclass) {
        try {
            // newInstance needs an accessible constructor with no arguments. Any failure,
            // including one thrown by that constructor, is rethrown unchecked with the requirement
            // named in the message.
            return subclass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create instance of subclass " + subclass
                    + ". It must have a public constructor without arguments.", e);
        }
    }

    public static MLObject create(String className) {
        Class<? extends MLObject> subclass;
        synchronized (sClassNameToClass) {
            subclass = sClassNameToClass.get(className);
        }
        // An unregistered name still works: it gives a plain MLObject that keeps the given name.
        if (subclass != null) {
            return create(subclass);
        }
        return new MLObject(className);
    }

    /**
     * An object standing for an existing row: it has the objectId, and its data is not available
     * until it is fetched.
     */
    public static MLObject createWithoutData(String className, String objectId) {
        MLObject object = create(className);
        // The objectId is set before the object is marked unfetched. With no server data, get
        // returns null for every key until handleFetchResult runs.
        object.setObjectId(objectId);
        object.setHasBeenFetched(false);
        return object;
    }

    public static <T extends MLObject> T createWithoutData(Class<T> subclass, String objectId) {
        T object = create(subclass);
        object.setObjectId(objectId);
        object.setHasBeenFetched(false);
        return object;
    }

    /**
     * Builds an object from server JSON. The class is taken from the JSON's "className" when
     * present, else the default.
     */
    static MLObject fromJSON(JSONObject json, String defaultClassName, boolean isComplete) {
        // A JSON without className is built under defaultClassName, and the JSON's own name wins
        // when both exist.
        String name = json.has(KEY_CLASS_NAME) ? json.optString(KEY_CLASS_NAME) : defaultClassName;
        MLObject object = create(name);
        // Only complete data makes the object fetched (mergeFromServer sets it).
        object.setHasBeenFetched(false);
        object.mergeFromServer(json, MLDecoder.get(), isComplete);
        return object;
    }

    /**
     * Reads an object written by saveToDisk from the SDK folder; null when there is none.
     */
    static MLObject getFromDisk(String fileName) {
        FileHandle file = FileHandles.absolute(DalvoMex.getSDKDir(), fileName);
        if (!file.exist()) {
            return null;
        }
        JSONObject json = file.tryReadJSONObject();
        // A file that cannot be parsed, or that lacks className, is treated as absent instead of
        // failing.
        if (json == null || !json.has(KEY_CLASS_NAME)) {
            return null;
        }
        // The operations entry is removed before fromJSON so mergeFromServer does not decode it as
        // a field. fromJSON with complete data then makes the object fetched, and the pending sets
        // are replayed on top.
        JSONArray operations = (JSONArray) json.remove(KEY_OPERATIONS);
        MLObject object = fromJSON(json, null, true);
        if (operations != null) {
            object.restoreOperations(operations);
        }
        return object;
    }

    /**
     * Gathers every object reachable from root (an MLObject or a list of them, through Maps,
     * Lists, JSON values and the fields of the objects) that needs a save, children before
     * parents, and every file not yet uploaded.
     */
    static void collectDirtyChildren(Object root, List<MLObject> dirtyChildren, List<MLFile> dirtyFiles) {
        collectDirtyChildren(root, dirtyChildren, dirtyFiles, new IdentityHashMap<Object, Object>());
    }

    private static void collectDirtyChildren(Object node, List<MLObject> dirtyChildren,
                                             List<MLFile> dirtyFiles, IdentityHashMap<Object, Object> seen) {
        // seen is keyed by identity, so a cycle such as A holding B holding A ends, and an object
        // reached twice is listed once.
        if (node == null || seen.containsKey(node)) {
            return;
        }
        seen.put(node, node);
        if (node instanceof MLObject) {
            MLObject object = (MLObject) node;
            // Values are walked before the object itself is added, giving post-order. If A holds
            // unsaved B, the list reads [B, A], so B can be saved before A is encoded with a
            // pointer to it.
            for (Object value : object.valuesSnapshot()) {
                collectDirtyChildren(value, dirtyChildren, dirtyFiles, seen);
            }
            // isDirty(false) is used because this walk already covers the children, and asking
            // each child to walk its own values would repeat the traversal.
            if (object.isDirty(false)) {
                dirtyChildren.add(object);
            }
        } else if (node instanceof MLFile) {
            // A file ends the walk here; it is listed only when its own isDirty says so.
            if (((MLFile) node).isDirty()) {
                dirtyFiles.add((MLFile) node);
            }
        } else if (node instanceof Map) {
            for (Object value : ((Map<?, ?>) node).values()) {
                collectDirtyChildren(value, dirtyChildren, dirtyFiles, seen);
            }
        } else if (node instanceof List) {
            for (Object value : (List<?>) node) {
                collectDirtyChildren(value, dirtyChildren, dirtyFiles, seen);
            }
        } else if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                collectDirtyChildren(json.opt(keys.next()), dirtyChildren, dirtyFiles, seen);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collectDirtyChildren(array.opt(i), dirtyChildren, dirtyFiles, seen);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Identity
    // ------------------------------------------------------------------------------------------

    public String getClassName() {
        synchronized (mutex) {
            return className;
        }
    }

    public String getObjectId() {
        synchronized (mutex) {
            return objectId;
        }
    }

    void setObjectId(String objectId) {
        synchronized (mutex) {
            this.objectId = objectId;
        }
    }

    public Date getCreatedAt() {
        synchronized (mutex) {
            return createdAt;
        }
    }

    public Date getUpdatedAt() {
        synchronized (mutex) {
            return updatedAt;
        }
    }

    /**
     * True while the object has never been saved (it has no objectId).
     */
    public boolean isTransient() {
        return getObjectId() == null;
    }

    /**
     * False for an object made from an objectId only, until it is fetched.
     */
    public boolean isDataAvailable() {
        synchronized (mutex) {
            return hasBeenFetched;
        }
    }

    void setHasBeenFetched(boolean fetched) {
        synchronized (mutex) {
            this.hasBeenFetched = fetched;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Data access
    // ------------------------------------------------------------------------------------------

    public void put(String key, Object value) {
        // Null keys and keys the subclass marks immutable are rejected before anything is
        // recorded. The value type check happens in putInternal.
        if (key == null) {
            throw new IllegalArgumentException("key may not be null.");
        }
        if (!isKeyMutable(key)) {
            throw new IllegalArgumentException("Cannot modify `" + key + "` property of an "
                    + getClassName() + " object.");
        }
        putInternal(key, value);
    }

    /**
     * put without the isKeyMutable check, for the keys the SDK fills itself. A FieldOperation
     * value is recorded as that operation.
     */
    void putInternal(String key, Object value) {
        // An operation is recorded as itself instead of being wrapped in a SetOperation, and it
        // skips the value type check.
        if (value instanceof FieldOperation) {
            performOperation(key, (FieldOperation) value);
            return;
        }
        if (!DalvoMex.isValidType(value)) {
            throw new IllegalArgumentException("invalid type for value: "
                    + (value == null ? "null" : value.getClass().toString()));
        }
        performOperation(key, new SetOperation(value));
    }

    public void delete(String key) {
        if (!isKeyMutable(key)) {
            throw new IllegalArgumentException("Cannot modify `" + key + "` property of an "
                    + getClassName() + " object.");
        }
        synchronized (mutex) {
            // Deleting a key that has no value records nothing, so the object does not become
            // dirty because of it.
            if (estimatedData.containsKey(key)) {
                performOperation(key, DeleteOperation.getInstance());
            }
        }
    }

    /**
     * A JSON null reads as null.
     */
    public Object get(String key) {
        synchronized (mutex) {
            Object value = estimatedData.get(key);
            if (value == JSONObject.NULL) {
                return null;
            }
            return value;
        }
    }

    public boolean has(String key) {
        synchronized (mutex) {
            return estimatedData.containsKey(key);
        }
    }

    public String getString(String key) {
        Object value = get(key);
        // No conversion is done: a number stored under the key gives null here.
        if (!(value instanceof String)) {
            return null;
        }
        return (String) value;
    }

    public Number getNumber(String key) {
        Object value = get(key);
        if (!(value instanceof Number)) {
            return null;
        }
        return (Number) value;
    }

    /**
     * Nested JSON arrays are read as Lists.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        Object value = get(key);
        // The decoded value is only returned. The stored value stays a JSONArray, so each call
        // decodes it again.
        if (value instanceof JSONArray) {
            value = MLDecoder.get().decode(value);
        }
        if (!(value instanceof List)) {
            return null;
        }
        return (List<T>) value;
    }

    /**
     * Nested JSON objects are read as Maps.
     */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> getMap(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            value = MLDecoder.get().decode(value);
        }
        if (!(value instanceof Map)) {
            return null;
        }
        return (Map<String, V>) value;
    }

    public Set<String> keySet() {
        synchronized (mutex) {
            // The key set is copied under the lock, so callers can iterate it while other threads
            // write.
            return Collections.unmodifiableSet(new java.util.HashSet<String>(estimatedData.keySet()));
        }
    }

    private List<Object> valuesSnapshot() {
        synchronized (mutex) {
            // Copied under the lock so that walks over values (the dirty search and the
            // serialization check) run without holding it.
            return new ArrayList<Object>(estimatedData.values());
        }
    }

    /**
     * Records the operation in the current pending set and applies it to the values read by get.
     */
    void performOperation(String key, FieldOperation operation) {
        synchronized (mutex) {
            Object oldValue = estimatedData.get(key);
            // The operation is applied to the current estimated value, so it builds on earlier
            // unsaved changes. A null result means the key has no value and is removed.
            Object newValue = operation.apply(oldValue, this, key);
            if (newValue == null) {
                estimatedData.remove(key);
            } else {
                estimatedData.put(key, newValue);
            }
            // Only the last set takes changes. Earlier sets belong to a save that is still running
            // and must not change.
            Map<String, FieldOperation> current = operationSetQueue.getLast();
            // Merging with the earlier change to the same key keeps one entry per key in the set,
            // built from every change since the set began.
            FieldOperation merged = operation.mergeWithPrevious(current.get(key));
            current.put(key, merged);
            // The snapshot is refreshed so checkForChangesToContainers compares later in-place
            // edits against this value, not an older one.
            snapshotContainer(key, newValue);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Hooks overridden by subclasses
    // ------------------------------------------------------------------------------------------

    boolean isKeyMutable(String key) {
        // Subclasses return false for keys only the SDK may set. put and delete check it;
        // putInternal does not.
        return true;
    }

    void beforeSave() {
    }

    void validateSave() {
    }

    void validateDelete() {
    }

    // ------------------------------------------------------------------------------------------
    // Dirty state and saving
    // ------------------------------------------------------------------------------------------

    public boolean isDirty() {
        return isDirty(true);
    }

    /**
     * Dirty when never saved, when changes are pending (changes made in place inside container
     * values count), or, if asked, when an object among its values is dirty.
     */
    boolean isDirty(boolean considerChildren) {
        synchronized (mutex) {
            // Run first so an in-place change to a container shows up as a pending operation in
            // the check below.
            checkForChangesToContainers();
            // An unsaved object is always dirty, even with no fields, since it must still be
            // created on the server.
            if (objectId == null || !operationSetQueue.getLast().isEmpty()) {
                return true;
            }
        }
        // The walk runs after the lock is released, so this object's mutex is never held while a
        // child's is taken. Dirty files alone do not make the object dirty; only the object list
        // is checked.
        if (considerChildren) {
            List<MLObject> dirtyChildren = new ArrayList<MLObject>();
            List<MLFile> dirtyFiles = new ArrayList<MLFile>();
            for (Object value : valuesSnapshot()) {
                collectDirtyChildren(value, dirtyChildren, dirtyFiles);
            }
            return !dirtyChildren.isEmpty();
        }
        return false;
    }

    /**
     * True when every object among the values has an objectId and every file a URL, so the
     * pending data can be encoded with pointers now.
     */
    boolean canBeSerialized() {
        // Values are copied first, so nested objects are checked without holding this object's
        // lock.
        List<Object> values = valuesSnapshot();
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<Object, Object>();
        for (Object value : values) {
            if (!canBeSerialized(value, seen)) {
                return false;
            }
        }
        return true;
    }

    private static boolean canBeSerialized(Object node, IdentityHashMap<Object, Object> seen) {
        // A node seen before counts as serializable, which also ends cycles. It is judged at its
        // first visit, and a failure there already ends the whole check.
        if (node == null || seen.containsKey(node)) {
            return true;
        }
        seen.put(node, node);
        if (node instanceof MLObject) {
            // An object stops the walk: only its objectId matters, not its contents.
            return ((MLObject) node).getObjectId() != null;
        }
        if (node instanceof MLFile) {
            // A file passes only when it has a non-empty URL.
            return !TextUtils.isEmpty(((MLFile) node).getUrl());
        }
        if (node instanceof Map) {
            for (Object value : ((Map<?, ?>) node).values()) {
                if (!canBeSerialized(value, seen)) {
                    return false;
                }
            }
        } else if (node instanceof List) {
            for (Object value : (List<?>) node) {
                if (!canBeSerialized(value, seen)) {
                    return false;
                }
            }
        } else if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                if (!canBeSerialized(json.opt(keys.next()), seen)) {
                    return false;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                if (!canBeSerialized(array.opt(i), seen)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes the pending operations for a save; later changes go into a new set. The same map is
     * given to the request body and to the task that handles the result.
     */
    Map<String, FieldOperation> startSave() {
        synchronized (mutex) {
            // Pending in-place edits become operations first, so they go out with this save and
            // not the next.
            checkForChangesToContainers();
            Map<String, FieldOperation> current = operationSetQueue.getLast();
            // The new empty set becomes the one performOperation writes to. The returned map stays
            // in the queue until the save finishes, so estimated values keep it. Callers must hand
            // this exact map back, because it is found by identity and not by equality.
            operationSetQueue.addLast(new LinkedHashMap<String, FieldOperation>());
            return current;
        }
    }

    /**
     * A save that failed gives its operations back: they are merged under the changes made since,
     * so the next save sends them again.
     */
    void handleFailedSave(Map<String, FieldOperation> operations) {
        synchronized (mutex) {
            int index = indexOfOperationSet(operations);
            // A set not in the queue has nothing to merge. The last set has no later set to merge
            // into, so its operations simply stay pending where they are.
            if (index < 0 || index == operationSetQueue.size() - 1) {
                return;
            }
            // After the removal, index points at the next newer set. A failed key that was changed
            // again there is merged under the newer change, and one not changed again is moved
            // over as it is.
            operationSetQueue.remove(index);
            Map<String, FieldOperation> next = operationSetQueue.get(index);
            for (Map.Entry<String, FieldOperation> entry : operations.entrySet()) {
                String key = entry.getKey();
                FieldOperation later = next.get(key);
                next.put(key, later == null ? entry.getValue() : later.mergeWithPrevious(entry.getValue()));
            }
            // Keys changed later come after the older ones, as they were made.
            Map<String, FieldOperation> ordered = new LinkedHashMap<String, FieldOperation>();
            // Example: failed {a, b} and next {c, a}. After the loop, next holds c, a, b. This
            // rebuild gives a, b, c: the failed keys in their order, then the keys changed only
            // later.
            for (String key : operations.keySet()) {
                ordered.put(key, next.get(key));
            }
            ordered.putAll(next);
            // next is refilled in place, not replaced, because the queue and any save holding it
            // refer to this map by identity.
            next.clear();
            next.putAll(ordered);
        }
    }

    private int indexOfOperationSet(Map<String, FieldOperation> operations) {
        int i = 0;
        for (Map<String, FieldOperation> set : operationSetQueue) {
            // == and not equals, since two sets with equal content still belong to different
            // saves.
            if (set == operations) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * The body of a save: each pending operation encoded.
     */
    JSONObject toJSONObjectForSaving(Map<String, FieldOperation> operations,
                                     MLObjectEncodingStrategy objectEncoder) {
        JSONObject json = new JSONObject();
        synchronized (mutex) {
            for (Map.Entry<String, FieldOperation> entry : operations.entrySet()) {
                try {
                    json.put(entry.getKey(), MLEncoder.encode(entry.getValue(), objectEncoder));
                } catch (JSONException e) {
                    // An encoding failure names the key and aborts the whole body.
                    throw MLExceptionHandler.encodeJsonError(entry.getKey(), e);
                }
            }
        }
        return json;
    }

    /**
     * The sent operations become server data, then the response (objectId, dates, any fields
     * the server set) is merged.
     */
    void handleSaveResult(JSONObject result, Map<String, FieldOperation> operations) {
        synchronized (mutex) {
            if (operations != null) {
                for (Map.Entry<String, FieldOperation> entry : operations.entrySet()) {
                    String key = entry.getKey();
                    // Each sent operation is replayed on the server value, as performOperation did
                    // on the estimated one, so server data takes in the confirmed change.
                    Object newValue = entry.getValue().apply(serverData.get(key), this, key);
                    if (newValue == null) {
                        serverData.remove(key);
                    } else {
                        serverData.put(key, newValue);
                    }
                }
                int index = indexOfOperationSet(operations);
                if (index >= 0) {
                    // The last set is replaced by an empty map instead of being removed, so at
                    // least one set always remains for new changes.
                    if (index == operationSetQueue.size() - 1) {
                        operationSetQueue.set(index, new LinkedHashMap<String, FieldOperation>());
                    } else {
                        operationSetQueue.remove(index);
                    }
                }
            }
            if (result != null) {
                // Partial merge: keys the response leaves out keep the values just saved.
                // mergeFromServer rebuilds estimated data itself.
                mergeFromServer(result, MLDecoder.get(), false);
            } else {
                // Without a response the rebuild is done here, so the remaining sets are replayed
                // onto the new server data.
                rebuildEstimatedData();
            }
        }
    }

    void handleFetchResult(JSONObject json) {
        synchronized (mutex) {
            // Complete data: keys absent from the response are dropped from server data, while
            // pending operations survive and are replayed over the fetched values.
            mergeFromServer(json, MLDecoder.get(), true);
            setHasBeenFetched(true);
        }
    }

    void handleDeleteResult(boolean success) {
        synchronized (mutex) {
            // A failed delete sets the flag back to false.
            this.isDeleted = success;
        }
    }

    /**
     * Applies server JSON: objectId, createdAt and updatedAt go to their fields, every other key
     * is decoded into the server data. With completeData the JSON is the whole object, so keys it
     * lacks are dropped and the data counts as fetched; otherwise they are kept.
     */
    void mergeFromServer(JSONObject json, MLDecoder decoder, boolean completeData) {
        synchronized (mutex) {
            if (completeData) {
                // objectId and the dates are not cleared here; they change only when the JSON
                // carries them.
                serverData.clear();
                hasBeenFetched = true;
            }
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                if (KEY_OBJECT_ID.equals(key)) {
                    objectId = json.optString(key, null);
                } else if (KEY_CREATED_AT.equals(key)) {
                    createdAt = readDate(value, decoder);
                } else if (KEY_UPDATED_AT.equals(key)) {
                    updatedAt = readDate(value, decoder);
                } else if (KEY_CLASS_NAME.equals(key)) {
                    // The class of an object does not change.
                } else {
                    Object decoded = decoder.decode(value);
                    if (decoded instanceof MLRelation) {
                        ((MLRelation<?>) decoded).ensureParentAndKey(this, key);
                    }
                    serverData.put(key, decoded);
                }
            }
            // A response that only tells the creation time also tells the last update.
            if (updatedAt == null) {
                // Once updatedAt is set, a later response carrying only createdAt leaves it
                // unchanged.
                updatedAt = createdAt;
            }
            // The rebuild puts pending operations back on top of the newly merged values.
            rebuildEstimatedData();
        }
    }

    private static Date readDate(Object value, MLDecoder decoder) {
        if (value instanceof String) {
            // Strings are parsed directly. Other forms go through the decoder and count only if
            // they decode to a Date. Anything else gives null instead of an error.
            return MLUtils.stringToDate((String) value);
        }
        Object decoded = decoder.decode(value);
        if (decoded instanceof Date) {
            return (Date) decoded;
        }
        return null;
    }

    /**
     * Copies what another instance of the same row knows from the server.
     */
    void mergeFromObject(MLObject other) {
        if (other == this) {
            return;
        }
        String otherId;
        Date otherCreated;
        Date otherUpdated;
        Map<String, Object> otherData;
        // Fields of other are copied under its lock, which is released before this object's lock
        // is taken, so two objects merging from each other cannot deadlock.
        synchronized (other.mutex) {
            otherId = other.objectId;
            otherCreated = other.createdAt;
            otherUpdated = other.updatedAt;
            otherData = new HashMap<String, Object>(other.serverData);
        }
        synchronized (mutex) {
            objectId = otherId;
            createdAt = otherCreated;
            updatedAt = otherUpdated;
            // Only server-side state is copied. This object's pending operations and its fetched
            // flag are kept, and the operations are replayed onto the copied data.
            serverData.clear();
            serverData.putAll(otherData);
            rebuildEstimatedData();
        }
    }

    void rebuildEstimatedData() {
        // The caller must hold mutex, and every caller here does. Sets are replayed oldest first,
        // so a set already sent lies under the newer changes, as it did in the estimated values
        // before.
        estimatedData.clear();
        estimatedData.putAll(serverData);
        for (Map<String, FieldOperation> set : operationSetQueue) {
            for (Map.Entry<String, FieldOperation> entry : set.entrySet()) {
                String key = entry.getKey();
                Object newValue = entry.getValue().apply(estimatedData.get(key), this, key);
                if (newValue == null) {
                    estimatedData.remove(key);
                } else {
                    estimatedData.put(key, newValue);
                }
            }
        }
        // Snapshots restart from the rebuilt values, so in-place edits are then detected against
        // what reads now return.
        containerSnapshots.clear();
        for (Map.Entry<String, Object> entry : estimatedData.entrySet()) {
            snapshotContainer(entry.getKey(), entry.getValue());
        }
    }

    private void snapshotContainer(String key, Object value) {
        if (value != null && DalvoMex.isContainerObject(value)) {
            String encoded = encodeForSnapshot(value);
            if (encoded != null) {
                containerSnapshots.put(key, encoded);
                return;
            }
        }
        // Non-containers, and containers that cannot be encoded, lose their snapshot so
        // checkForChangesToContainers skips them.
        containerSnapshots.remove(key);
    }

    /**
     * A container changed in place since it was put or merged is put again, so the change is
     * sent with the next save.
     */
    void checkForChangesToContainers() {
        // Iterates over a copy because performOperation writes into estimatedData during the loop.
        for (Map.Entry<String, Object> entry : new ArrayList<Map.Entry<String, Object>>(estimatedData.entrySet())) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String before = containerSnapshots.get(key);
            // A key without a snapshot was never watched.
            if (before == null || value == null || !DalvoMex.isContainerObject(value)) {
                continue;
            }
            String now = encodeForSnapshot(value);
            // Putting the same instance again records a SetOperation and refreshes the snapshot,
            // so the next check finds no change. A value that no longer encodes records nothing.
            if (now != null && !now.equals(before)) {
                performOperation(key, new SetOperation(value));
            }
        }
    }

    /**
     * An unsaved object has no objectId, so its identity hash is used in its place. Swapping one
     * unsaved object for another then still changes the snapshot text.
     */
    private static final MLObjectEncodingStrategy SNAPSHOT_STRATEGY = new MLObjectEncodingStrategy() {
        @Override
        public JSONObject encodeRelatedObject(MLObject target) {
            JSONObject json = new JSONObject();
            try {
                json.put("className", target.getClassName());
                json.put("objectId", target.getObjectId() == null
                        ? "@" + System.identityHashCode(target) : target.getObjectId());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("Related Object", e);
            }
            return json;
        }
    };

    private static String encodeForSnapshot(Object value) {
        try {
            // The text form of the encoded value is what snapshots compare with equals.
            return String.valueOf(MLEncoder.encode(value, SNAPSHOT_STRATEGY));
        } catch (RuntimeException e) {
            // A value that cannot be encoded yet (a file not uploaded) is not watched.
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Data file
    // ------------------------------------------------------------------------------------------

    /**
     * The disk form: className, objectId, dates and the server data at the top level, as the
     * server sends an object, and the operations not yet saved under "__operations".
     */
    JSONObject toJSONObjectForDataFile(MLObjectEncodingStrategy objectEncoder) {
        synchronized (mutex) {
            // In-place edits become operations first, so the file carries them.
            checkForChangesToContainers();
            JSONObject json = new JSONObject();
            try {
                json.put(KEY_CLASS_NAME, className);
                if (objectId != null) {
                    json.put(KEY_OBJECT_ID, objectId);
                }
                if (createdAt != null) {
                    json.put(KEY_CREATED_AT, MLUtils.dateToString(createdAt));
                }
                if (updatedAt != null) {
                    json.put(KEY_UPDATED_AT, MLUtils.dateToString(updatedAt));
                }
                // Server data is written at the top level like server JSON, so getFromDisk can
                // read it back through fromJSON.
                for (Map.Entry<String, Object> entry : serverData.entrySet()) {
                    json.put(entry.getKey(), MLEncoder.encode(entry.getValue(), objectEncoder));
                }
                JSONArray operations = new JSONArray();
                // Every queued set is written, oldest first, including sets whose save is still
                // running. On reading they are all replayed into one set.
                for (Map<String, FieldOperation> set : operationSetQueue) {
                    JSONObject encodedSet = new JSONObject();
                    for (Map.Entry<String, FieldOperation> entry : set.entrySet()) {
                        encodedSet.put(entry.getKey(),
                                MLFieldOperations.encodeForDataFile(entry.getValue(), objectEncoder));
                    }
                    operations.put(encodedSet);
                }
                json.put(KEY_OPERATIONS, operations);
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("data file", e);
            }
            return json;
        }
    }

    void saveToDisk(String fileName) {
        FileHandle file = FileHandles.absolute(DalvoMex.getSDKDir(), fileName);
        // Related objects are written as pointers, not as nested copies. A write failure is only
        // logged, never thrown, so callers get no signal of it.
        JSONObject json = toJSONObjectForDataFile(PointerEncodingStrategy.getInstance());
        if (!file.tryWriteJSONObject(json)) {
            MLLog.e(TAG, "Unable to write " + fileName);
        }
    }

    /**
     * Operations read back from a data file are all still unsaved, so they form the pending set.
     */
    private void restoreOperations(JSONArray operations) {
        synchronized (mutex) {
            // Each replay goes through performOperation, so operations on one key from different
            // sets merge into one entry, and estimated data and snapshots are updated too.
            for (int i = 0; i < operations.length(); i++) {
                JSONObject encodedSet = operations.optJSONObject(i);
                // Entries that are not objects are skipped. A malformed operation aborts the
                // restore with a parse error.
                if (encodedSet == null) {
                    continue;
                }
                Iterator<String> keys = encodedSet.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        FieldOperation operation = MLFieldOperations.decode(
                                encodedSet.getJSONObject(key), MLDecoder.get());
                        performOperation(key, operation);
                    } catch (JSONException e) {
                        throw MLExceptionHandler.parseJsonError(e);
                    }
                }
            }
        }
    }
}
