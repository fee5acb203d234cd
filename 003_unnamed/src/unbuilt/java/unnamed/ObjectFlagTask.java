/*
 * After a successful response, marks the target MLObject dirty when one was given and completes
 * the callback with a null result; the response body is ignored.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class ObjectFlagTask extends JsonCallbackTask2 {
    private MLObject target;

    ObjectFlagTask(MLObject target, MLCallback callback) {
        super(callback);
        this.target = target;
    }

    @Override
    protected void onJson(JSONObject json) throws MLException {
        if (target != null) {
            target.setDirty(true);
        }
        deliverResult(callback, (Object) null);
    }
}
