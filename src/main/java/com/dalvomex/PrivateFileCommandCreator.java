/*
 * Builds each private-file operation as a Command that pairs an MLRequest with the task object
 * that handles the response and the caller's callback. Each method checks its arguments with
 * Validator and reads DalvoMex.fileApiUrl when it is called. It then builds a URL under
 * /privateFiles, mostly with the remote path passed through Uri.encode, and adds the default
 * headers. The batch methods also send a JSON body keyed "paths". Upload is the only Command that
 * adds its own beforeExecute check. The class holds no state, so the methods can be called in any
 * order.
 */
package com.dalvomex;

import android.net.Uri;
import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PrivateFile-related Command constructor.
 */
class PrivateFileCommandCreator {

  /**
   * Builds a PUT to fileop/<path> with locale and overwrite in the query string and no request
   * body; the file, timeout and progress callback are handed only to TaskUploadPrivateFile.
   */
  public static Command constructUpload(final MLPrivateFile file,
      final int timeout,
      final boolean overwrite,
      final SaveCallback callback,
      final ProgressCallback progressCallback) {
    Validator.assertNotNull(file, "file");
    // Of these builders, only the upload one requires a local path.
    Validator.assertNotNull(file.getLocalPath(), "localPath");
    Validator.assertNotNull(file.getRemotePath(), "remotePath");

    // Uri.encode also escapes '/', so a remote path such as "docs/a.txt" becomes the single
    // segment "docs%2Fa.txt" in the URL.
    String path = Uri.encode(file.getRemotePathWithoutSlash());
    final String localeString = file.getEncoding();
    // The flag is written as the literal text "true" or "false" in the query.
    final String overWriteString = overwrite ? "true" : "false";

    String url = String.format("%s/privateFiles/fileop/%s?locale=%s&overwrite=%s",
        DalvoMex.fileApiUrl, path, localeString, overWriteString);

    MLRequest request = new MLRequest.Builder()
        .url(url)
        .method(MLRequest.PUT)
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskUploadPrivateFile(file, timeout, callback, progressCallback)) {
      @Override
      protected boolean beforeExecute() {
        // A file that is not dirty completes the callback at once with no result and no error, and
        // beforeExecute returns false; only a dirty file returns true.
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
   * Builds a plain GET with no locale parameter; downloadDirectory and absolutePath never reach
   * the URL and go only to the task. Unlike upload and delete, the remote path is not asserted
   * non-null here.
   */
  public static Command constructDownload(final MLPrivateFile file,
      final String downloadDirectory,
      final String absolutePath,
      final DownloadCallback callback,
      final ProgressCallback progressCallback) {
    Validator.assertNotNull(file, "file");

    String path = Uri.encode(file.getRemotePathWithoutSlash());
    String url = String.format("%s/privateFiles/fileop/%s", DalvoMex.fileApiUrl, path);
    MLRequest request = new MLRequest.Builder()
        .url(url)
        .method(MLRequest.GET)
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskDownloadPrivateFile(file, downloadDirectory, absolutePath, callback, progressCallback));
  }

  public static Command constructCreateFolder(final MLPrivateFile file, final SaveCallback callback) {
    Validator.assertNotNull(file, "file");
    Validator.assertNotNull(file.getRemotePath(), "remotePath");
    // Only a directory (type 1) passes here; any other type is rejected before any URL is built.
    Validator.assertTrue(file.getType() == MLPrivateFile.TYPE_DIRECTORY, "Argument is not a directory.");

    String path = Uri.encode(file.getRemotePathWithoutSlash());
    String encoding = file.getEncoding();
    // Unlike fileop, this endpoint carries the path under createFolder/ and sends it with POST.
    String url = String.format("%s/privateFiles/createFolder/%s?locale=%s", DalvoMex.fileApiUrl, path, encoding);
    MLRequest request = new MLRequest.Builder()
        .url(url)
        .method(MLRequest.POST)
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskCreateDirectory(file, callback));
  }

