/*
 * Uploads an MLFile's in-memory bytes with an HTTP PUT to the URL and headers of the task's
 * request. The upload runs on a thread pool shared by all instances, and the JSON reply is
 * validated and applied to the file before any error goes to the callback. The constructor
 * registers the task with MLFileManager and puts the returned tag on the file, and every exit from
 * upload2 removes that tag. onPrepare sets a cancelled flag. upload2 checks that flag before it
 * starts and on each progress report, and the flag also stops the result from being delivered.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLFile;
import com.dalvomex.MLFileManager;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Source;
import com.dalvomex.utils.SourceHandle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传任务类。注意，这个任务是独立于其他请求执行的。
 */
class FileUploadTask extends BaseTask {

  private MLFile file;
  private MLCallback callback;
  private ProgressCallback progressCallback;
  private boolean cancelled;
  private String tag;
  private int timeout;

  /**
   * Static and fixed at three threads, so at most three uploads from this class run at once and
   * later ones wait in the queue.
   */
  private static final ExecutorService executor = Executors.newFixedThreadPool(3);

  FileUploadTask(MLFile file, int timeout, MLCallback callback,
                 ProgressCallback progressCallback) {
    this.file = file;
    this.timeout = timeout;
    this.callback = callback;
    this.progressCallback = progressCallback;
    // The tag returned by addTask is the key that upload2 later uses to remove this task.
    this.tag = MLFileManager.addTask(this);
    this.file.setUploadTag(this.tag);
  }

  /**
   * 执行文件上传任务。
   */
  @Override
  public void execute2() {
    this.executor.execute(new Runnable() {
      @Override
      public void run() {
        // upload2 runs synchronously on the pool thread. If the task was cancelled in the
        // meantime, the callback is never called, even when an error occurred.
        final MLException error = upload2();
        if (isCancelled()) {
          return;
        }
        deliverResult(callback, null, error);
      }
    });
  }

  @Override
  void onPrepare() {
    // Only sets the flag. An upload that is already sending stops at its next progress report,
    // when the progress callback returns false.
    cancelled = true;
  }

  private boolean isCancelled() {
    return cancelled;
  }

  /**
   * 同步执行上传文件操作。
   * @return 成功返回 {@code null}, 失败返回 {@link MLException}。
   */
  private MLException upload2() {

    if (isCancelled()) {
      MLFileManager.removeTask(tag);
      return null;
    }

    try {
      final String contentType = file.getContentType();
      // A timeout of zero or less falls back to 150000, which is used for both connect and read;
      // for example, -1 becomes 150000.
      final int timeout = this.timeout > 0 ? this.timeout : 150000;
      final String url = request.getRequest().getUrl().toString();
      final byte[] responseBytes = Source.fromURL(url)
              .method("PUT")
              .headers(request.getRequest().getHeaders())
              .contentType(contentType)
              .connectTimeout(timeout)
              .readTimeout(timeout)
              .upload(new ByteArrayInputStream(file.getBytes()), new SourceHandle.ProgressCallback() {
                @Override
                public boolean onProgress(final int progress) {
                  // Returning false tells Source to stop sending, and the tag is dropped at once.
                  if (isCancelled()) {
                    MLFileManager.removeTask(tag);
                    return false;
                  }
                  if (progressCallback != null) {
                    // Progress values are posted to the main thread, so the caller's
                    // progressCallback always runs there rather than on the pool thread.
                    DalvoMex.restWorker.runOnMainThread(new Runnable() {
                      @Override
                      public void run() {
                        progressCallback.internalDone(progress, null);
                      }
                    });
                  }
                  return true;
                }
              });
      // A null body becomes an MLServerException, which the MLException clause below catches and
      // returns.
      if (responseBytes == null) {
        throw new MLServerException("The response is empty.");
      }
      final JSONObject json = new JSONObject(new String(responseBytes));
      request.validateResponse(json);
      // Reached only if validateResponse returns without throwing, so the file is updated only
      // from a reply that passed validation.
      file.applyResponse(json);
    } catch (JSONException e) {
      return new MLServerException(e);
    } catch (SocketTimeoutException e) {
      return MLExceptionHandler.timeoutError();
    } catch (IOException e) {
      return new MLServerException(e);
    } catch (MLException e) {
      return e;
    } finally {
      // Runs on success, error and return alike, so the manager never keeps the tag after upload2
      // ends.
      MLFileManager.removeTask(tag);
    }

    return null;
  }


}
