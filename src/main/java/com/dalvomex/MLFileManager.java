package com.dalvomex;

import com.dalvomex.utils.MLUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of running file upload and download tasks, keyed by random UUID names, plus the calls
 * that start them.
 */
public final class MLFileManager {

    private MLFileManager() {
    }

    private static final Map<String, RestTask> sTasks =
            new ConcurrentHashMap<>();
    /**
     * The map is concurrent, but compound steps hold sLock so they cannot interleave with add or
     * remove. These are lookup-cancel-remove and iterate-then-clear.
     */
    private static final Object sLock = new Object();

    static String addTask(RestTask task) {
        synchronized (sLock) {
            String name = MLUtils.getUUID();
            sTasks.put(name, task);
            return name;
        }
    }

    /**
     * A null name means the file never registered a task, so there is nothing to do.
     */
    static void removeTask(String taskName) {
        synchronized (sLock) {
            if (taskName == null) {
                return;
            }
            sTasks.remove(taskName);
        }
    }

    /**
     * Saves this file to the Dalvomex server in a background thread.
     * <p/>
     * If there is already an upload task, this task will be canceled.
     *
     * @param file The MLFile to save.
     * @param callback The callback will be called when saving is completed.
     * @param progressCallback The callback will be called to report the progress of uploading file
     *                         data.
     */
    public static void saveInBackground(MLFile file, SaveCallback callback,
                                        ProgressCallback progressCallback) {
        saveInBackground(file, 0, callback, progressCallback);
    }

    /**
     * The timeout goes to the upload command unchanged. The other overloads pass 0.
     */
    public static void saveInBackground(MLFile file, int timeout, SaveCallback callback,
                                        ProgressCallback progressCallback) {
        Command cmd = FileCommandCreator.constructUpload(file, timeout, callback,
                progressCallback);
        cmd.execute();
    }

    /**
     * Saves this file to the Dalvomex server in a background thread.
     * <p/>
     * If there is already an upload task, this task will be canceled.
     *
     * @param file The MLFile to save
     * @param callback The callback will be called when saving is completed.
     */
    public static void saveInBackground(MLFile file, SaveCallback callback) {
        saveInBackground(file, 0, callback, null);
    }

    /**
     * Gets the file contents in a background thread.
     * <p/>
     * If there is already an download task for this file, this task will be canceled.
     *
     * @param file The MLFile to store contents.
     * @param callback The callback for reporting the completion of retrieving file data.
     * @param progressCallback The callback will be called to report the progress of downloading
     *                         file data.
     */
    public static void getDataInBackground(MLFile file, GetDataCallback callback,
                                           ProgressCallback progressCallback) {
        Command cmd = FileCommandCreator.constructDownload(file, callback, progressCallback);
        cmd.execute();
    }

    /**
     * Gets the file contents in a background thread.
     * <p/>
     * If there is already an download task for this file, this task will be canceled.
     *
     * @param file The MLFile to store contents.
     * @param callback The callback for reporting the completion of retrieving file data.
     */
    public static void getDataInBackground(MLFile file, GetDataCallback callback) {
        getDataInBackground(file, callback, null);
    }

    /**
     * Cancels and forgets every tracked task. Files keep their task names, so a later cancel(file)
     * finds nothing.
     */
    public static void cancel() {
        synchronized (sLock) {
            for (Map.Entry<String, RestTask> entry : sTasks.entrySet()) {
                RestTask task = entry.getValue();
                task.cancel();
            }
            sTasks.clear();
        }
    }

    /**
     * Only the task under the file's current name is cancelled. The name stored on the file is
     * left as is.
     */
    public static void cancel(MLFile file) {
        synchronized (sLock) {
            String taskName = file.getTaskName();
            if (taskName == null) {
                return;
            }
            RestTask task = sTasks.get(taskName);
            if (task != null) {
                task.cancel();
                sTasks.remove(taskName);
            }
        }
    }
}
