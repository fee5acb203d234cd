/*
 * Updates the file from the response JSON through updateFromJson and completes with a null result;
 * unlike the metadata task, file is not null-checked here.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class PrivateFileRefreshTask extends JsonCallbackTask2 {
    private MLPrivateFile file;

    PrivateFileRefreshTask(MLPrivateFile file, MLCallback callback) {
        super(callback);
        this.file = file;
    }

    @Override
    protected void onJson(JSONObject json) throws MLException {
        file.updateFromJson(json);
        deliverResult(callback, (Object) null);
    }
}
