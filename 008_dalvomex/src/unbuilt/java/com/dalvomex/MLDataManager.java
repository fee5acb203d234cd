package com.dalvomex;

import android.os.Handler;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.FileSaveOperation;
import unnamed.ObjectOperations;
import unnamed.Operation;
import unnamed.SaveOperationCreator;

/**
 * MLDataManager provides helper functions for working with
 * {@link MLObject}s.
 * 
 */
public final class MLDataManager {
	private MLDataManager() {
		// prevent construction
	}

	/**
	 * Saves this object, including all contained objects, to the DalvoMex Cloud.
	 * 
	 * @param object
	 *            The object to save.
	 * @see #saveInBackground(MLObject, SaveCallback)
	 * @see #saveAllInBackground(List)
	 */
	public static void saveInBackground(final MLObject object) {
		saveInBackground(object, null);
	}

	/**
	 * Saves this object and all objects contained, to the DalvoMex Cloud
	 * asynchronously.
	 * 
	 * @param object
	 *            The object to save.
	 * @param callback
	 *            {@code callback.done(MLException)} is called when the save
	 *            completes.
	 * @see #saveAllInBackground(List)
	 */
	public static void saveInBackground(final MLObject object,
			final SaveCallback callback) {
		saveObjectInBackground(object, callback);
	}

	/**
	 * Saves the given list of MLObjects
	 * 
	 * @param objects
	 * @see #saveAllInBackground(List, SaveCallback)
	 */
	public static <T extends MLObject> void saveAllInBackground(
			final List<T> objects) {
		saveAllInBackground(objects, null);
	}

	/**
	 * Saves the given list of MLObjects and their children.
	 * 
	 * @param objects
	 *            The objects to save.
	 * @param saveCallback
	 *            {@code saveCallback.done(MLException)} will be called when
	 *            the save completes.
	 */
	public static <T extends MLObject> void saveAllInBackground(
			final List<T> objects, final SaveCallback saveCallback) {
		saveObjectInBackground(objects, saveCallback);
	}

	/**
	 * Builds the operation that saves one object. saveChildren uses it when exactly one child can
	 * be saved directly.
	 */
	public interface SaveOperationFactory<T extends MLObject> {
		Operation createSaveOperation(T object,
				SaveCallback saveCallback);
	}

	/**
	 * Files are saved one at a time in list order. Each success starts the next, and after the
	 * last file the children are saved. The first failure ends the chain: later files and all
	 * children stay unsaved, and the callback gets the error. index must be a valid position in
	 * files.
	 */
	private static <T extends MLObject> void saveFileStep(
			final SaveOperationFactory<T> creator, final List<MLFile> files,
			final List<MLObject> children, final int index,
			final SaveCallback callback) {
		MLFile file = files.get(index);
		Operation op = FileSaveOperation.create(file, 0,
				new SaveCallback() {

					public void done(MLException e) {
						if (e == null) {
							if (index + 1 < files.size()) {
								saveFileSteps(creator, files, children,
										index + 1, callback);
							} else {
								saveChildrenAsync(children, callback, creator);
							}
						} else if (callback != null) {
							DalvoMex.callbackExecutor.execute(new Runnable() {

								public void run() {
									callback.internalDone(null, e);
								}
							});
						}
					}
				}, null);
		op.setHandler(DalvoMex.callbackExecutor.getHandler());
		op.execute();
	}

	/*
	 * Chain task of saving each file in the tree. Finally chain the task of
	 * saving all children objects.
	 */
	public static void saveFileSteps(
			final SaveOperationFactory creator, final List files,
			final List children, final int index, final SaveCallback callback) {
		saveFileStep(creator, files, children, index, callback);
	}

	public static void saveChildrenAsync(final List children, final SaveCallback callback,
			final SaveOperationFactory creator) {
		saveChildren(children, callback, creator);
	}

	private static void saveObjectInBackground(final Object targetObject, final SaveCallback callback) {
		DalvoMex.backgroundExecutor.execute(new Runnable() {
			public void run() {
				List<MLObject> children = new ArrayList<MLObject>();
				List<MLFile> files = new ArrayList<MLFile>();
				// Fills children and files from either one object or a list, since
				// saveAllInBackground passes its whole list here.
				MLObject.collectDirtyChildren(targetObject, children, files);
				SaveOperationFactory<MLObject> creator = new SaveOperationCreator(
						this);
				// With no files, the children are saved right away. saveFileSteps must never be
				// given an empty list, because it reads files.get(index).
				if (files.isEmpty()) {
					saveChildrenAsync(children, callback, creator);
				} else {
					saveFileSteps(creator, files, children, 0, callback);
				}
			}
		});
	}

