/*
 * Gets its parent and key either at construction or later from ensureParentAndKey, and its target
 * class from each add or remove or from server data. add and remove wrap the object in a
 * RelationOperation and pass it to the parent's performOperation under the key, and getQuery turns
 * the same parent and key into a "$relatedTo" condition. All three fields are read and written
 * under mutex, and that lock is never held while calling into the parent.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The objects of one class that a field of an object points to. The objects stay on the server;
 * add and remove record relation operations on the parent, and getQuery finds the related
 * objects. Encoded as {"__type":"Relation","className":target}.
 */
public class MLRelation<T extends MLObject> {
    /**
     * Guards parent, key and targetClass.
     */
    private final Object mutex = new Object();
    private MLObject parent;
    private String key;
    private String targetClass;

    MLRelation(MLObject parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    /**
     * Built from a class name alone; parent and key stay null until ensureParentAndKey fills them.
     */
    MLRelation(String targetClass) {
        this.targetClass = targetClass;
    }

    /**
     * A relation read from server data learns its parent and key when it is read from the field.
     */
    void ensureParentAndKey(MLObject someParent, String someKey) {
        synchronized (mutex) {
            // Only missing values are filled: a parent or key already set is kept, even when a
            // different one is passed.
            if (parent == null) {
                parent = someParent;
            }
            if (key == null) {
                key = someKey;
            }
        }
    }

    private MLObject getParent() {
        synchronized (mutex) {
            return parent;
        }
    }

    private String getKey() {
        synchronized (mutex) {
            return key;
        }
    }

    String getTargetClass() {
        synchronized (mutex) {
            return targetClass;
        }
    }

    void setTargetClass(String className) {
        synchronized (mutex) {
            targetClass = className;
        }
    }

    public void add(T object) {
        RelationOperation<T> operation = new RelationOperation<T>(Collections.singleton(object), null);
        // Each add or remove overwrites the target class with the one the operation reports for
        // its object.
        setTargetClass(operation.getTargetClass());
        // The parent's lock is taken without holding this one, as the parent applies the
        // operation to this relation under its own lock.
        getParent().performOperation(getKey(), operation);
    }

    public void remove(T object) {
        RelationOperation<T> operation = new RelationOperation<T>(null, Collections.singleton(object));
        setTargetClass(operation.getTargetClass());
        // The parent's lock is taken without holding this one, as the parent applies the
        // operation to this relation under its own lock.
        getParent().performOperation(getKey(), operation);
    }

    /**
     * The objects of the target class related to the parent through the key.
     */
    public MLQuery<T> getQuery() {
        MLQuery<T> query = MLQuery.getQuery(getTargetClass());
        // The parent and key at this moment are captured in the query; a later ensureParentAndKey
        // does not change a query already built.
        query.whereRelatedTo(getParent(), getKey());
        return query;
    }

    JSONObject encodeToJSON(MLObjectEncodingStrategy objectEncoder) {
        JSONObject relation = new JSONObject();
        try {
            relation.put("__type", "Relation");
            // Only the type marker and the target class are written; the parent, the key and the
            // related objects are not part of this encoding.
            relation.put("className", getTargetClass());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("Relation", e);
        }
        return relation;
    }
}
