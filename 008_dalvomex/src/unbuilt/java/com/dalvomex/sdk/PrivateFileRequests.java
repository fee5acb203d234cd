/*
 * Builds unsent HttpRequest objects for private-file operations on DalvoMex.cloudUrl. All methods
 * but getUsage check their arguments first, so bad input throws before any request exists. Each
 * then formats a URL under /privateFiles, builds an MLRequest with default headers and a numeric
 * method code, and pairs it with a task that turns the response into a callback result.
 * Single-file calls carry URI-encoded paths in the URL, while the batch calls send a JSON body
 * whose "paths" array lists the files. Nothing here keeps state between calls.
 */
package com.dalvomex.sdk;

import android.net.Uri;
import android.text.TextUtils;

import com.dalvomex.BatchCopyFileCallback;
import com.dalvomex.BatchMoveFileCallback;
import com.dalvomex.DeleteCallback;
import com.dalvomex.DownloadCallback;
import com.dalvomex.GetMetaDataCallback;
import com.dalvomex.GetUsageCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateFileRequests {

  /**
   * Requires the file plus its local and remote paths; the URL carries the encoded request path,
   * the file's encoding as locale and overwrite as the literal true or false.
   */
  public static HttpRequest uploadFile(final MLPrivateFile file, int timeout, boolean overwrite,
                                       final SaveCallback callback,
                                       final ProgressCallback uploadProgressCallback) {
    Validator.assertNotNull(file, "file");
    Validator.assertNotNull(file.getLocalPath(), "localPath");
    Validator.assertNotNull(file.getRemotePath(), "remotePath");

    String url = String.format("%s/privateFiles/fileop/%s?locale=%s&overwrite=%s", DalvoMex.cloudUrl, Uri.encode(file.getRequestPath()), file.getEncoding(), (overwrite ? "true" : "false"));
    MLRequest request = new MLRequest.Builder().url(url).method(2).headers(MLHeaders.getDefaultHeaders()).build();
    return new HttpRequest(request, new PrivateFileUploadTask(file, timeout, callback, uploadProgressCallback)) {
      @Override
      protected boolean isReady() {
        // A file that is not dirty finishes at once: the callback, when present, gets internalDone
        // with two nulls and isReady returns false; only a dirty file returns true, leaving the
        // work to PrivateFileUploadTask.
        if (!file.isDirty()) {
          if (callback != null) {
            callback.internalDone(null, null);
          }
          return false;
        }
        return true;
      }
    };
  }

  /**
   * Only the file is checked here; localPath and encoding go unvalidated to
   * FileDownloadToPathTask, and unlike the upload URL this one has no locale or overwrite query.
   */
  public static HttpRequest downloadFile(MLPrivateFile file, final String localPath, final String encoding, final DownloadCallback downloadCallback, final ProgressCallback progressCallback) {
    Validator.assertNotNull(file, "file");

    String url = String.format("%s/privateFiles/fileop/%s", DalvoMex.cloudUrl, Uri.encode(file.getRequestPath()));
    MLRequest request = new MLRequest.Builder().url(url).method(0).headers(MLHeaders.getDefaultHeaders()).build();
    return new HttpRequest(request, new FileDownloadToPathTask(file,localPath, encoding, downloadCallback, progressCallback));
  }

  public static HttpRequest createFolder(MLPrivateFile file, SaveCallback callback) {
    Validator.assertNotNull(file, "file");
    Validator.assertNotNull(file.getRemotePath(), "remotePath");
    // Any file type other than 1 is rejected before any URL is built.
    Validator.assertTrue(file.getFileType() == 1, "Argument is not a directory.");

    // Uses the createFolder endpoint rather than fileop, with the file's encoding as locale;
    // PrivateFileUpdateTask handles the reply.
    String url = String.format("%s/privateFiles/createFolder/%s?locale=%s", DalvoMex.cloudUrl, Uri.encode(file.getRequestPath()), file.getEncoding());
    MLRequest request = new MLRequest.Builder().url(url).method(1).headers(MLHeaders.getDefaultHeaders()).build();
    return new HttpRequest(request, new PrivateFileUpdateTask(file, callback));
  }

  public static HttpRequest getMetaData(MLPrivateFile file, boolean folderContent, int limit, int offset, final GetMetaDataCallback callback) {
    Validator.assertNotNull(file, "file");
    // A limit above 2000 fails validation; offset is passed through as skip with no check.
    Validator.assertNotLargerThan(limit, 2000, "limit");

    // Listing is requested only for a directory: for any other file type, list becomes false even
    // if the caller asked for it.
    folderContent = file.getFileType() == 1 && folderContent;

    String url = DalvoMex.cloudUrl + "/privateFiles/";
    String locale = file.getEncoding();
    // TextUtils.isEmpty treats null and "" alike, so a file with no remote path queries the bare
    // metaData endpoint; the check reads getRemotePath while the appended segment comes from
    // getRequestPath.
    if (TextUtils.isEmpty(file.getRemotePath())) {
      url += "metaData" + "?locale=" + locale + "&list=" + folderContent;
    } else {
      String remotePath = Uri.encode(file.getRequestPath());
      url += "metaData" + "/" + remotePath + "?locale=" + locale + "&list=" + folderContent;
    }

    // Example: a directory with an empty remote path, encoding X, folderContent true, limit 100
    // and offset 20 gives cloudUrl/privateFiles/metaData?locale=X&list=true&limit=100&skip=20.
    url += "&limit=" + limit + "&skip=" + offset;
    
    MLRequest request = new MLRequest.Builder().url(url).method(0).headers(MLHeaders.getDefaultHeaders()).build();
    return new HttpRequest(request, new GetMetaDataTask(file, callback));
  }

  public static HttpRequest deleteFile(MLPrivateFile file, final DeleteCallback callback) {
    Validator.assertNotNull(file, "file");
    Validator.assertNotNull(file.getRemotePath(), "remotePath");

    // Same fileop URL as downloadFile, told apart only by method code 3; PrivateFileMetadataTask
    // handles the reply.
    String url = String.format("%s/privateFiles/fileop/%s", DalvoMex.cloudUrl, Uri.encode(file.getRequestPath()));
    MLRequest request = new MLRequest.Builder().url(url).method(3).headers(MLHeaders.getDefaultHeaders()).build();
    return new HttpRequest(request, new PrivateFileMetadataTask(file, callback));
  }

  /**
   * Both files must have remote paths, yet the query uses getFilePath for from_path and to_path,
   * each URI-encoded, and takes the locale from the source only.
   */
  public static HttpRequest moveFile(MLPrivateFile src, MLPrivateFile target, boolean overwrite, final SaveCallback callback) {
    Validator.assertNotNull(src, "src");
    Validator.assertNotNull(src.getRemotePath(), "remotePath");
    Validator.assertNotNull(target, "target");
    Validator.assertNotNull(target.getRemotePath(), "remotePath");

    String locale = src.getEncoding();
    String fromPath = Uri.encode(src.getFilePath());
    String toPath = Uri.encode(target.getFilePath());
    String url = String.format("%s/privateFiles/move?locale=%s&overwrite=%s&from_path=%s&to_path=%s", DalvoMex.cloudUrl, locale, (overwrite ? "true" : "false"), fromPath, toPath);
    MLRequest request = new MLRequest.Builder().url(url).method(1).headers(MLHeaders.getDefaultHeaders()).build();
    // target is non-null here, so MoveFileTask always applies the move result to it before
    // reporting success.
    return new HttpRequest(request, new MoveFileTask(src, target, callback));
  }

  /**
   * Built exactly like moveFile except for the copy endpoint and PrivateFileLinkTask as the
   * response handler.
   */
  public static HttpRequest copyFile(MLPrivateFile src, MLPrivateFile target, boolean overwrite, final SaveCallback callback) {
    Validator.assertNotNull(src, "src");
    Validator.assertNotNull(src.getRemotePath(), "remotePath");
    Validator.assertNotNull(target, "target");
    Validator.assertNotNull(target.getRemotePath(), "remotePath");

    String locale = src.getEncoding();
    String fromPath = Uri.encode(src.getFilePath());
    String toPath = Uri.encode(target.getFilePath());
    String url = String.format("%s/privateFiles/copy?locale=%s&overwrite=%s&from_path=%s&to_path=%s", DalvoMex.cloudUrl, locale, (overwrite ? "true" : "false"), fromPath, toPath);
    MLRequest request = new MLRequest.Builder().url(url).method(1).headers(MLHeaders.getDefaultHeaders()).build();
    return new HttpRequest(request, new PrivateFileLinkTask(src, target, callback));
  }

  /**
   * Takes nothing to check and sends no body; GetUsageTask turns fileNum and fileCap into the
   * callback's pair.
   */
  public static HttpRequest getUsage(GetUsageCallback callback) {
    String url = String.format("%s/privateFiles/statistics", DalvoMex.cloudUrl);
    MLRequest request = new MLRequest.Builder().url(url).method(1).headers(MLHeaders.getDefaultHeaders()).build();
    return new HttpRequest(request, new GetUsageTask(callback));
  }

  /**
   * The two lists pair by index, so they must be the same size; no cap on the count is applied
   * here, unlike batchDeleteFiles.
   */
  public static HttpRequest batchMoveFiles(List<MLPrivateFile> srcs, List<MLPrivateFile> targets, final BatchMoveFileCallback callback) {
    Validator.assertNotNull(srcs, "srcs");
    Validator.assertNotNull(targets, "targets");
    if (srcs.size() != targets.size()) {
      throw new IllegalArgumentException("size of srcs must be equal to size of targets");
    }

    String url = String.format("%s/privateFiles/batchMove", DalvoMex.cloudUrl);
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    // Example: srcs [a, b] and targets [c, d] give
    // {"paths":[{"from":a,"to":c},{"from":b,"to":d}]}; two empty lists send an empty array.
    for (int i = 0, limit = srcs.size(); i < limit; i++) {
      JSONObject jo = new JSONObject();
      // Each put is wrapped separately so the thrown error names the side, srcs or targets, whose
      // path could not be encoded.
      try {
        jo.put("from", srcs.get(i).getFilePath());
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError("srcs", e);
      }

      try {
        jo.put("to", targets.get(i).getFilePath());
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError("targets", e);
      }
      jsonArray.put(jo);
    }

    try {
      jsonObject.put("paths", jsonArray);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("paths", e);
    }

    MLRequest request = new MLRequest.Builder().url(url).method(1).body(MLRequest.Body.from(jsonObject)).headers(MLHeaders.getDefaultHeaders()).build();
    return new HttpRequest(request, new FileStatusTask(callback));
  }
  
  /**
   * Same validation and body as batchMoveFiles, posted to batchCopy; only the endpoint and
   * callback type differ.
   */
  public static HttpRequest batchCopyFiles(List<MLPrivateFile> srcs, List<MLPrivateFile> targets, final BatchCopyFileCallback callback) {
    Validator.assertNotNull(srcs, "srcs");
    Validator.assertNotNull(targets, "targets");
    if (srcs.size() != targets.size()) {
      throw new IllegalArgumentException("size of srcs must be equal to size of targets");
    }

    String url = String.format("%s/privateFiles/batchCopy", DalvoMex.cloudUrl);
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    for (int i = 0, limit = srcs.size(); i < limit; i++) {
      JSONObject jo = new JSONObject();
      try {
        jo.put("from", srcs.get(i).getFilePath());
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError("srcs", e);
      }

      try {
        jo.put("to", targets.get(i).getFilePath());
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError("targets", e);
      }
      jsonArray.put(jo);
    }

    try {
      jsonObject.put("paths", jsonArray);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("paths", e);
    }

    MLRequest request = new MLRequest.Builder().url(url).method(1).body(MLRequest.Body.from(jsonObject)).headers(MLHeaders.getDefaultHeaders()).build();
    return new HttpRequest(request, new FileStatusTask(callback));
  }

  /**
   * Already-deleted files are dropped first, and the 50-item cap applies to what remains: 60 files
   * with 15 deleted leave 45, which passes, while 51 live files throw batchOverflow.
   */
  public static HttpRequest batchDeleteFiles(List<MLPrivateFile> files, final DeleteCallback callback) {
    Validator.assertNotNull(files, "Files");
    List<MLPrivateFile> delete = new ArrayList<MLPrivateFile>();
    for (MLPrivateFile file : files) {
      if (!file.isDeleted()) {
        delete.add(file);
      }
    }

    Validator.assertNotNull(delete, "Files");
    if (delete.size() > 50) {
      throw MLExceptionHandler.batchOverflow();
    }

    String url = String.format("%s/privateFiles/batchDelete", DalvoMex.cloudUrl);
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    try {
      // Unlike the move and copy batches, paths here is a flat array of path strings; an input
      // with no live files still sends an empty array.
      for (MLPrivateFile fileItem : delete) {
        jsonArray.put(fileItem.getFilePath());
      }
      jsonObject.put("paths", jsonArray);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("paths", e);
    }

    MLRequest request = new MLRequest.Builder().url(url).method(1).body(MLRequest.Body.from(jsonObject)).headers(MLHeaders.getDefaultHeaders()).build();
    // BatchDeleteTask gets the filtered list, not the caller's, so it sees only the files actually
    // sent.
    return new HttpRequest(request, new BatchDeleteTask(delete, callback));
  }

}
