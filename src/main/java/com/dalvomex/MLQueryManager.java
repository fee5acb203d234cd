/*
 * Starts query work off the caller's thread: each call returns at once, and the command is built
 * and run inside the cloud data service's task. The query object is captured rather than copied,
 * so changes made to it after the call but before the task runs are what get sent.
 */
package com.dalvomex;

/**
 * Runs query commands on DalvoMex.cloudDataService. Delivering to the callback is left to the
 * built command.
 */
public final class MLQueryManager {
    /**
     * Static methods only; no instances.
     */
    private MLQueryManager() {
    }

    public static <T extends MLObject> void findAllInBackground(final MLQuery<T> query,
                                                                final FindCallback<T> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override public void run() {
                Command command = QueryCommandCreator.constructFindAll(query, callback);
                command.execute();
            }
        });
    }

    public static <T extends MLObject> void countInBackground(final MLQuery<T> query,
                                                              final CountCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override public void run() {
                Command command = QueryCommandCreator.constructCount(query, callback);
                command.execute();
            }
        });
    }
}