	/**
	 * Same flow as saveObjectInBackground, but the caller chooses the factory.
	 */
	static <T extends MLObject, M extends MLObject> void saveRecursively(
			final T targetObject, final SaveCallback callback,
			final SaveOperationFactory<M> creator) {
		DalvoMex.backgroundExecutor.execute(new Runnable() {
			public void run() {
				List<MLObject> children = new ArrayList<MLObject>();
				List<MLFile> files = new ArrayList<MLFile>();
				MLObject.collectDirtyChildren(targetObject, children, files);
				if (files.isEmpty()) {
					saveChildrenAsync(children, callback, creator);
				} else {
					saveFileSteps(creator, files, children, 0, callback);
				}
			}
		});
	}

	/**
	 * Splits children into a batch saved directly and a remainder saved after that batch succeeds,
	 * then repeats on the remainder. Example: 120 children that can all be saved directly become
	 * batches of 50, 50 and 20, followed by an empty call that reports success.
	 */
	private static <M extends MLObject> void saveChildren(
			final List<MLObject> children, final SaveCallback callback,
			final SaveOperationFactory<M> creator) {
		List<MLObject> directObjects = new ArrayList<MLObject>();
		final List<MLObject> cascadingObjects = new ArrayList<MLObject>();
		int first50 = 0;
		for (MLObject child : children) {
			// The counter counts only children that can be saved directly, so the batch holds up
			// to 50 of them.
			if (!child.canSaveDirectly() || first50 >= 50) {
				cascadingObjects.add(child);
			} else {
				directObjects.add(child);
				++first50;
			}
		}

		/*
		 * Up to 50 objects that can be saved directly are saved together; the
		 * remaining objects are saved after that save succeeds.
		 */
		if (cascadingObjects.isEmpty() && directObjects.size() == 1) {
			/* Save a single object directly. */
			((SaveOperationFactory) creator).createSaveOperation(directObjects.get(0), callback).execute();
		} else if (cascadingObjects.isEmpty() && directObjects.isEmpty()) {
			/* There are no children so callback immediately */
			if (callback != null) {
				// Even with nothing to save, success is reported, posted on callbackExecutor.
				DalvoMex.callbackExecutor.execute(new Runnable() {
					public void run() {
						callback.internalDone(null, null);
					}
				});
			}
		} else if (!directObjects.isEmpty()) {
			/* Save a batch of objects. */
			Operation op = ObjectOperations.saveAll(directObjects, new SaveCallback() {
				public void done(MLException e) {
					if (e == null) {
						// The remainder starts only after the batch succeeded. A failure leaves it
						// unsaved and goes to the callback.
						saveChildrenAsync(cascadingObjects, callback, creator);
					} else if (callback != null) {
						DalvoMex.callbackExecutor.execute(new Runnable() {
							public void run() {
								callback.internalDone(null, e);
							}
						});
					}
				}
			});
			op.setHandler((Handler) null);
			op.execute();
		}
	}

	/**
	 * Fetches this object with the data from the DalvoMex asynchronously. If
	 * the object does not exist on the DalvoMex, the fetch will finish with an
	 * error.
	 * 
	 * @param object
	 *            The object to fetch.
	 */
	public static void fetchInBackground(final MLObject object) {
		fetchInBackground(object, null);
	}

	/**
	 * Fetches this object with the data from the DalvoMex. The fetch will happen
	 * asynchronously and when it completes, it will call the final callback.
	 * If the object does not exist on the DalvoMex, the callback will finish
	 * with an error.
	 * 
	 * @param callback
	 *            The callback to execute when it completes or null if you
	 *            don't need a callback. If there is an exception during the
	 *            fetch, {@code callback.done(null, MLException)} will be
	 *            called.
	 */
	public static <T extends MLObject> void fetchInBackground(
			final T object, final GetCallback<T> callback) {
		DalvoMex.backgroundExecutor.execute(new Runnable() {
			public void run() {
				Operation op = ObjectOperations
						.fetch(object, callback);
				op.execute();
			}
		});
	}

	/**
	 * Deletes this object and all of its data from the cloud. It will
	 * happen asynchronously.
	 * 
	 * @see #deleteInBackground(MLObject, DeleteCallback)
	 */
	public static void deleteInBackground(final MLObject object) {
		deleteInBackground(object, null);
	}

