/*
 * Delivers a response body either as an ObjectDecoder result or, when decode returns null, as the
 * raw JSON. The body is first parsed as an object and checked by request.parseJson. On a
 * JSONException it is reparsed as an array without that check, and the callback gets an
 * MLException only when both parses fail.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonResultTask<T> extends RequestTask {
    private MLCallback<T> callback;

    JsonResultTask(MLCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        String resp = null;
        try {
            resp = readString();
            JSONObject json = new JSONObject(resp);
            request.parseJson(json);
            Object decodedObject = ObjectDecoder.getInstance().decode((Object) json);
            if (decodedObject == null) {
                // The cast to T is unchecked, so a wrong T shows up only where the callback uses
                // the value.
                deliverResult(callback, (T) json);
            } else {
                deliverResult(callback, (T) decodedObject);
            }
        } catch (MLException e) {
            deliverError(callback, e);
        } catch (JSONException e) {
            // Try array
            try {
                JSONArray array = new JSONArray(resp);
                Object decodedObject = ObjectDecoder.getInstance().decode((Object) array);
                if (decodedObject == null) {
                    deliverResult(callback, (T) array);
                } else {
                    deliverResult(callback, (T) decodedObject);
                }
            } catch (JSONException ex) {
                deliverError(callback, new MLException(ex));
            }
        }
    }
}
