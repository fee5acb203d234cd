/*
 * Runs count and full-text search requests for an MLESQuery without blocking the caller. Each
 * method submits a task to cloudDataService, and that task builds the matching command from the
 * query and callback, then executes it.
 */
package com.dalvomex;

/**
 * Runs search commands on DalvoMex.cloudDataService. Delivering to the callback is left to the
 * built command.
 */
public final class MLESQueryManager {
    private MLESQueryManager() {
    }

    public static <T extends MLObject> void countInBackground(final MLESQuery<T> query,
                                                              final CountCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override public void run() {
                Command command = ESQueryCommandCreator.constructCount(query, callback);
                command.execute();
            }
        });
    }

    public static <T extends MLObject> void findAllInBackground(final MLESQuery<T> query,
                                                                final FindCallback<T> callback) {

        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override public void run() {
                Command command = ESQueryCommandCreator.constructFulltextSearch(query, callback);
                command.execute();
            }
        });

    }
}