	/**
	 * Deletes this object and all of its data from the cloud. It will happen
	 * asynchronously.
	 * 
	 * @param callback
	 *            The callback to execute when it completes or null if you
	 *            don't need a callback If there is an exception during the
	 *            delete, {@code callback.done(MLException)} will be called.
	 */
	public static void deleteInBackground(final MLObject object,
			final DeleteCallback callback) {
		DalvoMex.backgroundExecutor.execute(new Runnable() {
			public void run() {
				Operation op = ObjectOperations
						.delete(object, callback);
				op.execute();
			}
		});
	}

	/**
	 * Asynchronously fetches all of the MLObjects with the current data from
	 * the server. If any Objects do not exist on the DalvoMex, it will throw an
	 * exception.
	 * 
	 * @param objects
	 *            The list of objects to fetch.
	 * @param callback
	 *            The callback to execute when it completes or null if you
	 *            don't need a callback If there is an exception during the
	 *            fetch, {@code callback.done(List<T>, MLException)} will be
	 *            called.
	 */

	public static <T extends MLObject> void fetchAllInBackground(
			final List<T> objects, final FindCallback<T> callback) {
		DalvoMex.backgroundExecutor.execute(new Runnable() {
			public void run() {
				Validator.assertNotNull(objects, "Objects", false);
				String className = null;
				List<String> objectIds = new ArrayList<String>();
				// Only objects without available data are fetched, and objects without an objectId
				// are skipped. All fetched objects must share one class, or
				// IllegalArgumentException is thrown on the background thread.
				for (MLObject object : objects) {
					if (!object.isDataAvailable()) {
						if (className != null
								&& !className.equals(object.getClassName())) {
							throw new IllegalArgumentException(
									"All objects should have the same class");
						}
						className = object.getClassName();
						String objectId = object.getObjectId();
						if (null != objectId) {
							objectIds.add(objectId);
						}
					}
				}
				// When nothing needs fetching, the callback receives the original list unchanged.
				if (objectIds.isEmpty()) {
					if (callback != null) {
						// everything is fetched
						DalvoMex.callbackExecutor.execute(new Runnable() {
							public void run() {
								callback.internalDone(objects, null);
							}
						});
						return;

					}
				}
				MLQuery<T> query = MLQuery
						.getQuery(className);
				query.whereContainedIn("objectId", objectIds);
				MLQueryManager.findAllInBackground(query,
						new FindCallback() {
							@Override
							public void done(List list, MLException e) {
								if (e != null) {
									if (callback != null) {
										DalvoMex.callbackExecutor.execute(new Runnable() {
											public void run() {
												callback.internalDone(list, e);
											}
										});
									}
									return;
								}

								Map<String, T> idMap = new HashMap<String, T>();
								for (T obj : (List<T>) list) {
									idMap.put(obj.getObjectId(), obj);
								}

								for (T obj : objects) {
									// Objects without an objectId were not asked for, so they are skipped here too.
									if (!obj.isDataAvailable() && null != obj.getObjectId()) {
										MLObject newObj = idMap.get(obj
												.getObjectId());
										if (newObj == null) {
											// A missing id fails the whole fetch through the callback.
											final MLException missing = MLExceptionHandler.notFound(
													"Object id "
															+ obj.getObjectId());
											if (callback != null) {
												DalvoMex.callbackExecutor.execute(new Runnable() {
													public void run() {
														callback.internalDone(null, missing);
													}
												});
											}
											return;
										}
										obj.copyFrom(newObj);
										obj.setDataAvailable(true);
									}
								}
								if (callback != null) {
									DalvoMex.callbackExecutor.execute(new Runnable() {
										public void run() {
											callback.internalDone(objects, e);
										}
									});
								}
							}
						});
			}
		});
	}

	/**
	 * Deletes a set of objects in bulk.
	 * 
	 * @param objects
	 *            The objects to delete.
	 */
	public static <T extends MLObject> void deleteAllInBackground(
			final List<T> objects) {
		deleteAllInBackground(objects, null);
	}

	/**
	 * Deletes a set of objects in bulk.
	 * 
	 * @param objects
	 *            The objects to delete.
	 * @param callback
	 *            The callback to execute when it completes or null if you
	 *            don't need a callback If there is an exception during the
	 *            delete, {@code callback.done(MLException)} will be called.
	 */
	public static <T extends MLObject> void deleteAllInBackground(
			final List<T> objects, final DeleteCallback callback) {
		DalvoMex.backgroundExecutor.execute(new Runnable() {
			public void run() {
				(ObjectOperations.deleteAll(objects,
						callback)).execute();
			}
		});
	}

}
