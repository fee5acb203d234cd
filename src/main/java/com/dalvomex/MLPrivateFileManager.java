package com.dalvomex;

import com.dalvomex.utils.MLUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static methods to manage the upload and download of {@link MLPrivateFile}s.
 */
public final class MLPrivateFileManager {
    /**
     * Running upload and download tasks, keyed by the generated name that MLPrivateFile stores as
     * its taskName. Compound updates go through sLock, because the concurrent map alone would not
     * make cancel-all-then-clear atomic.
     */
    private static final Map<String, RestTask> sTasks = new ConcurrentHashMap<String, RestTask>();
    private static final Object sLock = new Object();

    private MLPrivateFileManager() {

    }

    /**
     * Registers the task under a fresh UUID and returns that name. Callers keep the name to cancel
     * or remove the task later.
     */
    static String addTask(RestTask task) {
        String taskName;
        synchronized (sLock) {
            taskName = MLUtils.getUUID();
            sTasks.put(taskName, task);
        }
        return taskName;
    }

    /**
     * A null name (no task registered) is ignored. Removing an unknown name has no effect.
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
     * Saves the file to the ML cloud storage.
     *
     * @param privateFile      The file to upload.
     * @param timeout          The timeout when save the file.
     * @param overWrite        Indicating whether overwrite the file or not
     * @param callback         The callback to execute when this operation completes.
     * @param progressCallback The callback to indicate the progress of operation.
     */
    public static void saveInBackground(MLPrivateFile privateFile, int timeout, boolean overWrite,
                                        SaveCallback callback, ProgressCallback progressCallback) {
        // Unlike the other operations here, this is not posted to cloudDataService. The command is
        // built and executed on the calling thread.
        Command command = PrivateFileCommandCreator.constructUpload(privateFile, timeout,
                overWrite, callback, progressCallback);
        command.execute();
    }

    /**
     * Saves the file to the ML cloud storage with the default timeout.
     *
     * @param privateFile      The file to upload.
     * @param overWrite        Indicating whether overwrite the file or not
     * @param callback         The callback to execute when this operation completes.
     * @param progressCallback The callback to indicate the progress of operation.
     */
    public static void saveInBackground(MLPrivateFile privateFile, boolean overWrite,
                                        SaveCallback callback, ProgressCallback progressCallback) {
        // Timeout 0 is the "default timeout" case. Its actual meaning is decided by the command
        // creator.
        saveInBackground(privateFile, 0, overWrite, callback, progressCallback);
    }

    /**
     * Saves the file to the ML cloud storage with the default timeout, without
     * overwriting an existing file.
     *
     * @param privateFile      The file to upload.
     * @param callback         The callback to execute when this operation completes.
     * @param progressCallback The callback to indicate the progress of operation.
     */
    public static void saveInBackground(MLPrivateFile privateFile, SaveCallback callback,
                                        ProgressCallback progressCallback) {
        // Defaults are timeout 0 and no overwrite of an existing remote file.
        saveInBackground(privateFile, 0, false, callback, progressCallback);
    }

