/*
 * Uploads an MLFile's bytes with HTTP PUT, using the URL and headers of the inherited command, on
 * a pool shared by all upload tasks. The constructor registers the task with MLFileManager and
 * prepares the file under the task name. execute runs the upload on the pool, and onFinish reports
 * either null or the error that was returned. Progress percentages are posted to the worker
 * thread. cancel sets a flag that is checked before the upload, on each progress step and after
 * the upload. A canceled task never reaches onFinish.
 */
package com.dalvomex;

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

class TaskUploadFile extends RestTask {
    private MLFile file;
    private ProgressCallback progressCallback;
    private MLCallback callback;
    private String taskName;
    private int timeout;
    private boolean isCanceled;
    /**
     * Shared by every upload task, so at most three uploads run at the same time.
     */
    private final static ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    TaskUploadFile(MLFile file, int timeOut, MLCallback callback, ProgressCallback progressCallback) {
        this.file = file;
        this.timeout = timeOut;
        this.callback = callback;
        this.progressCallback = progressCallback;
        // The name returned here ties together file preparation and the later removal of the task.
        this.taskName = MLFileManager.addTask(this);
        this.file.prepareUploadOrDownload(taskName);
    }

    @Override
    public void execute() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MLException e = uploadFile2();
                // After a cancel, the callback is never invoked, even if the upload had already
                // finished.
                if (isCanceled()) {
                    return;
                }
                onFinish(callback, null, e);


            }
        });

    }

    @Override
    void cancel() {
        isCanceled = true;
    }

    private boolean isCanceled() {
        return isCanceled;
    }


    private MLException uploadFile2() {
        if (isCanceled()) {
            // When canceled before starting, the task returns null without any network call.
            MLFileManager.removeTask(taskName);
            return null;
        }
        try {
            String mimeType = file.getMimeType();
            // A non-positive timeout falls back to 150000 ms, which is used for both connect and
            // read.
            int timeOut = timeout <= 0 ? DalvoMex.Constants.DEFAULT_TIME_OUT : timeout;
            // The command comes from RestTask and supplies the upload URL and request headers.
            byte[] buffer = Source.fromURL(command.getRequest().getUrl().toString())
                    .method("PUT")
                    .headers(command.getRequest().getHeaders())
                    .contentType(mimeType)
                    .connectTimeout(timeOut)
                    .readTimeout(timeOut)
                    .upload(new ByteArrayInputStream(file.getData()), new SourceHandle.ProgressCallback() {
                        @Override
                        public boolean onProgress(final int percentDone) {
                            // On cancel, the task is removed and false is returned to the upload
                            // loop.
                            if (isCanceled()) {
                                MLFileManager.removeTask(taskName);
                                return false;
                            }
                            if (progressCallback != null) {
                                // Progress is posted to the worker thread, so the callback does
                                // not run on the upload thread.
                                DalvoMex.workerThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressCallback.internalDone(percentDone, null);
                                    }
                                });
                            }
                            return true;
                        }
                    });
            // An empty response is turned into a server error.
            if (buffer == null) {
                throw new MLServerException("The response is empty.");
            }
            JSONObject result = new JSONObject(new String(buffer));
            // validateResult may throw an MLException, which is returned as the task's result.
            command.validateResult(result);
            file.handleFileUploadResult(result);
        } catch (JSONException e) {
            return new MLServerException(e);
        } catch (SocketTimeoutException e) {
            return MLExceptionHandler.timeoutError();
        } catch (IOException e) {
            return new MLServerException(e);
        } catch (MLException e) {
            return e;
        } finally {
            // Runs on every path, including error returns, so the task never stays registered.
            MLFileManager.removeTask(taskName);
        }
        return null;
    }
}
