/*
 * Streams a local file from disk with an HTTP PUT to the request's URL, adding a hash parameter to
 * the URL. The hash is the file's stored hash or, if none is stored, an MD5 computed over the
 * file. The work runs on a three-thread pool shared by all instances of this class. The
 * constructor registers the task with MLPrivateFileManager and puts the returned tag on the file.
 * upload3 validates the JSON reply and applies the validated result to the file. onPrepare marks
 * the task cancelled, which stops progress reporting and suppresses the callback. It also
 * disconnects the connection field if it is set.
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
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.Source;
import com.dalvomex.utils.SourceHandle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传任务类。注意，这个任务是独立于其他请求执行的。
 */
class PrivateFileUploadTask extends BaseTask {

  private MLPrivateFile file;
  private MLCallback callback;
  private ProgressCallback progressCallback;
  private boolean cancelled;
  private String tag;
  private int timeout;

  private HttpURLConnection connection;

  /**
   * Shared by all instances of this class: uploads beyond three at a time wait in the queue.
   */
  private static final ExecutorService executor = Executors.newFixedThreadPool(3);

  PrivateFileUploadTask(MLPrivateFile file, int timeout, MLCallback callback,
                        ProgressCallback progressCallback) {
    this.file = file;
    this.timeout = timeout;
    this.callback = callback;
    this.progressCallback = progressCallback;
    this.tag = MLPrivateFileManager.addTask(this);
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
        // If cancellation happened while upload3 ran, its result, including any error, is dropped
        // and the callback is not called.
        final MLException error = upload3();
        if (isCancelled()) {
          return;
        }
        deliverResult(callback, null, error);
      }
    });
  }

  @Override
  void onPrepare() {
    cancelled = true;
    // Disconnecting aborts a connection that is still open. Setting the field to null keeps a
    // second cancel from disconnecting it again.
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }

  private boolean isCancelled() {
    return cancelled;
  }

  private MLException upload3() {
    if (isCancelled()) {
      MLPrivateFileManager.removeTask(tag);
      return null;
    }
    InputStream fis = null;
    OutputStream os = null;
    try {
      // A value of zero or less falls back to 150000, applied to both the read and connect
      // timeouts.
      final int timeout = this.timeout > 0 ? this.timeout : 150000;
      final String url = request.getRequest().getUrl().toString();

      String md5;
      // A non-empty stored hash is reused. Otherwise the whole file is read once to compute its
      // MD5 digest.
      if (!TextUtils.isEmpty(file.getHash())) {
        md5 = file.getHash();
      } else {
        fis = new FileInputStream(file.getLocalPath());
        md5 = Md5.encode(fis);
      }
      // A new stream is opened because the digest pass has already consumed the earlier one, and
      // the upload must read from the first byte.
      fis = new FileInputStream(file.getLocalPath());
      // The hash is added with "&", so the request URL is expected to already contain a query
      // string.
      final byte[] responseBytes = Source.fromURL(url + "&hash=" + md5)
              .method("PUT")
              .readTimeout(timeout)
              .connectTimeout(timeout)
              .headers(request.getRequest().getHeaders())
              .contentType(file.getContentType())
              .upload(fis, new SourceHandle.ProgressCallback() {
                @Override
                public boolean onProgress(final int progress) {
                  // Returning false makes Source stop sending the file.
                  if (isCancelled()) {
                    MLFileManager.removeTask(tag);
                    return false;
                  }

                  if (progressCallback != null) {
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
      // A null body is turned into an MLServerException and returned through the MLException
      // clause.
      if (responseBytes == null) {
        throw new MLServerException("Response is empty.");
      }

      final JSONObject responseJson = new JSONObject(new String(responseBytes));

      JSONObject resultJson = request.validateResponse(responseJson);
      // The file receives the JSON object that validateResponse returns, not the raw reply.
      file.applyResponse(resultJson);

    } catch (JSONException e) {
      return new MLServerException(e);
    } catch (SocketTimeoutException e) {
      // Must come before the IOException clause, because SocketTimeoutException is a subclass of
      // it.
      return MLExceptionHandler.timeoutError();
    } catch (IOException e) {
      return new MLServerException(e);
    } catch (MLException e) {
      return e;
    } finally {
      // Closes both streams, ignoring close errors, drops the connection and removes the tag on
      // every exit path, including failures and early returns from the catch clauses.
      if (os != null) {
        try {
          os.close();
        } catch (IOException ignore) { /* ignore */ }
      }
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ignore) { /* ignore */ }
      }
      if (connection != null) {
        connection.disconnect();
      }
      MLFileManager.removeTask(tag);
    }
    return null;
  }


}
