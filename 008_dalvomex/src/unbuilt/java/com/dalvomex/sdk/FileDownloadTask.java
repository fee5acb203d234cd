/*
 * Loads an MLFile's bytes for a callback, from either of its two cache handles if one holds data,
 * otherwise by downloading its URL. The constructor registers the task with MLFileManager and
 * stores the returned token on the file; the token is released when a download ends. Cache hits
 * and progress updates are posted to DalvoMex.mainThread, while download results and errors go to
 * notifyCallback from a thread of the static pool shared by all instances. cancel sets a flag that
 * is read before the transfer and again before caching and notifying.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLFile;
import com.dalvomex.MLFileManager;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Source;
import com.dalvomex.utils.SourceHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class FileDownloadTask extends BaseTask {
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private MLFile file;
    private MLCallback<byte[]> callback;
    private boolean cancelled;

    private String downloadToken;
    private ProgressCallback progressCallback;

    FileDownloadTask(MLFile f, MLCallback<byte[]> callback, ProgressCallback progressCallback) {
        file = f;
        this.callback = callback;
        this.progressCallback = progressCallback;
        this.downloadToken = MLFileManager.register(this);
        file.setDownloadToken(downloadToken);
    }

    @Override
    public void execute() {
        // The main cache handle is read before the thumbnail one, and an empty array is treated
        // like no data.
        final byte[] bytes = this.readCachedBytes();
        if (bytes != null) {
            DalvoMex.mainThread.post(new Runnable() {
                @Override
                public void run() {
                    notifyCallback(callback, bytes);
                }
            });
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns null only when cancel came before the transfer; the check below
                    // catches that case and also a cancel that arrived during the transfer.
                    byte[] data = downloadBytes(file.getUrl());
                    if (isCancelled()) { //判断是否已经取消下载
                        return;
                    }
                    //文件下载完成
                    file.cacheData(data);
                    notifyCallback(callback, data);
                } catch (MLException e) {
                    // A failed download reaches the callback as the exception, and the file's
                    // cached data is not updated.
                    notifyCallback(callback, e);
                }
            }
        });
    }

    private boolean isCancelled() {
        return cancelled;
    }

    @Override
    void cancel() {
        cancelled = true;
    }

    private byte[] readCachedBytes() {
        byte[] data = file.getCacheHandle().tryReadBytes();
        if (data != null && data.length > 0) {
            return data;
        }
        data = file.getThumbnailCacheHandle().tryReadBytes();
        if (data != null && data.length > 0) {
            return data;
        }
        return null;
    }

    private byte[] downloadBytes(String urlString) throws MLException {
        if (isCancelled()) {
            return null;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        File cacheFile = null;
        File cacheThumbnailFile = null;
        FileOutputStream fileOutputStream = null;
        FileOutputStream thumbnailOutputStream = null;
        boolean completed = false;
        try {
            if (!urlString.startsWith("http:") && !urlString.startsWith("https:")) {
                urlString = "http://" + urlString;
            }

            cacheFile = file.getCacheHandle().getFile();
            cacheThumbnailFile = file.getThumbnailCacheHandle().getFile();
            fileOutputStream = new FileOutputStream(cacheFile);
            thumbnailOutputStream = new FileOutputStream(cacheThumbnailFile);
            int timeout = 150000;

            // One read of the response fills the memory buffer and both cache files together, with
            // 150000 used for both the connect and read timeouts.
            Source.fromURL(urlString).connectTimeout(timeout).readTimeout(timeout).
                transferTo(Arrays.<OutputStream>asList(baos, fileOutputStream, thumbnailOutputStream),
                           new SourceHandle.ProgressCallback() {
                               @Override
                               public boolean onProgress(final int progress) {
                                   if (progressCallback != null) {
                                       DalvoMex.mainThread.post(new Runnable() {
                                           @Override
                                           public void run() {
                                               progressCallback.internalDone(progress, null);
                                           }
                                       });
                                   }
                                   return true;
                               }
                           });
            completed = true;
        } catch (IOException e) {
            throw new MLServerException(e);
        } finally {
            // Both cache streams are closed whatever happened, before a failed download deletes
            // the files.
            closeQuietly(fileOutputStream);
            closeQuietly(thumbnailOutputStream);
            if (!completed) {
                // The null checks cover an exception thrown before a file was taken from its
                // handle.
                if (cacheFile != null) {
                    cacheFile.delete();
                }
                if (cacheThumbnailFile != null) {
                    cacheThumbnailFile.delete();
                }
            }
            // Runs after success and failure alike, releasing the token taken in the constructor.
            MLFileManager.unregister(this.downloadToken);
        }
        return baos.toByteArray();
    }

    /**
     * Drops any IOException so the rest of the cleanup in finally still runs.
     */
    private static void closeQuietly(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
