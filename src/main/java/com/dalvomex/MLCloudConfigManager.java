package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <code>MLCloudConfigManager</code> class provides services related to cloud data.<br>
 * It will be used to:<br>
 * 1.Fetch cloud data.<br>
 * 2.Refresh cloud data of observed keys.<br>
 * 3.Monitor changes of the value of some item.<br>
 * 
 * @see MLCloudConfig
 */
public final class MLCloudConfigManager {

    /**
     * One registry shared by all callers. It maps each key to its set of observers.
     */
    private static final ObserverRegistry observerRegistry = new ObserverRegistry();

    private MLCloudConfigManager() {
        // do nothing.
    }

    /**
     * Fetch cloud data from server,that would overwrite the current cache.
     * 
     * @param callback MLCloudConfigCallback
     */
    public static void getInBackground(final ConfigCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {

            public void run() {
                // A successful fetch replaces the cached config wholesale, on disk and in memory.
                // A failed fetch leaves the cache untouched.
                Command fetcher = CloudConfigCommandCreator.constructFetchConfig(null, new ConfigCallback() {

                    public void done(final MLCloudConfig config, final MLException e) {
                        if (e == null) {
                            MLCloudConfig.saveToDisk(config);
                        }
                        if (callback != null) {
                            // The callback is posted to workerThread and receives both the config
                            // and the error.
                            DalvoMex.workerThread.post(new Runnable() {

                                public void run() {
                                    callback.internalDone(config, e);
                                }
                            });
                        }

                    }
                });
                fetcher.execute();

            }
        });
    }

    /**
     * Fetch cloud data from server without a callback.
     */
    public static void getInBackground() {
        getInBackground(null);
    }

    /**
     * Subscribe to changes in the value of the key parameter, A callback will be called after each update a
     * parameter.
     * If it is not modified,the value obtained from callback is not change.
     * 
     * @param key
     *            Parameter name to listen.
     * @param observer
     *            A callback.
     */
    public static void observeKeyInBackground(String key, ValueChangedCallback observer) {
        observerRegistry.addObserver(key, observer);
    }

    /**
     * Remove the observer from the registry. Observer will no longer be notified when modify the parameters
     * listened.
     * 
     * @param key
     *            Parameter name.
     * @param observer
     *            Need to delete observer.
     */
    public static void removeObserver(String key, ValueChangedCallback observer) {
        observerRegistry.removeObserver(key, observer);
    }

    /**
     * Remove key and observer from the registry. groups, the observer will no longer notified when modified the
     * parameters listened.
     * 
     * @param key
     *            Parameter name.
     */
    public static void removeObservers(String key) {
        observerRegistry.removeKey(key);
    }

    /**
     * Clear observer. The observer is no longer notified when the parameters listened after the operation.
     */
    public static void removeAllObservers() {
        observerRegistry.removeAll();
    }

    /**
     * Immediately trigger the request, After the refresh is complete.The registered observer will be
     * notified.
     */
    public static void refreshKeysInBackground() {
        // This is a read-only live view of the registry's keys, not a copy. Observers added or
        // removed before the fetch runs change which keys are requested.
        Set<String> keys = observerRegistry.getObservedKeys();

        // can not refresh all.
        if (keys.isEmpty()) {
            return;
        }
        refreshKeysInBackground(keys);
    }

    /**
     * Immediately trigger the request, After the refresh is complete.The registered observer will be
     * notified.
     * 
     * @param keys
     *            Arrays of strings, the refresh specified data group items.
     */
    public static void refreshKeysInBackground(final Collection<String> keys) {
        DalvoMex.cloudDataService.execute(new Runnable() {

            public void run() {
                // Checked again inside the task because the public overload accepts any
                // collection, including an empty one.
                if (keys.isEmpty()) {
                    return;
                }
                Command fetcher = CloudConfigCommandCreator.constructFetchConfig(keys, new ConfigCallback() {

                    public void done(MLCloudConfig fetchedConfig, MLException e) {
                        if (e != null) {
                            return;
                        }

                        // With no observers, the fetched values are discarded and the cache is not
                        // updated.
                        if (observerRegistry.hasNoObservers()) {
                            return;
                        }

                        MLCloudConfig currentConfig = MLCloudConfig.getCurrentCloudConfig();

                        // applyChanges updates the current config in place. Only when something
                        // changed is it written to disk and observers notified.
                        Map<String, Object> changeValues = MLCloudConfig.applyChanges(currentConfig, fetchedConfig, keys);
                        if (changeValues == null || changeValues.isEmpty()) {
                            return;
                        }
                        MLCloudConfig.saveToDisk(currentConfig);
                        // Removed keys also appear here, with a null value, so their observers are
                        // notified too. Each observer receives the whole current config rather
                        // than the single value. Observers are called directly, not posted to
                        // restWorker as in getInBackground.
                        for (Map.Entry<String, Object> entry : changeValues.entrySet()) {
                            String key = entry.getKey();
                            // notify all observers of changed keys.
                            observerRegistry.notifyObservers(key, currentConfig);
                        }

                    }
                });
                fetcher.execute();

            }
        });

    }

    static class ObserverRegistry {

        private Map<String, Set<ValueChangedCallback>> observersByKey ;

        private ObserverRegistry() {
            observersByKey = new ConcurrentHashMap<String, Set<ValueChangedCallback>>();
        }

        private void addObserver(String key, ValueChangedCallback callback) {
            if (observersByKey.containsKey(key)) {
                // Each key's set is a concurrent set, so a callback registered twice for one key is kept
                // once.
                observersByKey.get(key).add(callback);

            } else {
                Set<ValueChangedCallback> set = Collections.newSetFromMap(new ConcurrentHashMap<ValueChangedCallback, Boolean>());
                set.add(callback);
                observersByKey.put(key, set);
            }
        }

        private void removeKey(String key) {
            observersByKey.remove(key);
        }

        private void removeObserver(String key, ValueChangedCallback callback) {
            if (observersByKey.containsKey(key)) {
                observersByKey.get(key).remove(callback);
                // The key is dropped when its last observer goes, so it is no longer refreshed.
                if (observersByKey.get(key).size() == 0) {
                    removeKey(key);
                }
            }
        }

        private void notifyObservers(String key, MLCloudConfig config) {
            if (observersByKey.containsKey(key)) {
                for (ValueChangedCallback observer : observersByKey.get(key)) {
                    observer.internalDone(config, null);
                }
            }
        }

        private boolean hasNoObservers() {
            return observersByKey.isEmpty();
        }

        private void removeAll() {
            observersByKey.clear();
        }

        private Set<String> getObservedKeys() {
            return Collections.unmodifiableSet(observersByKey.keySet());

        }
    }

}
