/*
 * Downloads a file's bytes, serving them from a local copy when one exists. The constructor
 * registers the task with the file manager and prepares the file under the returned task name.
 * execute first tries the cache copy, then the files copy, and posts a non-empty one to the worker
 * thread as the result. Otherwise the download runs on a shared pool, writing the stream at once
 * to memory, the cache file and the files file, and the in-memory bytes become the result. cancel
 * only sets a flag, which is read before and after the transfer but not during it.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.HttpHandle;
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

class TaskDownloadFile extends RestTask {
  /**
   * Shared by every download of this type, so at most three run at once and the rest wait in the
   * pool's queue.
   */
  private final static ExecutorService sExecutor = Executors.newFixedThreadPool(3);

  private MLFile file;
  private MLCallback<byte[]> callback;
  private ProgressCallback progressCallback;
  private boolean isCanceled;
  private String taskName;

  TaskDownloadFile(MLFile file, MLCallback<byte[]> callback, ProgressCallback progressCallback) {
    this.file = file;
    this.callback = callback;
    this.progressCallback = progressCallback;
    taskName = MLFileManager.addTask(this);
    this.file.prepareUploadOrDownload(taskName);
  }

  @Override public void execute() {
    final byte[] cacheData = getCacheData();
    if (cacheData != null) {
      // No transfer runs, so the task is deregistered here.
      MLFileManager.removeTask(taskName);
      DalvoMex.workerThread.post(new Runnable() {
        @Override public void run() {
          onSuccess(callback, cacheData);
        }
      });
      return;
    }

    sExecutor.execute(new Runnable() {
      @Override public void run() {
        try {
          byte[] data = downloadFile(file.getUrl());
          if (isCanceled()) return;
          // A cancel seen after a finished transfer drops the result: the file is not updated and
          // no callback runs.
          file.handleFileDownloadResult(data);
          onSuccess(callback, data);
        } catch (MLException ex) {
          onError(callback, ex);
        }
      }
    });
  }

  @Override void cancel() {
    isCanceled = true;
  }

  private boolean isCanceled() {
    return isCanceled;
  }

  /**
   * Empty local copies count as absent, so a zero-byte file is fetched from the network each time.
   */
  private byte[] getCacheData() {
    FileHandle cacheHandle = file.getFileCacheHandle();
    byte[] data = cacheHandle.tryReadBytes();
    if (data != null && data.length > 0) {
      return data;
    }

    FileHandle fileHandle = file.getFileFilesHandle();
    data = fileHandle.tryReadBytes();
    if (data != null && data.length > 0) {
      return data;
    }

    return null;
  }

  private byte[] downloadFile(String url) throws MLException {
    // An early cancel returns before any local file is opened; the caller then sees the flag and
    // returns without a callback.
    if (isCanceled()) return null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    boolean transferred = false;
    try {
      if (!url.startsWith("http:") && !url.startsWith("https:")) {
        url = "http://" + url;
      }
      File outputCacheFile = file.getFileCacheHandle().getFile();
      File outputFile = file.getFileFilesHandle().getFile();
      // Opening these streams truncates any earlier content of both local copies.
      FileOutputStream cacheOutput = new FileOutputStream(outputCacheFile);
      FileOutputStream fileOutput = new FileOutputStream(outputFile);
      int timeout = DalvoMex.Constants.DEFAULT_TIME_OUT;
      HttpHandle httpHandle = Source.fromURL(url)
          .connectTimeout(timeout)
          .readTimeout(timeout);
      // Each chunk goes to all three streams; each progress percentage is posted to the worker
      // thread when a progress callback exists.
      httpHandle.transferTo(Arrays.<OutputStream>asList(baos, cacheOutput, fileOutput),
          new SourceHandle.ProgressCallback() {
            @Override public boolean onProgress(final int percentDone) {
              if (progressCallback != null) {
                DalvoMex.workerThread.post(new Runnable() {
                  @Override public void run() {
                    progressCallback.internalDone(percentDone, null);
                  }
                });
              }

              return true;
            }
          });
      transferred = true;
    } catch (MLException ex) {
      throw ex;
    } catch (IOException e) {
      throw new MLServerException(e);
    } finally {
      // The task is deregistered whether the transfer succeeds or fails. A failed transfer
      // removes its partial local copies, so that the next call does not read them as the file.
      if (!transferred) {
        file.getFileCacheHandle().getFile().delete();
        file.getFileFilesHandle().getFile().delete();
      }
      MLFileManager.removeTask(taskName);
    }
    return baos.toByteArray();
  }
}
