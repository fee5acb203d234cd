/*
 * Merges the server's JSON into the target object and delivers that same object as the result;
 * target must be non-null, because it is dereferenced without a check.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class ObjectSaveTask extends JsonCallbackTask2 {
    private MLObject target;

    ObjectSaveTask(MLObject target, MLCallback callback) {
        super(callback);
        this.target = target;
    }

    @Override
    protected void onJson(JSONObject json) throws MLException {
        target.mergeServerData(json);
        deliverResult(callback, target);
    }
}
