/*
 * Public task that hands the response JSONObject to the callback unchanged, with no decoding or
 * field extraction.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

public class JsonCallbackTask extends JsonCallbackTask2 {
    public JsonCallbackTask(MLCallback<JSONObject> callback) {
        super(callback);
    }

    @Override
    protected void onJson(JSONObject json) throws MLException {
        deliverResult(callback, json);
    }
}
