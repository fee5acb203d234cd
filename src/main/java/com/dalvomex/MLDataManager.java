/*
 * Saves, fetches and deletes MLObject graphs, and the save path is the most involved. A save first
 * walks the given object or list with MLObject.collectDirtyChildren, which fills a list of dirty
 * files and a list of dirty objects. The files are uploaded one at a time in list order. Only
 * after the last upload succeeds are the objects sent in rounds through sendByChain. Each round
 * batch-saves the objects that can be serialized now, and the rest are retried in a later round
 * once that batch has succeeded. Fetching a list turns its unfetched objects into one objectId
 * query and merges the results back into the caller's own instances.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static entry points that run data operations on DalvoMex.cloudDataService instead of the caller's
 * thread. Errors and results reach callbacks posted through DalvoMex.workerThread.
 */
public final class MLDataManager {
    /**
     * Private constructor; the class is reached only through its static methods.
     */
    private MLDataManager() {
    }

    public static void saveInBackground(final MLObject object) {
        saveInBackground(object, null);
    }

    /**
     * With a null callback the save still runs, but upload, batch and circular-dependency errors
     * are then not reported anywhere.
     */
    public static void saveInBackground(final MLObject object,
                                        final SaveCallback callback) {
        makeDeepSaveChain(object, callback);
    }

    public static <T extends MLObject> void saveAllInBackground(final List<T> objects) {
        saveAllInBackground(objects, null);
    }

    /**
     * The whole list is handed to collectDirtyChildren as one Object, so every dirty file and
     * object reachable from any entry goes into a single upload-then-batch chain, and the callback
     * answers for the list as a whole.
     */
    public static <T extends MLObject> void saveAllInBackground(final List<T> objects,
                                                                final SaveCallback callback) {

        makeDeepSaveChain(objects, callback);
    }

