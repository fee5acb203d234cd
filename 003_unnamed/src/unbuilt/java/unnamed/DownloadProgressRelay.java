/*
 * Forwards download progress to the owning FileDownloadTask's progressCallback, posting each
 * update to DalvoMex.restWorker instead of running it on the reporting thread.
 */
package unnamed;

import com.dalvomex.DalvoMex;
import com.dalvomex.utils.SourceHandle;

class DownloadProgressRelay extends SourceHandle.ProgressCallback {
    final FileDownloadTask owner;

    DownloadProgressRelay(FileDownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public boolean onProgress(final int progress) {
        if (owner.progressCallback != null) {
            DalvoMex.restWorker.execute(new Runnable() {
                @Override
                public void run() {
                    owner.progressCallback.updateProgress(progress, null);
                }
            });
        }
        // Returns true on every call, whether or not a callback is set.
        return true;
    }
}