  public static Command constructGetMetaData(final MLPrivateFile file,
      final boolean includeChildren,
      final int limit,
      final int skip,
      final GetMetaDataCallback callback) {
    Validator.assertNotNull(file, "file");
    // Only the upper bound of limit is checked, so a limit of 2000 passes and 2001 throws; skip is
    // sent as given.
    Validator.assertNotLargerThan(limit, 2000, "limit");

    // Children are listed only for a directory whose caller asked for them. A plain file with
    // includeChildren set to true is still sent with list=false.
    boolean list = (file.getType() == MLPrivateFile.TYPE_DIRECTORY) ? includeChildren : false;
    String endPoint = DalvoMex.fileApiUrl + "/privateFiles/";
    String encoding = file.getEncoding();
    // TextUtils.isEmpty is true for both null and "", so either one queries metaData with no path
    // segment. For example, this gives ".../privateFiles/metaData?locale=X&list=true".
    if (TextUtils.isEmpty(file.getRemotePath())) {
      endPoint += "metaData" + "?locale=" + encoding + "&list=" + list;
    } else {
      String path = Uri.encode(file.getRemotePathWithoutSlash());
      endPoint += "metaData/" + path + "?locale=" + encoding + "&list=" + list;
    }

    // Both branches have already opened the query with '?', so limit and skip can be appended with
    // '&'.
    endPoint += "&limit=" + limit + "&skip=" + skip;


    MLRequest request = new MLRequest.Builder()
        .url(endPoint)
        .method(MLRequest.GET)
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskMetaData(file, callback));
  }

  public static Command constructDelete(final MLPrivateFile file, final DeleteCallback callback) {
    Validator.assertNotNull(file, "file");
    Validator.assertNotNull(file.getRemotePath(), "remotePath");

    // The same fileop/<path> URL serves upload (PUT), download (GET) and delete (DELETE); only the
    // method differs.
    String path = Uri.encode(file.getRemotePathWithoutSlash());
    String endPoint = String.format("%s/privateFiles/fileop/%s", DalvoMex.fileApiUrl, path);

    MLRequest request = new MLRequest.Builder()
        .url(endPoint)
        .method(MLRequest.DELETE)
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskDeletePrivateFile(file, callback));
  }

  public static Command constructMove(final MLPrivateFile src,
      final MLPrivateFile target,
      final boolean overwrite,
      final SaveCallback callback) {
    Validator.assertNotNull(src, "src");
    Validator.assertNotNull(src.getRemotePath(), "remotePath");
    Validator.assertNotNull(target, "target");
    Validator.assertNotNull(target.getRemotePath(), "remotePath");

    // Move sends both paths as query parameters in their slash form, and only the source's
    // encoding is used as the locale. For example, moving "a.txt" to "b/a.txt" sends from_path and
    // to_path as the encoded slash forms of those paths.
    String endPoint = String.format("%s/privateFiles/move?locale=%s&overwrite=%s&from_path=%s&to_path=%s",
        DalvoMex.fileApiUrl,
        src.getEncoding(),
        (overwrite ? "true" : "false"),
        Uri.encode(src.getRemotePathWithSlash()),
        Uri.encode(target.getRemotePathWithSlash()));

    MLRequest request = new MLRequest.Builder()
        .url(endPoint)
        .method(MLRequest.POST)
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskMoveFile(src, target, callback));
  }

  public static Command constructCopy(final MLPrivateFile src,
      final MLPrivateFile target,
      final boolean overwrite, final SaveCallback callback) {
    Validator.assertNotNull(src, "src");
    Validator.assertNotNull(src.getRemotePath(), "remotePath");
    Validator.assertNotNull(target, "target");
    Validator.assertNotNull(target.getRemotePath(), "remotePath");

    // Copy has the same URL shape as move except for the /copy segment.
    String endPoint = String.format("%s/privateFiles/copy?locale=%s&overwrite=%s&from_path=%s&to_path=%s",
        DalvoMex.fileApiUrl,
        src.getEncoding(),
        (overwrite ? "true" : "false"),
        Uri.encode(src.getRemotePathWithSlash()),
        Uri.encode(target.getRemotePathWithSlash()));

    MLRequest request = new MLRequest.Builder()
        .url(endPoint)
        .method(MLRequest.POST)
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskCopyFile(src, target, callback));
  }

  public static Command constructGetUsage(final GetUsageCallback callback) {
    // Storage usage takes no input, and the request is a POST with no body.
    String endPoint = String.format("%s/privateFiles/statistics", DalvoMex.fileApiUrl);

    MLRequest request = new MLRequest.Builder()
        .url(endPoint)
        .method(MLRequest.POST)
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskGetUsage(callback));
  }

  public static Command constructBatchMove(final List<MLPrivateFile> srcs, final List<MLPrivateFile> targets, final BatchMoveFileCallback callback) {
    Validator.assertNotNull(srcs, "srcs");
    Validator.assertNotNull(targets, "targets");

    // The two lists are paired by index, so they must be the same size. Empty lists pass and send
    // "paths":[]. A null element throws a NullPointerException when its path is read.
    if (srcs.size() != targets.size()) {
      throw new IllegalArgumentException("size of srcs must be equal to size of targets");
    }

    String path = String.format("%s/privateFiles/batchMove", DalvoMex.fileApiUrl);
    JSONObject data = new JSONObject();
    JSONArray array = new JSONArray();
    int size = srcs.size();
    for (int i=0; i<size; i++) {
      // Each pair becomes {"from": srcs[i], "to": targets[i]} in slash form. For example, two
      // moves produce {"paths":[{"from":"/a","to":"/x/a"},{"from":"/b","to":"/x/b"}]}.
      JSONObject pair = new JSONObject();
      try {
        pair.put("from", srcs.get(i).getRemotePathWithSlash());
      } catch (JSONException e) {
        // The JSONException is rethrown with the side that failed ("srcs" or "targets"), so the
        // error names the list that held the bad path.
        throw MLExceptionHandler.encodeJsonError("srcs", e);
      }
      try {
        pair.put("to", targets.get(i).getRemotePathWithSlash());
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError("targets", e);
      }
      array.put(pair);
    }
    try {
      data.put("paths", array);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("paths", e);
    }

    MLRequest request = new MLRequest.Builder()
        .url(path)
        .method(MLRequest.POST)
        .body(MLRequest.Body.from(data))
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskBatchMovePrivateFile(callback));
  }

  public static Command constructBatchCopy(final List<MLPrivateFile> srcs, final List<MLPrivateFile> targets, final BatchCopyFileCallback callback) {
    Validator.assertNotNull(srcs, "srcs");
    Validator.assertNotNull(targets, "targets");

    // As with batch move, the source and target lists must be the same size and are paired by
    // index.
    if (srcs.size() != targets.size()) {
      throw new IllegalArgumentException("size of srcs must be equal to size of targets");
    }

    String path = String.format("%s/privateFiles/batchCopy", DalvoMex.fileApiUrl);
    JSONObject data = new JSONObject();
    JSONArray array = new JSONArray();
    int size = srcs.size();
    for (int i=0; i<size; i++) {
      // The body has the same "paths" array of from/to pairs as batch move; only the batchCopy URL
      // differs.
      JSONObject pair = new JSONObject();
      try {
        pair.put("from", srcs.get(i).getRemotePathWithSlash());
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError("srcs", e);
      }
      try {
        pair.put("to", targets.get(i).getRemotePathWithSlash());
      } catch (JSONException e) {
        throw MLExceptionHandler.encodeJsonError("targets", e);
      }
      array.put(pair);
    }
    try {
      data.put("paths", array);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("paths", e);
    }

    MLRequest request = new MLRequest.Builder()
        .url(path)
        .method(MLRequest.POST)
        .body(MLRequest.Body.from(data))
        .headers(MLHeaders.defaultHeaders())
        .create();

    return new Command(request, new TaskBatchMovePrivateFile(callback));
  }

  public static Command constructBatchDelete(List<MLPrivateFile> files, DeleteCallback callback) {
    Validator.assertNotNull(files, "Files");
    // Skip files that are already deleted
    List<MLPrivateFile> tmpFiles = new ArrayList<>();
    // Filtering happens before the size check, so already-deleted files never count toward
    // MAX_BATCH_COUNT. For example, with a limit of N, a list of N+1 files that holds one deleted
    // file still passes.
    for (MLPrivateFile file : files) {
      if (!file.isDeleted()) {
        tmpFiles.add(file);
      }
    }
    files = tmpFiles;
    Validator.assertNotNull(files, "Files");
    if (files.size() > DalvoMex.Constants.MAX_BATCH_COUNT) {
      throw MLExceptionHandler.batchOverflow();
    }

    String path = String.format("%s/privateFiles/batchDelete", DalvoMex.fileApiUrl);
    JSONObject data = new JSONObject();
    JSONArray array = new JSONArray();
    try {
      for (MLPrivateFile file : files) {
        // Unlike the batch move and copy builders, this body is a flat array of path strings, such
        // as {"paths":["/a","/b"]}.
        array.put(file.getRemotePathWithSlash());
      }
      data.put("paths", array);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("paths", e);
    }

    MLRequest request = new MLRequest.Builder()
        .url(path)
        .method(MLRequest.POST)
        .body(MLRequest.Body.from(data))
        .headers(MLHeaders.defaultHeaders())
        .create();

    // The task receives the filtered list rather than the caller's original one.
    return new Command(request, new TaskBatchDeletePrivateFile(files, callback));
  }
}
