/*
 * Downloads a private file's bytes over HTTP to local disk on a shared pool of three threads, then
 * records the local path and content type on the file and reports the path through the callback.
 * The constructor registers the task with MLPrivateFileManager and stores the returned token on
 * the file; every exit from downloadToFile unregisters it. cancel sets a flag and disconnects the
 * live connection. The read loops check that flag between reads and return null, and run then
 * skips the callback.
 */
package com.dalvomex.sdk;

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

class FileDownloadToPathTask extends BaseTask {

    /**
     * Shared by all instances, so at most three downloads run at once and further tasks wait in
     * the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private MLPrivateFile privateFile;
    private MLCallback<String>        callback;
    /**
     * Written by cancel on the caller's thread and read by the worker between reads.
     */
    private boolean                   cancelled;
    /**
     * Set by the worker in downloadToFile so that cancel can disconnect an in-flight request; null
     * until the worker opens it.
     */
    private HttpURLConnection         connection;
    private ProgressCallback progressCallback;
    private String directory;
    private String filePath;

    private String downloadToken;

    FileDownloadToPathTask(MLPrivateFile privateFile, String targetDirectory, String path, MLCallback<String> callback,
                           ProgressCallback progressCallback) {
        this.privateFile = privateFile;
        this.directory = targetDirectory;
        this.callback = callback;
        this.progressCallback = progressCallback;
        // Registration happens at construction, so the token exists even before execute runs; it
        // is released only inside downloadToFile.
        this.downloadToken = MLPrivateFileManager.register(this);
        this.privateFile.setDownloadToken(this.downloadToken);
        this.filePath = path;
    }

    @Override
    public void execute() {
        // execute returns at once; the download and the callback happen on a pool thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String realFilepath = downloadToFile();
                    // A null path from a cancelled download is not stored and no callback fires.
                    if (isCancelled()) {
                        return;
                    }
                    privateFile.setLocalPath(realFilepath);
                    notifyCallback(callback, realFilepath);
                } catch (MLException e) {
                    notifyCallback(callback, e);
                }
            }
        });
    }

    @Override
    void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Joins child onto base and throws unless the canonical result lies under base's canonical
     * path, so ".." segments or symlinks cannot place the file elsewhere. The separator is
     * appended before the prefix test: with base /data/cache, "a/b" gives /data/cache/a/b and
     * passes, while "../cache2/x" gives /data/cache2/x, which does not start with "/data/cache/"
     * and fails.
     */
    private static File resolveInside(File base, String child) throws IOException {
        File target = new File(base, child);
        String basePath = new File(base, ".").getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.startsWith(prefix)) {
            throw new IOException("Remote path resolves outside the target directory: " + child);
        }
        return target;
    }

    private String downloadToFile() throws MLException {
        // Cancelled before any connection: release the token and return without sending a request.
        if (this.isCancelled()) {
            MLPrivateFileManager.unregister(downloadToken);
            return null;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        String contentType = null;
        File targetFile = null;

        try {
            connection =
                (HttpURLConnection) new URL(this.request.getRequest().getUrl().toString()).openConnection();
            // Both timeouts are in milliseconds, 150 seconds each.
            connection.setConnectTimeout(150000);
            connection.setReadTimeout(150000);
            for (Map.Entry<String, String> entry : this.request.getRequest().getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // Sends the request and reads the status; getErrorStream is non-null only when the
            // server answered with an error status and a body.
            connection.getResponseCode();
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                int bytesRead = -1;
                byte data[] = new byte[1024];
                StringBuilder buffer = new StringBuilder();
                // The whole error body is collected into an MLServerException carrying the HTTP
                // status, but a cancellation during this read returns null instead of throwing.
                while ((bytesRead = errorStream.read(data)) > 0) {
                    if (this.isCancelled()) {
                        MLPrivateFileManager.unregister(downloadToken);
                        return null;
                    }
                    buffer.append(new String(data, 0, bytesRead));
                }
                if (this.isCancelled()) {
                    MLPrivateFileManager.unregister(downloadToken);
                    return null;
                }
                MLServerException exception = MLExceptionHandler.apiError(buffer.toString());
                exception.setHttpStatusCode(connection.getResponseCode());
                throw exception;
            }
            inputStream = connection.getInputStream();
            // An explicit file path wins. Otherwise the remote path is resolved under the given
            // directory, or under the private-file cache directory when none was given, and
            // missing parent directories are created.
            if (this.filePath != null) {
                targetFile = new File(this.filePath);
            } else {
                if (this.directory == null) {
                    File cacheDirectory = MLPrivateFile.getCacheDirectory().getFile();
                    targetFile = resolveInside(cacheDirectory, privateFile.getRemotePath());
                    targetFile.getParentFile().mkdirs();
                } else {
                    targetFile = resolveInside(new File(this.directory), privateFile.getRemotePath());
                    // target parent doesn't exist, create.
                    File parent = targetFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }
            }

            // A missing or unparseable Content-Length gives 0, which turns off progress reports
            // but does not stop the download.
            int totalLength = connection.getHeaderFieldInt("Content-Length", 0);
            long downloaded = 0;
            outputStream = new FileOutputStream(targetFile);
            int bytesRead = 0;
            byte buffer[] = new byte[4098];
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                // Returning inside the try still runs the finally block, which closes the output,
                // disconnects and unregisters the token.
                if (this.isCancelled()) {
                    inputStream.close();
                    return null;
                }
                downloaded += bytesRead;
                if (totalLength > 0) {
                    if (progressCallback != null) {
                        // Percent of bytes received so far, e.g. 2048 of 8192 gives 25; it is
                        // posted to the main thread because this loop runs on a pool thread.
                        final int percent = (int) (100.00f * downloaded / totalLength);
                        DalvoMex.mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                progressCallback.internalDone(percent, null);
                            }
                        });
                    }
                }
                outputStream.write(buffer, 0, bytesRead);
            }

            contentType = connection.getHeaderField("Content-Type");
        } catch (SocketTimeoutException exception) {
            // This catch must precede the IOException catch, since SocketTimeoutException is a
            // subclass of it. Any other I/O failure, including a path rejected by resolveInside,
            // becomes an MLServerException.
            throw MLExceptionHandler.timeoutError();
        } catch (IOException exception) {
            throw new MLServerException(exception);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException exception) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path through the try, so the token is released whether the download
            // completes, fails or is cancelled.
            MLPrivateFileManager.unregister(downloadToken);
        }
        // Content-Type is applied to the file only when non-empty and only after the body has been
        // fully written.
        if (!TextUtils.isEmpty(contentType)) {
            this.privateFile.setContentType(contentType);
        }
        return targetFile.getAbsolutePath();
    }
}
