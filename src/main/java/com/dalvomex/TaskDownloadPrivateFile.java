/*
 * Downloads a private file to local storage and reports its absolute path. The constructor
 * registers the task with the private file manager and prepares the file under that name; execute
 * runs the download on a shared pool. downloadPrivateFile opens an HTTP connection with the
 * command's URL and headers, turns an error body into an API error, otherwise streams the body to
 * the chosen file while posting progress, and records the Content-Type. cancel sets a flag that
 * the read loops poll, and disconnects any open connection.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;

import java.io.ByteArrayOutputStream;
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

class TaskDownloadPrivateFile extends RestTask {
  /**
   * Shared by every private download, so at most three run at once.
   */
  private final static ExecutorService sExecutor = Executors.newFixedThreadPool(3);

  private MLPrivateFile file;
  private String downloadDirectory;
  private MLCallback<String> callback;
  private ProgressCallback progressCallback;
  private boolean isCancel;
  private String taskName;
  private String absolutePath;
  /**
   * Held in a field so that cancel, called from another thread, can disconnect it.
   */
  private HttpURLConnection connection;

  TaskDownloadPrivateFile(MLPrivateFile file, String downloadDirectory, String absolutePath, MLCallback<String> callback,
      ProgressCallback progressCallback) {
    this.file = file;
    this.downloadDirectory = downloadDirectory;
    this.callback = callback;
    this.progressCallback = progressCallback;
    taskName = MLPrivateFileManager.addTask(this);
    this.file.prepareUploadOrDownload(taskName);
    this.absolutePath = absolutePath;
  }

  @Override public void execute() {
    sExecutor.execute(new Runnable() {
      @Override public void run() {
        try {
          String path = downloadPrivateFile();
          // After a cancel the result is dropped: the file is not updated and the callback is not
          // called.
          if (isCanceled()) return;
          file.handleFileDownloadResult(path);
          onSuccess(callback, path);
        } catch (MLException ex) {
          onError(callback, ex);
        }
      }
    });
  }

  @Override void cancel() {
    isCancel = true;
    HttpURLConnection conn = connection;
    if (conn != null) {
      conn.disconnect();
    }
  }

  private boolean isCanceled() {
    return isCancel;
  }

  private String downloadPrivateFile() throws MLException {
    // This exit comes before the try, so it deregisters the task itself instead of relying on the
    // finally block.
    if (isCanceled()) {
      MLPrivateFileManager.removeTask(taskName);
      return null;
    }
    OutputStream outputStream = null;
    File outputFile = null;
    String contentType = null;
    try {
      // URL and headers both come from the command's prepared request, so its authentication
      // headers go with the request.
      URL url = new URL(command.getRequest().getUrl().toString());
      connection = (HttpURLConnection)url.openConnection();
      connection.setConnectTimeout(DalvoMex.Constants.DEFAULT_TIME_OUT);
      connection.setReadTimeout(DalvoMex.Constants.DEFAULT_TIME_OUT);

      Map<String, String> headers = command.getRequest().getHeaders();
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        connection.setRequestProperty(entry.getKey(), entry.getValue());
      }
      // A non-null error stream is read in full and thrown as an API error carrying the HTTP
      // status code. The response code is read first, so that the request is made and an error
      // body is there to read.
      connection.getResponseCode();
      InputStream inputStream = connection.getErrorStream();
      if (inputStream != null) {
        int len = -1;
        byte[] buff = new byte[1024];
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        while((len = inputStream.read(buff)) > 0) {
          if (isCanceled()) {
            MLPrivateFileManager.removeTask(taskName);
            return null;
          }
          // The bytes are kept whole; sb.toString() decodes them with the platform default charset.
          sb.write(buff, 0, len);
        }
        if (isCanceled()) {
          MLPrivateFileManager.removeTask(taskName);
          return null;
        }
        MLServerException exception = MLExceptionHandler.apiError(sb.toString());
        exception.setHttpStatusCode(connection.getResponseCode());
        throw exception;
      }

      inputStream = connection.getInputStream();
      // The destination is chosen in this order: absolutePath; otherwise the remote path under the
      // default files directory; otherwise the remote path under downloadDirectory. In both
      // directories missing parent folders are created.
      if (absolutePath != null) {
        outputFile = new File(absolutePath);
      } else if (downloadDirectory == null) {
        File dir = MLPrivateFile.getFilesHandle().getFile();
        outputFile = new File(dir, file.getRemotePath());
        if (!outputFile.getParentFile().exists()) outputFile.getParentFile().mkdirs();
      } else {
        outputFile = new File(downloadDirectory, file.getRemotePath());
        File dir = outputFile.getParentFile();
        if (!dir.exists()) dir.mkdirs();
      }
      // A missing or unparsable Content-Length gives 0, which turns progress reporting off.
      int fileLength = connection.getHeaderFieldInt("Content-Length", 0);
      // Any existing file at this path is overwritten.
      outputStream = new FileOutputStream(outputFile);
      byte[] data = new byte[4098];
      long total = 0;
      int count;
      while ((count = inputStream.read(data)) > 0) {
        // A cancel mid-stream returns null; the finally block still closes the output, disconnects
        // and deregisters the task.
        if (isCanceled()) {
          inputStream.close();
          return null;
        }
        total += count;
        if (fileLength > 0 && progressCallback != null) {
          // For example, 2,500 of 10,000 bytes gives (2500 * 100f) / 10000 = 25; one update is
          // posted per chunk, so equal percentages may repeat.
          final int percentDone = (int) ((total * 100f) / fileLength);
          DalvoMex.workerThread.post(new Runnable() {
            @Override
            public void run() {
              progressCallback.internalDone(percentDone, null);
            }
          });
        }
        outputStream.write(data, 0, count);
      }

      contentType = connection.getHeaderField("Content-Type");
    } catch (SocketTimeoutException e) {
      throw MLExceptionHandler.timeoutError();
    } catch (IOException e) {
      throw new MLServerException(e);
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException ignored) {
        }
      }
      // Runs on every exit from the try, so the connection is closed and the task deregistered
      // after success, failure or cancel.
      if (connection != null) connection.disconnect();
      MLPrivateFileManager.removeTask(taskName);
    }

    // Stored only after a full download whose response named a Content-Type, since a cancel exit
    // returns before this point.
    if (!TextUtils.isEmpty(contentType)) {
      file.setContentType(contentType);
    }
    return outputFile.getAbsolutePath();
  }
}
