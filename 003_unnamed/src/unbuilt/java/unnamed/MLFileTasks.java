/*
 * Starts file upload and download requests, giving each a RequestTask2 with its handler,
 * FileUploadHandler or FileDownloadTask, and returns the task, which is already running.
 */
package unnamed;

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

public class MLFileTasks {
	
	public static RequestTask2 uploadFile(final MLFile file, int uploadType, final SaveCallback callback,
			ProgressCallback downloadListener) {
		final MLFile file2 = file;
		
        Validator.assertNotNull(file, "File");

        // A file without a name is stored under the current time in milliseconds as a decimal
        // string, while the MIME type is still derived from the null name.
        String name = (null == file.getName())? "" + System.currentTimeMillis() : file.getName();
        String fileUrl = String.format("%s/files/%s", DalvoMex.csBaseUrl, name);
        int method = 2;
        Map headers = MLHeaders.defaultHeaders();
        headers.put("Content-Type", MLUtils.getMimeType(file.getName(), file.getContent()));

        MLRequest request = new MLRequest.Builder().url(fileUrl).method(method)
                .headers(headers).create();

        RequestTask2 task = new RequestTask2(request, new FileUploadHandler(file, uploadType,
                callback, downloadListener)) {
            // This runs when the task executes, not when it is built. A file that is no longer
            // dirty is not uploaded, and the callback, if there is one, gets two nulls.
            @Override
            protected boolean shouldExecute() {
                if (!file2.isDirty()) {
                    if (callback != null) {
                        callback.onSaveComplete(null, null);
                    }
                    return false;
                }
                return true;
            }
        };

        task.start();
        return task;
	}
	
	public static RequestTask2 downloadFile(MLFile file, GetDataCallback callback,
            ProgressCallback downloadListener) {
        Validator.assertNotNull(file, "File");

        // This request sets no URL or headers; everything specific to the file goes to
        // FileDownloadTask.
        MLRequest request = new MLRequest.Builder().method(0).create();

        RequestTask2 task = new RequestTask2(request, new FileDownloadTask(file, callback,
                downloadListener));
        task.start();
        return task;
    }
}
