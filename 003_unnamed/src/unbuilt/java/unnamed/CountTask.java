/*
 * Delivers the response's "count" field as an Integer; optInt gives 0 when the key is absent or
 * not numeric.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class CountTask extends JsonCallbackTask2 {
    CountTask(MLCallback<Integer> callback) {
        super(callback);
    }

    @Override
    protected void onJson(JSONObject response) throws MLException {
        int count = response.optInt("count");
        deliverResult(callback, count);
    }
}