    /**
     * Uploads dirtyFiles[index], and its completion callback either recurses with index + 1 or,
     * after the last file, starts sendByChain. Uploads therefore run strictly one after another,
     * and objects are saved only after every file has succeeded. Example: with 3 files, calls run
     * for index 0, 1 and 2, and the index-2 callback hands dirtyChildren to sendByChain. The first
     * failed upload ends the chain: no later file is uploaded and no object is saved. The list
     * must not be empty, since get(index) is read before any check.
     */
    private static <T extends MLObject> void uploadFiles(final CommandCreator<T> creator,
                                                  final List<MLFile> dirtyFiles,
                                                  final List<MLObject> dirtyChildren,
                                                  final int index,
                                                  final SaveCallback callback) {
        Command command = FileCommandCreator.constructUpload(dirtyFiles.get(index),
                0, new SaveCallback() {
                    @Override
                    public void done(final MLException e) {
                        if (e == null) {
                            if (index + 1 < dirtyFiles.size()) {
                                uploadFiles(creator, dirtyFiles, dirtyChildren, index + 1, callback);
                            } else {
                                sendByChain(dirtyChildren, callback, creator);
                            }
                        } else {
                            if(null != callback) {
                                DalvoMex.workerThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.internalDone(null, e);
                                    }
                                });
                            }
                        }
                    }
                }, null);

        // The upload callback is delivered on the handler from getBackgroundHandler, so the next
        // upload or sendByChain runs there rather than on the thread that finished the upload.
        command.callbackOn(DalvoMex.workerThread.getBackgroundHandler());
        command.execute();
    }

    /**
     * Takes a plain Object so that either a single MLObject or a List can be passed to
     * collectDirtyChildren; T only types the CommandCreator.
     */
    private static <T extends MLObject> void makeDeepSaveChain(final Object object,
                                                               final SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Both lists are local to this task, so two saves running at once never share
                // them.
                final List<MLObject> dirtyChildren = new ArrayList<MLObject>();
                final List<MLFile> dirtyFiles = new ArrayList<MLFile>();

                MLObject.collectDirtyChildren(object, dirtyChildren, dirtyFiles);


                // Used by sendByChain only when a round holds exactly one object, which then gets
                // a plain constructSave command instead of a batch.
                CommandCreator<T> creator = new CommandCreator<T>() {
                    @Override
                    public Command create(final T object, SaveCallback callback) {
                        return DataCommandCreator.constructSave(object, callback);
                    }
                };

                // With no files to upload the object rounds start at once; otherwise uploadFiles
                // starts them after its last upload.
                if (dirtyFiles.isEmpty()) {
                    sendByChain(dirtyChildren, callback, creator);
                } else {
                    uploadFiles(creator, dirtyFiles, dirtyChildren, 0, callback);
                }
            }
        });
    }

     /**
      * Package-level variant that lets the caller choose the command for a round of exactly one
      * object; rounds of several objects still go through constructBatchSave.
      */
     static <T extends MLObject, M extends MLObject> void makeDeepSaveChain(
             final T t, final SaveCallback callback, final CommandCreator<M> creator) {
         DalvoMex.cloudDataService.execute(new Runnable() {
             @SuppressWarnings("unchecked")
             @Override
             public void run() {
                 final List<MLObject> dirtyChildren = new ArrayList<MLObject>();
                 final List<MLFile> dirtyFiles = new ArrayList<MLFile>();

                 MLObject.collectDirtyChildren(t, dirtyChildren, dirtyFiles);

                 if (dirtyFiles.isEmpty()) {
                     sendByChain(dirtyChildren, callback, creator);
                 } else {
                     uploadFiles(creator, dirtyFiles, dirtyChildren, 0, callback);
                 }
             }
         });
     }


    /**
     * Builds the command for a one-object round. It receives the caller's final callback, so that
     * command alone reports the result.
     */
    interface CommandCreator<T extends MLObject> {
        Command create(final T object, SaveCallback callback);
    }

    /**
     * Sends dirtyChildren in rounds and reports to the callback at the end. Objects that cannot be
     * serialized yet, and every object at list position MAX_BATCH_COUNT or later, go to next. Four
     * cases follow from current and next. A lone ready object with nothing deferred is saved
     * through creator. An empty input reports success. A non-empty current is batch-saved, and
     * this method then recurses on next if the batch succeeded. A round where nothing is ready
     * reports a circular dependency. Example: with 3 objects of which the first two are ready,
     * current holds 2 and next holds 1. One batch is sent, then a recursive call handles the
     * remaining object.
     */
    private static <M extends MLObject> void sendByChain(final List<MLObject> dirtyChildren,
                                                        final SaveCallback callback,
                                                        final CommandCreator<M> creator) {
        final List<MLObject> current = new ArrayList<MLObject>();
        final List<MLObject> next = new ArrayList<MLObject>();

        // at most 50 serializable objects go into one batch, the rest into the next round
        int i = 0;
        for (MLObject object : dirtyChildren) {
            if (object.canBeSerialized() && i < DalvoMex.Constants.MAX_BATCH_COUNT) {
                current.add(object);
            } else {
                next.add(object);
            }
            i++;
        }

        // No callbackOn is set on this path, so the thread that runs the callback is left to the
        // built command.
        if (next.isEmpty() && current.size() == 1) {
            Command command = creator.create((M) current.get(0), callback);
            command.execute();
        } else if (next.isEmpty() && current.isEmpty()) {
            if (callback != null) {
                DalvoMex.workerThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.internalDone(null, null);
                    }
                });
            }
        } else if (!current.isEmpty()) {
            // Only a successful batch moves on to next; after a failure the objects in next are
            // never sent.
            Command command = DataCommandCreator.constructBatchSave(current, new SaveCallback() {
                @Override
                public void done(MLException e) {
                    if (e == null) {
                        sendByChain(next, callback, creator);
                    } else {
                        if (callback != null) {
                            DalvoMex.workerThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.internalDone(null, e);
                                }
                            });
                        }
                    }
                }
            });

            // Passes null as the handler, unlike the file uploads, so the recursive sendByChain
            // runs on whatever thread the command uses for done.
            command.callbackOn(null);
            command.execute();
        } else if (callback != null) {
            // No object of this round can be serialized: they wait on ids of objects that are new
            // themselves, as in a cycle, so the round could never be sent.
            DalvoMex.workerThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.internalDone(null, new MLException("Found a circular dependency while saving."));
                }
            });
        }
    }

    public static void fetchInBackground(final MLObject object) {
        fetchInBackground(object, null);
    }

    /**
     * The fetch command gets the caller's callback directly; this method only moves building and
     * running the command onto cloudDataService.
     */
    public static <T extends MLObject> void fetchInBackground(final T object, final GetCallback<T> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = DataCommandCreator.constructFetch(object, callback);
                command.execute();
            }
        });
    }

    public static void deleteInBackground(final MLObject object) {
        deleteInBackground(object, null);
    }

    public static void deleteInBackground(final MLObject object, final DeleteCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // As with fetch, the delete command receives the callback itself and reports the
                // result.
                Command command = DataCommandCreator.constructDelete(object, callback);
                command.execute();
            }
        });
    }

    /**
     * Refreshes each object in the list that has no data yet with one whereContainedIn query on
     * objectId. Each result is copied into the caller's own instance with mergeFromObject, so the
     * callback receives the same list it was given. Objects whose data is already available are
     * left untouched.
     */
    public static <T extends MLObject> void fetchAllInBackground(final List<T> objects,
                                                                 final FindCallback<T> callback) {

        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override public void run() {
                // This check runs on the executor, not at the call, because it sits inside the
                // submitted task.
                Validator.assertNotNull(objects, "Objects", false);

                String className = null;
                List<String> ids = new ArrayList<String>();
                for (T t : objects) {
                    if (!t.isDataAvailable()) {
                        // Only objects still lacking data are compared, so one class query can
                        // serve all of them. An object with a null objectId still sets className
                        // but adds no id.
                        if (className != null && !className.equals(t.getClassName())) {
                            throw new IllegalArgumentException("All objects should have the same class");
                        }
                        className = t.getClassName();
                        String id = t.getObjectId();
                        if(null != id) {
                            ids.add(id);
                        }
                    }
                }

                // When nothing needs fetching, because every object is loaded, lacks an id or the
                // list is empty, the list comes back unchanged and no query is made.
                if(ids.isEmpty() && null != callback) {
                        DalvoMex.workerThread.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.internalDone(objects, null);
                            }
                        });
                    return;
                }

                MLQuery<T> query = MLQuery.getQuery(className);
                query.whereContainedIn("objectId", ids);

                MLQueryManager.findAllInBackground(query, new FindCallback<T>() {
                    @Override public void done(final List<T> results, final MLException exception) {
                        // On failure the error is passed to the callback and nothing is merged.
                        if (exception != null) {
                            if (null != callback) {
                            DalvoMex.workerThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.internalDone(results, exception);
                                }
                            });
                            }
                            return;
                        }

                        // Indexes the results by objectId; if two results share an id, the later
                        // one wins.
                        Map<String, MLObject> resultMap = new HashMap<String,MLObject>();
                        for (MLObject object : results) {
                            resultMap.put(object.getObjectId(), object);
                        }
                        for (MLObject object : objects) {
                            // Objects without an objectId were not asked for, so they are skipped here too.
                            if (!object.isDataAvailable() && null != object.getObjectId()) {

                                MLObject newObject = resultMap.get(object.getObjectId());
                                // Objects earlier in the list have already been merged and marked
                                // fetched when this point is reached; later ones stay as they
                                // were.
                                if (newObject == null) {
                                    // A missing id fails the whole fetch through the callback.
                                    final MLException missing = MLExceptionHandler.notFound("Object id "
                                            + object.getObjectId());
                                    if (null != callback) {
                                        DalvoMex.workerThread.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.internalDone(null, missing);
                                            }
                                        });
                                    }
                                    return;
                                }
                                object.mergeFromObject(newObject);
                                // Marks the instance as fetched only after its data has been
                                // merged from the result.
                                object.setHasBeenFetched(true);
                            }
                        }

                        if (null != callback) {
                            DalvoMex.workerThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Here exception is always null, because a non-null one
                                    // returned earlier.
                                    callback.internalDone(objects, exception);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public static <T extends MLObject> void deleteAllInBackground(final List<T> objects) {
        deleteAllInBackground(objects, null);
    }

    public static <T extends MLObject> void deleteAllInBackground(final List<T> objects, final DeleteCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {

            @Override
            public void run() {
                // All objects go into one batch delete command, which gets the callback directly.
                Command command = DataCommandCreator.constructBatchDelete(objects, callback);
                command.execute();
            }
        });
    }
}
