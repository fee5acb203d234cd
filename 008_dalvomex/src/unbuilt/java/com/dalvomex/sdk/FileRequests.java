package com.dalvomex.sdk;

import com.dalvomex.GetDataCallback;
import com.dalvomex.MLFile;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.SaveCallback;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.Map;

public class FileRequests {
    /**
     * Upload {@link MLFile} to cloud.
     *
     * @param file The file to upload.
     * @param timeout  The upload timeout in milliseconds; 0 or less uses the default.
     * @param callback  The SaveCallback.
     * @param progress The progressCallback.
     */
    public static HttpRequest uploadFile(MLFile file, int timeout, SaveCallback callback,
                                     ProgressCallback progress) {
        Validator.assertNotNull(file, "File");
        // Fall back to a timestamp when the file has no name.
        String fileName = null == file.getName() ?	"" + System.currentTimeMillis() : file.getName();
        String url = String.format("%s/files/%s", DalvoMex.cloudUrl, fileName);
        
        int method = 2;
        Map headers = MLHeaders.getDefaultHeaders();
        // The MIME type uses the file's own name, which may be null, together with its content.
        headers.put("Content-Type", MLUtils.getMimeType(file.getName(), file.getContent()));
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .headers(headers)
                .build();
        HttpRequest uploadRequest = new HttpRequest(request,
                new FileUploadTask(file, timeout, callback, progress)) {
                
            // Checked when complete() runs, not when the request is built. A file that is no
            // longer dirty reports success to the callback and is not uploaded.
            @Override
            protected boolean isReady() {
                if (!file.isDirty()) {
                    if (callback != null) {
                        callback.internalDone(null, null);
                    }
                    return false;
                }
                return true;
            }
        };
        // Sets the same rest worker handler the constructor already set.
        uploadRequest.useMainThread();
        return uploadRequest;
    }
    
    /**
     * Download a file from server.
     * 
     * @param file The file to download.
     * @param callback GetDataCallback.
     * @param progress ProgressCallback.
     */
    public static HttpRequest downloadFile(MLFile file, GetDataCallback callback,
                                       ProgressCallback progress) {
        Validator.assertNotNull(file, "File");
        // The request carries only a method code; the file itself is handed to FileDownloadTask.
        MLRequest request = new MLRequest.Builder()
                .method(0)
                .build();
        HttpRequest downloadRequest = new HttpRequest(request, new FileDownloadTask(file, callback,
                progress));
        downloadRequest.useMainThread();
        return downloadRequest;
    }
}
