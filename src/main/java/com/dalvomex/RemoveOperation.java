/*
 * Removes the given values from an array field, folding into earlier edits and applying to a local
 * list copy.
 */
package com.dalvomex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Removes every occurrence of the given objects from an array field. Sent as
 * {"__op":"Remove","objects":[...]}.
 */
class RemoveOperation implements FieldOperation {
    private final List<Object> objects = new ArrayList<Object>();

    RemoveOperation(Collection<?> objects) {
        this.objects.addAll(objects);
    }

    @Override
    public Object encode(MLObjectEncodingStrategy encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", "Remove");
        json.put("objects", MLEncoder.encode(objects, encoder));
        return json;
    }

    @Override
    public FieldOperation mergeWithPrevious(FieldOperation previous) {
        if (previous == null) {
            return this;
        }
        // A delete that is already pending wins, and this remove is dropped.
        if (previous instanceof DeleteOperation) {
            return previous;
        }
        if (previous instanceof SetOperation) {
            // Folded into the earlier set. Example: set [a,b,a] followed by remove [a] gives set
            // [b].
            return new SetOperation(apply(previous.get(), null, null));
        }
        if (previous instanceof RemoveOperation) {
            // Earlier values come first, then this operation's values that are not already
            // present. Example: earlier [x] and this [x,y] give [x,y].
            List<Object> merged = new ArrayList<Object>(((RemoveOperation) previous).objects);
            for (Object object : objects) {
                if (AddUniqueOperation.indexOf(merged, object) < 0) {
                    merged.add(object);
                }
            }
            return new RemoveOperation(merged);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    @Override
    public Object apply(Object oldValue, MLObject parent, String key) {
        if (oldValue == null) {
            // Removing from a missing field gives an empty list, not null.
            return new ArrayList<Object>();
        }
        if (oldValue instanceof JSONArray) {
            // A raw JSON array is decoded first, so its items can be compared with the held
            // objects.
            oldValue = MLDecoder.get().decode(oldValue);
        }
        if (oldValue instanceof List) {
            List<Object> result = new ArrayList<Object>();
            for (Object item : (List<?>) oldValue) {
                // Matching uses AddUniqueOperation.indexOf, the same rule as the merge. The old
                // list is read and never changed; survivors go into a new list.
                if (AddUniqueOperation.indexOf(objects, item) < 0) {
                    result.add(item);
                }
            }
            return result;
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    @Override
    public Object get() {
        return objects;
    }
}
