/*
 * Builds the Command objects that upload and download an MLFile. An upload is a PUT to the file
 * API under the file's name. It carries a Content-Type derived from that name and the file's
 * content type, and it stops before running when the file is unchanged. A download is a bare GET
 * whose work is handed to TaskDownloadFile. Both commands deliver their callbacks on the main
 * handler.
 */
package com.dalvomex;

import android.net.Uri;

import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.Map;

class FileCommandCreator {

    public static Command constructUpload(final MLFile file, int timeout,
                                          final SaveCallback doneCallback, ProgressCallback progressCallback) {
        Validator.assertNotNull(file, "File");
        // Without a name, the current time in milliseconds, as decimal digits, becomes the URL
        // segment.
        String name = null == file.getName() ? System.currentTimeMillis() + "" : file.getName();
        // The name is one URL segment, so it is encoded (a space or "?" would break the URL).
        String url = String.format("%s/files/%s", DalvoMex.fileApiUrl, Uri.encode(name));
        int method = MLRequest.PUT;
        Map<String, String> headers = MLHeaders.defaultHeaders();
        // The MIME type is taken from the file's own name, which may be null even when a name was
        // substituted above.
        String mimeType = MLUtils.getMimeType(file.getName(),file.getContentType());
        headers.put("Content-Type", mimeType);
        MLRequest request = new MLRequest.Builder().url(url).method(method).headers(headers).create();
        Command command = new Command(request, new TaskUploadFile(file, timeout, doneCallback, progressCallback)) {
            @Override
            protected boolean beforeExecute() {
                // An unchanged file calls the done callback with null arguments and returns false
                // rather than true.
                if (!file.isDirty()) {
                    if (doneCallback != null) {
                        doneCallback.internalDone(null, null);
                    }
                    return false;
                }
                return true;
            }
        };
        command.callbackOnMainHandler();
        return command;
    }

    public static Command constructDownload(MLFile mlFile, GetDataCallback callback, ProgressCallback progressCallback) {
        Validator.assertNotNull(mlFile, "File");
        int method = MLRequest.GET;
        // Only the method is set on this request; no URL or headers are given here.
        MLRequest request = new MLRequest.Builder().method(method).create();
        Command command = new Command(request, new TaskDownloadFile(mlFile, callback, progressCallback));
        command.callbackOnMainHandler();
        return command;
    }
}
