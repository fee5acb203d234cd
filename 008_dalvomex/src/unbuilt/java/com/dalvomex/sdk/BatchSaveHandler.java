/*
 * Handles the list reply of a batch save. isSizeValid is true only when the reply has exactly one
 * entry per object, and onComplete reports success with a null value.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BatchSaveHandler<T extends MLObject> extends ListResponseTask {
    private List<T> objects;

    BatchSaveHandler(List<T> objects, MLCallback callback) {
        super(callback);
        this.objects = objects;
    }

    @Override
    boolean isSizeValid(int size) {
        return objects.size() == size;
    }

    @Override
    void handleItem(int i, JSONObject jsonObject) {
        // The i-th reply entry is matched to the i-th object by position alone; the entry's
        // content is not read.
        objects.get(i).setSaved(true);
    }

    @Override
    void onComplete(JSONArray result) {
        deliverSuccess(callback, null);
    }
}
