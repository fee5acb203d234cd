/*
 * Receives the result of a cloud-config fetch. When the fetch succeeded it persists the config as
 * current, then passes the config and any exception to the manager's callback on the SDK's rest
 * worker instead of the calling thread.
 */
package unnamed;

import com.dalvomex.ConfigCallback;
import com.dalvomex.MLCloudConfig;
import com.dalvomex.MLCloudConfigManager;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLException;

public class CloudConfigCallback extends ConfigCallback {

    final MLCloudConfigManager.ConfigFetchCallback managerCallback;

    public CloudConfigCallback(MLCloudConfigManager.ConfigFetchCallback managerCallback) {
        this.managerCallback = managerCallback;
    }

    @Override
    public void done(final MLCloudConfig config, final MLException exception) {
        if (null == exception) {
            // A failed fetch leaves the previously persisted config as it was.
            MLCloudConfig.persistCurrent(config);
        }

        if (null == managerCallback.callback) {
            return;
        }

        DalvoMex.restWorker.post(new Runnable() {

            @Override
            public void run() {
                managerCallback.callback.deliverResult(config, exception);
            }

        });
    }

}
