/*
 * Downloads a private file over HttpURLConnection to local storage and reports its absolute path.
 * execute hands the work to a shared pool. downloadToFile opens the URL with the request headers,
 * turns an error body into an MLServerException, picks the destination, streams the body while
 * posting progress, and records the content type. The constructor registers the task with
 * MLPrivateFileManager, and every exit of downloadToFile unregisters that key. cancel can run on
 * another thread, so the flag and the live connection are volatile and are checked between chunks.
 */
package unnamed;

import android.text.TextUtils;

import com.dalvomex.MLCallback;
import com.dalvomex.MLFileManager;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.MLPrivateFileManager;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * File download task
 */
class PrivateFileDownloadTask extends RequestTask {
    /**
     * Shared by all instances, so at most three downloads run at once and the rest wait in the
     * queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private MLPrivateFile privateFile;
    private MLCallback<String> callback;
    private ProgressCallback progressCallback;

    private volatile boolean cancelled;

    private String requestKey;
    private String directory;
    private String targetPath;

    /**
     * Published by downloadToFile so that cancel, running on another thread, can disconnect the
     * connection in use.
     */
    private volatile HttpURLConnection connection;

    PrivateFileDownloadTask(MLPrivateFile privateFile,
                            String directory,
                            String targetPath,
                            MLCallback<String> callback,
                            ProgressCallback progressCallback) {
        this.privateFile = privateFile;
        this.directory = directory;
        this.callback = callback;
        this.progressCallback = progressCallback;

        requestKey = MLPrivateFileManager.register(this);
        this.privateFile.setRequestKey(requestKey);

        this.targetPath = targetPath;
    }

    @Override
    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = downloadToFile();

                    // downloadToFile returns null only after cancelled was set, and the flag is
                    // never reset, so a null path is never stored or delivered.
                    if (isCancelled())
                        return;

                    privateFile.setLocalPath(filePath);

                    deliverResult(callback, filePath);
                } catch (MLException e) {
                    deliverError(callback, e);
                }
            }
        });
    }

    @Override
    void cancel() {
        // Sets the flag first, then disconnects whatever connection is currently published;
        // reading the field into a local once avoids acting on a value that changes between check
        // and use.
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
            connection = null;
        }
    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Rejects any child whose canonical path falls outside parent's canonical path. The separator
     * appended to the prefix stops a sibling such as /data/filesX from matching /data/files, and a
     * child of ../x resolves to /data/x and throws.
     */
    private static File resolveInside(File parent, String child) throws IOException {
        File target = new File(parent, child);
        String base = new File(parent, ".").getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file path: " + child);
        }
        return target;
    }

    private String downloadToFile() throws MLException {
        if (isCancelled()) {
            MLPrivateFileManager.unregister(requestKey);
            return null;
        }

        OutputStream os = null;
        InputStream is = null;
        File targetFile;
        String contentType;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(request.getDetails().getUrl().toString()).openConnection();
            this.connection = connection;
            // Both timeouts are 150000 ms, which is 150 seconds each.
            connection.setConnectTimeout(150000);
            connection.setReadTimeout(150000);

            for (Map.Entry<String, String> header : request.getDetails().getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // getResponseCode sends the request. getErrorStream then returns a stream only when
            // the server answered with an error and sent a body, so a non-null stream selects the
            // error branch.
            connection.getResponseCode();
            is = connection.getErrorStream();
            if (is != null) {
                final byte[] buffer = new byte[1024];
                StringBuilder errorBody = new StringBuilder();
                int read;
                while ((read = is.read(buffer)) > 0) {
                    if (isCancelled()) {
                        MLPrivateFileManager.unregister(requestKey);
                        return null;
                    }
                    errorBody.append(new String(buffer, 0, read));
                }

                if (!isCancelled()) {
                    // The collected body becomes an MLServerException carrying the HTTP status,
                    // and it is thrown only if no cancel happened while the body was read.
                    MLServerException exception = MLExceptionHandler.apiError(errorBody.toString());
                    exception.setHttpStatusCode(connection.getResponseCode());
                    throw exception;
                } else {
                    MLPrivateFileManager.unregister(requestKey);
                    return null;
                }
            }

            is = connection.getInputStream();

            // An explicit targetPath is used as given. Otherwise the remote path is resolved
            // through resolveInside under the default directory or under directory, and missing
            // parent folders are created.
            if (this.targetPath != null) {
                targetFile = new File(this.targetPath);
            } else if (directory == null) {
                targetFile = resolveInside(MLPrivateFile.getDefaultDirectory().getFile(), privateFile.getRemotePath());
                targetFile.getParentFile().mkdirs();
            } else {
                targetFile = resolveInside(new File(directory), privateFile.getRemotePath());
                File parent = targetFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }

            // Content-Length defaults to 0 when absent, which turns off progress reports.
            int totalLength = connection.getHeaderFieldInt("Content-Length", 0);
            long transferred = 0;

            os = new FileOutputStream(targetFile);

            final byte[] buffer = new byte[4098];
            int read;

            while ((read = is.read(buffer)) > 0) {
                // A cancel between chunks closes the input and returns null; the finally block
                // still closes the output, disconnects and unregisters.
                if (isCancelled()) {
                    is.close();
                    return null;
                }
                transferred += read;
                if (totalLength > 0 && progressCallback != null) {
                    // For example, 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25 percent; the
                    // value is computed as a float and truncated to int.
                    final int percent = (int) (transferred * 100f / totalLength);
                    DalvoMex.restWorker.execute(new Runnable() {
                        @Override
                        public void run() {
                            progressCallback.updateProgress(percent, null);
                        }
                    });
                }
                os.write(buffer, 0, read);
            }

            contentType = connection.getHeaderField("Content-Type");
        } catch (SocketTimeoutException e) {
            throw MLExceptionHandler.timeoutError();
        } catch (IOException e) {
            throw new MLServerException(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }

            MLPrivateFileManager.unregister(requestKey);
        }

        // Content-Type is stored on the file only after a completed download and only when the
        // header is non-empty.
        if (!TextUtils.isEmpty(contentType)) {
            privateFile.setContentType(contentType);
        }

        return targetFile.getAbsolutePath();
    }
}
