/*
 * Represents a pending append to an array field: it encodes itself for the server, folds into an
 * earlier pending operation on the same field, and applies itself to a local value. Subclasses
 * change the wire name, the copy made in merges and the addTo rule.
 */
package com.dalvomex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Appends objects to an array field. Sent as {"__op":"Add","objects":[...]}.
 */
class AddOperation implements FieldOperation {
    protected final List<Object> objects = new ArrayList<Object>();

    AddOperation(Collection<?> objects) {
        this.objects.addAll(objects);
    }

    String getOperationName() {
        return "Add";
    }

    @Override
    public Object encode(MLObjectEncodingStrategy encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", getOperationName());
        json.put("objects", MLEncoder.encode(objects, encoder));
        return json;
    }

    @Override
    public FieldOperation mergeWithPrevious(FieldOperation previous) {
        if (previous == null) {
            return this;
        }
        if (previous instanceof DeleteOperation) {
            return new SetOperation(apply(null, null, null));
        }
        if (previous instanceof SetOperation) {
            return new SetOperation(apply(previous.get(), null, null));
        }
        if (previous.getClass() == getClass()) {
            // create copies the earlier list, so withAll changes only the new merged operation and
            // neither of its inputs.
            AddOperation merged = create(((AddOperation) previous).objects);
            return merged.withAll(objects);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    AddOperation create(Collection<?> objects) {
        return new AddOperation(objects);
    }

    /**
     * Adds the given objects the way this operation adds to a field, and returns this.
     */
    AddOperation withAll(List<Object> more) {
        List<Object> result = addTo(objects, more);
        objects.clear();
        objects.addAll(result);
        return this;
    }

    List<Object> addTo(List<Object> list, List<Object> more) {
        List<Object> result = new ArrayList<Object>(list);
        result.addAll(more);
        return result;
    }

    @Override
    public Object apply(Object oldValue, MLObject parent, String key) {
        if (oldValue == null) {
            return addTo(new ArrayList<Object>(), objects);
        }
        if (oldValue instanceof JSONArray) {
            oldValue = MLDecoder.get().decode(oldValue);
        }
        if (oldValue instanceof List) {
            return addTo(new ArrayList<Object>((List<?>) oldValue), objects);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    @Override
    public Object get() {
        return objects;
    }
}
