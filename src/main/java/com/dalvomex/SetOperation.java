/*
 * Replaces a field with one fixed value, whatever came before it.
 */
package com.dalvomex;

import org.json.JSONException;

/**
 * Holds a fixed value. Chaining keeps this value, and resolving ignores the old value, the target
 * and the key.
 */
public class SetOperation implements FieldOperation {
    private Object value;
    public SetOperation(Object value){
        this.value = value;
    }
    @Override
    public Object encode(MLObjectEncodingStrategy encoder) throws JSONException {
        // Encodes the value itself through MLEncoder, with no __op wrapper.
        return MLEncoder.encode(value,encoder);
    }

    @Override
    public FieldOperation mergeWithPrevious(FieldOperation previous) {
        return this;
    }

    @Override
    public Object apply(Object oldValue, MLObject parent, String key) {
        return value;
    }

    @Override
    public Object get() {
        return value;
    }
}
