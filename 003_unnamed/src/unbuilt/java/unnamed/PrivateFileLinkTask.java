/*
 * On success, links file into target through target.linkFile with the response JSON, skipping that
 * step when target is null, then completes the callback with a null result; file is passed along
 * without a null check.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class PrivateFileLinkTask extends JsonCallbackTask2 {
    private MLPrivateFile file;
    private MLPrivateFile target;

    PrivateFileLinkTask(MLPrivateFile file, MLPrivateFile target, MLCallback callback) {
        super(callback);
        this.file = file;
        this.target = target;
    }

    @Override
    protected void onJson(JSONObject json) throws MLException {
        if (target != null) {
            target.linkFile(file, json);
        }
        deliverResult(callback, (Object) null);
    }
}
