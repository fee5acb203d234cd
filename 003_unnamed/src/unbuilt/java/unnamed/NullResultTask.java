/*
 * Checks the response through request.parseJson, then reports success with a null result and
 * discards the body; an MLException from reading or parsing goes to the callback instead.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class NullResultTask extends RequestTask {
    private MLCallback callback;
    NullResultTask(MLCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        try {
            JSONObject json = readJson();
            request.parseJson(json);
            deliverResult(callback, (Object) null);
        } catch (MLException e) {
            deliverError(callback, e);
        }
    }

}