    /**
     * Create an empty directory to the ML cloud storage in a background thread.
     *
     * @param privateFile      The folder to be created.
     * @param callback         The callback to execute when this operation completes.
     */
    public static void createDirectoryInBackground(
            final MLPrivateFile privateFile,
            final SaveCallback callback) {
        // Both building and executing the command happen on the background executor, so neither
        // blocks the caller.
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PrivateFileCommandCreator.constructCreateFolder(privateFile,
                        callback);
                command.execute();
            }
        });
    }

    /**
     * Retrieves the meta data of the file in a background thread, reading at most
     * 200 children from the start.
     *
     * @param newPrivateFile The MLPrivateFile whose meta data is retrieved.
     * @param includeChild   the MLPrivateFile if with children or not.
     * @param callback       The callback to execute when this operation completes, with
     *                       meta data.
     */
    public static void getMetaDataInBackground(
            final MLPrivateFile newPrivateFile,
            final boolean includeChild,
            final GetMetaDataCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Fixed paging reads at most 200 children from offset 0. Larger directories need
                // the limit/skip overload.
                Command command = PrivateFileCommandCreator.constructGetMetaData(newPrivateFile,
                        includeChild, 200, 0, callback);
                command.execute();
            }
        });
    }

    /**
     * Retrieves the meta data of the file with its children in a background thread.
     *
     * @param newPrivateFile The MLPrivateFile whose meta data is retrieved.
     * @param limit          The number of records you want to retrieve
     * @param skip           The start of records, for the setting of page
     * @param callback       The callback to execute when this operation completes, with
     *                       meta data.
     */
    public static void getMetaDataInBackground(final MLPrivateFile newPrivateFile, final int limit,
                                               final int skip, final GetMetaDataCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // This overload always requests children (includeChild is true), whatever the
                // limit.
                Command command = PrivateFileCommandCreator.constructGetMetaData(newPrivateFile,
                        true, limit, skip, callback);
                command.execute();
            }
        });
    }

    /**
     * Downloads the file from the ML cloud storage in a background thread.
     *
     * @param privateFile      The file to download.
     * @param localPath        The path of file on the device, it is a folder
     * @param callback         The callback to execute when this operation completes.
     * @param progressCallback The callback to indicate the progress of operation.
     */
    public static void getDataInBackground(
            final MLPrivateFile privateFile,
            final String localPath,
            final DownloadCallback callback,
            final ProgressCallback progressCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // localPath is passed as the target folder, with null for an explicit file path.
                // getDataWithPathInBackground passes the reverse.
                Command command = PrivateFileCommandCreator.constructDownload(privateFile,
                        localPath, null, callback, progressCallback);
                command.execute();
            }
        });
    }

    /**
     * Downloads a file from the ML cloud storage to the given path in a background thread.
     *
     * @param privateFile      The file to download.
     * @param path             The path of the downloaded file on the device
     * @param callback         The callback to execute when this operation completes.
     * @param progressCallback The callback to indicate the progress of operation.
     */
    public static void getDataWithPathInBackground(
            final MLPrivateFile privateFile,
            final String path,
            final DownloadCallback callback,
            final ProgressCallback progressCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PrivateFileCommandCreator.constructDownload(privateFile, null,
                        path, callback, progressCallback);
                command.execute();
            }
        });
    }

    /**
     * Downloads a file from the ML cloud storage in a background thread.
     *
     * @param privateFile      The file to download.
     * @param callback         The callback to execute when this operation completes.
     * @param progressCallback The callback to indicate the progress of operation.
     */
    public static void getDataInBackground(
            MLPrivateFile privateFile,
            DownloadCallback callback,
            ProgressCallback progressCallback) {
        // A null folder leaves the download location to the command creator.
        getDataInBackground(privateFile, null, callback, progressCallback);
    }

    /**
     * Deletes the a file from the ML cloud storage in a background thread.
     *
     * @param privateFile The file to delete.
     * @param callback    The callback to execute when this operation completes.
     */
    public static void deleteInBackground(
            final MLPrivateFile privateFile,
            final DeleteCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PrivateFileCommandCreator.constructDelete(privateFile, callback);
                command.execute();
            }
        });
    }

    /**
     * The move command is used to move or rename folders and files in the cloud
     * filesystem without having to re-upload them.
     *
     * @param from      The origin {@link MLPrivateFile}.
     * @param target    The target {@link MLPrivateFile}.
     * @param overWrite Indicating whether overwrite the target or not
     * @param callback  The callback to execute when this operation completes.
     */
    public static void moveInBackground(
            final MLPrivateFile from,
            final MLPrivateFile target,
            final boolean overWrite,
            final SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PrivateFileCommandCreator.constructMove(from, target,overWrite,
                        callback);
                command.execute();
            }
        });
    }

    /**
     * Move the all the files(src) to the new path(dest) in a background.
     *
     * @param from     The source MLPrivateFiles
     * @param target   The target MLPrivateFiles
     * @param callback The callback to execute when this operation completes.
     */
    public static void moveAllInBackground(final List<MLPrivateFile> from,
                                           final List<MLPrivateFile> target,
                                           final BatchMoveFileCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Both lists are passed as given. How sources pair with targets is left to the
                // batch command.
                Command command = PrivateFileCommandCreator.constructBatchMove(from, target,
                        callback);
                command.execute();
            }
        });
    }

    /**
     * The copy command is used to copy folders and files between different paths.
     *
     * @param from          The source MLPrivateFile.
     * @param target        The target MLPrivateFile.
     * @param overWrite     Indicating whether overwrite the target or not
     * @param callback      The callback to execute when this operation completes.
     */
    public static void copyInBackground(
            final MLPrivateFile from,
            final MLPrivateFile target,
            final boolean overWrite,
            final SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PrivateFileCommandCreator.constructCopy(from, target, overWrite,callback);
                command.execute();
            }
        });
    }

    /**
     * Copy all the files(src) to the new path(dest) in a background.
     *
     * @param from     The source MLPrivateFiles
     * @param target   The target MLPrivateFiles
     * @param callback The callback to execute when this operation completes.
     */
    public static void copyAllInBackground(final List<MLPrivateFile> from,
                                           final List<MLPrivateFile> target,
                                           final BatchCopyFileCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Both lists are passed as given. How sources pair with targets is left to the
                // batch command.
                Command command = PrivateFileCommandCreator.constructBatchCopy(from, target, callback);
                command.execute();
            }
        });
    }

    /**
     * Deletes all the files in a background.
     *
     * @param privateFiles The files you want to delete.
     * @param callback     The callback to execute when this operation completes.
     */
    public static void deleteAllInBackground(final List<MLPrivateFile> privateFiles,
                                             final DeleteCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PrivateFileCommandCreator.constructBatchDelete(privateFiles, callback);
                command.execute();
            }
        });
    }

    /**
     * Get the current usages of the cloud storage in a background thread.
     *
     * @param callback The callback to execute when this operation completes.
     */
    public static void getUsageInBackground(final GetUsageCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = PrivateFileCommandCreator.constructGetUsage(callback);
                command.execute();
            }
        });
    }

    /**
     * Cancels all tasks.
     */
    public static void cancel() {
        // Cancelling and clearing happen under one lock. A concurrent addTask therefore lands
        // either before (and is cancelled) or after (and is kept), never dropped uncancelled.
        synchronized (sLock) {
            for (Map.Entry<String, RestTask> entry : sTasks.entrySet()) {
                RestTask task = entry.getValue();
                task.cancel();
            }
            sTasks.clear();
        }
    }

    /**
     * Cancels the download or upload operation of related {@link MLPrivateFile}
     *
     * @param file which task is working on
     */
    public static void cancel(MLPrivateFile file) {
        // The lock keeps lookup, cancel and removal atomic with addTask and removeTask. The file's
        // taskName is not cleared here, and a stale name simply misses in the map later.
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
