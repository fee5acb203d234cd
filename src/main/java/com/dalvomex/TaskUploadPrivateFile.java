/*
 * Uploads a local private file on a pool of three threads shared by all uploads. The constructor
 * registers the task and prepares the file. execute queues uploadPrivateFile, which works out the
 * hash, streams the file, validates the reply and lets the file apply it. It returns any
 * MLException instead of throwing it. cancel only sets a flag, which the queued job and the
 * progress hook check.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.Source;
import com.dalvomex.utils.SourceHandle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a device file to private storage: PUT of the file's bytes to the command's fileop URL
 * with "&hash=<md5>" appended. It runs on its own pool, apart from the other requests.
 */
class TaskUploadPrivateFile extends RestTask {
  /**
   * Shared by all private uploads, so at most three run at the same time.
   */
  private final static ExecutorService sExecutor = Executors.newFixedThreadPool(3);

  private MLPrivateFile file;
  private MLCallback callback;
  private ProgressCallback progressCallback;
  /**
   * Checked before the upload starts, at each progress report, and before the callback.
   */
  private boolean isCanceled;
  private String taskName;
  private int timeout;

  TaskUploadPrivateFile(MLPrivateFile file, int timeout, MLCallback callback,
      ProgressCallback progressCallback) {
    this.file = file;
    this.timeout = timeout;
    this.callback = callback;
    this.progressCallback = progressCallback;
    // Registered with MLPrivateFileManager here; every path out of uploadPrivateFile removes it.
    this.taskName = MLPrivateFileManager.addTask(this);
    // prepareUploadOrDownload needs the name returned by addTask, so these two steps must stay in
    // this order.
    this.file.prepareUploadOrDownload(taskName);
  }

  @Override public void execute() {
    sExecutor.execute(new Runnable() {
      @Override public void run() {
        MLException e = uploadPrivateFile();
        // A cancelled upload never reaches the callback.
        if (isCanceled()) {
          return;
        }
        onFinish(callback, null, e);
      }
    });
  }

  @Override void cancel() {
    isCanceled = true;
  }

  private boolean isCanceled() {
    return isCanceled;
  }

  private MLException uploadPrivateFile() {
    // Cancelled before the job ran: the task is unregistered and nothing is sent.
    if (isCanceled()) {
      MLPrivateFileManager.removeTask(taskName);
      return null;
    }
    InputStream fis = null;
    try {
      // A non-positive timeout falls back to DEFAULT_TIME_OUT, for both connect and read.
      int timeOut = timeout <= 0 ? DalvoMex.Constants.DEFAULT_TIME_OUT : timeout;
      String url = command.getRequest().getUrl().toString();

      // The hash set on the file wins; otherwise the md5 of the local file is sent.
      String md5;
      if (!TextUtils.isEmpty(file.getHash())) {
        md5 = file.getHash();
      } else {
        // Hashing reads the whole file and the upload opens it again, so the file is read twice
        // when no hash was set.
        InputStream hashInput = new FileInputStream(file.getLocalPath());
        try {
          md5 = Md5.encode(hashInput);
        } finally {
          hashInput.close();
        }
      }
      fis = new FileInputStream(file.getLocalPath());
      // Example: a url ending in ?a=1 with md5 abc becomes ?a=1&hash=abc. The plain concatenation
      // expects the url to carry a query string already.
      byte[] buffer = Source.fromURL(url + "&hash=" + md5)
          .method("PUT")
          .headers(command.getRequest().getHeaders())
          .contentType(file.getMimeType())
          .connectTimeout(timeOut)
          .readTimeout(timeOut)
          .upload(fis, new SourceHandle.ProgressCallback() {
            @Override public boolean onProgress(final int percentDone) {
              // Once cancelled, returns false to the uploader and unregisters the task.
              if (isCanceled()) {
                MLPrivateFileManager.removeTask(taskName);
                return false;
              }
              if (progressCallback != null) {
                // Progress is forwarded on DalvoMex.workerThread rather than on the upload thread.
                DalvoMex.workerThread.post(new Runnable() {
                  @Override public void run() {
                    progressCallback.internalDone(percentDone, null);
                  }
                });
              }
              return true;
            }
          });
      if (buffer == null) {
        // A missing body is reported as a server error, like any other failure.
        throw new MLServerException("The response is empty.");
      }
      JSONObject result = new JSONObject(new String(buffer));
      // The validated object is not kept. The raw result goes to handleFileUploadResult, so this
      // call matters only for the exception it throws on an error reply.
      command.validateResult(result);
      file.handleFileUploadResult(result);
    } catch (JSONException e) {
      return new MLServerException(e);
    } catch (SocketTimeoutException e) {
      // Caught before IOException because it is a subclass of it. A timeout becomes timeoutError
      // instead of a generic server error.
      return MLExceptionHandler.timeoutError();
    } catch (IOException e) {
      return new MLServerException(e);
    } catch (MLException e) {
      return e;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ignored) {
        }
      }
      // Runs on every exit, including the returns in the catches. A cancel seen in the progress
      // hook has already removed the task, so removal can happen twice.
      MLPrivateFileManager.removeTask(taskName);
    }
    return null;
  }
}
