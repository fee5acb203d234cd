/*
 * Reports the file count and file capacity from one JSON response as a Pair of Integer and Long.
 */
package unnamed;

import android.support.v4.util.Pair;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class FileQuotaTask extends JsonCallbackTask2 {
    FileQuotaTask(MLCallback<Pair<Integer, Long>> callback) {
        super(callback);
    }

    // Delivers the file count and capacity from the response
    @Override
    protected void onJson(JSONObject json) throws MLException {
        // A missing key becomes 0 through optInt and optLong.
        int fileNum = json.optInt("fileNum");
        long fileCap = json.optLong("fileCap");
        Pair<Integer, Long> pair = new Pair<>(fileNum, fileCap);

        deliverResult(callback, pair);
    }
}
