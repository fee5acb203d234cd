/*
 * On success, applies the response JSON to the file through updateMetadata, skipped when file is
 * null, and completes the callback with a null result rather than the updated file.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class PrivateFileMetadataTask extends JsonCallbackTask2 {
    private MLPrivateFile file;

    PrivateFileMetadataTask(MLPrivateFile file, MLCallback callback) {
        super(callback);
        this.file = file;
    }

    @Override
    protected void onJson(JSONObject json) throws MLException {
        if (file != null) {
            file.updateMetadata(json);
        }
        deliverResult(callback, (Object) null);
    }
}
