/*
 * Fetches a remote file's bytes for an MLFile and hands them to a callback, reading them from
 * either of the file's two local caches when it can. The constructor registers the task with
 * MLFileManager and stores the returned key on the file. execute then either answers from cache on
 * DalvoMex.restWorker or downloads on a shared pool, writing the stream into memory and into both
 * cache files at once. cancel only sets a flag, which is checked before the transfer starts and
 * again before the result is stored and delivered.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLFile;
import com.dalvomex.MLFileManager;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * File download task
 */
class FileDownloadTask extends RequestTask {
    /**
     * Shared by every instance, so at most three downloads run at the same time across all tasks.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private MLFile file;
    private MLCallback<byte[]> callback;
    ProgressCallback progressCallback;

    private boolean cancelled;

    private String requestKey;

    FileDownloadTask(MLFile file, MLCallback<byte[]> callback, ProgressCallback progressCallback) {
        this.file = file;
        this.callback = callback;
        this.progressCallback = progressCallback;

        requestKey = MLFileManager.registerTask(this);
        this.file.setRequestKey(requestKey);
    }

    @Override
    public void execute() {
        // A cache hit is still delivered asynchronously on restWorker, so the callback never runs
        // inside execute itself.
        final byte[] cached = readCachedBytes();
        if (cached != null) {
            DalvoMex.restWorker.execute(new Runnable() {
                @Override
                public void run() {
                    deliverResult(callback, cached);
                }
            });
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = downloadBytes(file.getUrl());

                    // downloadBytes returns null when the task was cancelled before it started;
                    // this check drops that, and also drops a result that finished after cancel,
                    // so neither setData nor the callback sees it.
                    if (isCancelled())
                        return;

                    file.setData(data);

                    deliverResult(callback, data);
                } catch (MLException e) {
                    deliverError(callback, e);
                }
            }
        });
    }

    @Override
    void cancel() {
        cancelled = true;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private byte[] readCachedBytes() {
        byte[] data = file.getPrimaryCache().tryReadBytes();
        // An empty array counts as a miss, so a zero-length cache file leads on to the other cache
        // and then to a download.
        if (data != null && data.length > 0)
            return data;

        data = file.getSecondaryCache().tryReadBytes();
        if (data != null && data.length > 0)
            return data;

        return null;
    }

    private byte[] downloadBytes(String url) throws MLException {

        if (isCancelled())
            return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean done = false;
        try {
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                url = "http://" + url;
            }

            File cache1 = file.getPrimaryCache().getFile(),
                    cache2 = file.getSecondaryCache().getFile();

            OutputStream os1 = new FileOutputStream(cache1), os2 = new FileOutputStream(cache2);

            int timeout = 150000;
            // The same bytes go to the in-memory buffer and to both cache files, with 150000 used
            // for both timeouts; progress goes through a DownloadProgressRelay that is given this
            // task.
            Source.fromURL(url)
                    .connectTimeout(timeout)
                    .readTimeout(timeout)
                    .transferTo(Arrays.asList(out, os1, os2), new DownloadProgressRelay(this));
            done = true;
        } catch (IOException e) {
            throw new MLServerException(e);
        } finally {
            // A failed transfer deletes both cache files, so a partial file is never read back
            // later as a cache hit; the unregister below runs on success and failure alike.
            if (!done) {
                file.getPrimaryCache().getFile().delete();
                file.getSecondaryCache().getFile().delete();
            }
            MLFileManager.unregisterTask(requestKey);
        }

        return out.toByteArray();
    }
}
