/*
 * Package-private task that delivers the response JSONObject to its callback exactly as received.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class JsonObjectTask extends JsonCallbackTask2 {
    JsonObjectTask(MLCallback<JSONObject> callback) {
        super(callback);
    }

    @Override
    protected void onJson(JSONObject json) throws MLException {
        deliverResult(callback, json);
    }
}
