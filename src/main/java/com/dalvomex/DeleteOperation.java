/*
 * A stateless field operation that marks a field for removal; one shared instance serves every
 * use.
 */
package com.dalvomex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes the field. Sent as {"__op":"Delete"}.
 */
class DeleteOperation implements FieldOperation {
    private static final DeleteOperation INSTANCE = new DeleteOperation();

    static DeleteOperation getInstance() {
        return INSTANCE;
    }

    private DeleteOperation() {
    }

    @Override
    public Object encode(MLObjectEncodingStrategy encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", "Delete");
        return json;
    }

    @Override
    public FieldOperation mergeWithPrevious(FieldOperation previous) {
        // Discards whatever operation came before, so a set followed by a delete is sent as a
        // delete alone.
        return this;
    }

    /**
     * null: the field is gone.
     */
    @Override
    public Object apply(Object oldValue, MLObject parent, String key) {
        return null;
    }

    @Override
    public Object get() {
        return null;
    }
}
