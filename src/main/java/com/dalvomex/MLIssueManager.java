package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Query issues that submitted through {@link MLIssueManager#saveInBackground(MLIssue, SaveCallback)}. <br>
 * Usage Example:<br>
 * <pre>
 * //***************************************
 * // Find an issue known the issue id
 * //***************************************
 * MLIssueManager.getInBackground(issueId, new GetCallback<MLIssue>() {
 *      public void done(MLIssue issue, MLException e) {
 *
 *      }
 * });
 *
 * //***************************************
 * // Find issues that are finished
 * //***************************************
 * MLQuery<MLIssue> query = MLQuery.getQuery(MLIssue.class);
 * query.whereEqualTo("status", MLIssue.Status.RESOLVED.getCode());
 * MLIssueManager.findAllInBackground(query, new FindCallback<MLIssue>() {
 *          public void done(List<MLIssue> objects, MLException e) {
 *
 *             }
 * });
 * </pre>
 *
 */
public final class MLIssueManager {
    /**
     * Static helper holder; not meant to be instantiated.
     */
    private MLIssueManager() {
    }

    /**
     * save the issue in background thread
     *
     * @param issue the issue that want to save
     * @param callback complete callback
     */
    public static void saveInBackground(final MLIssue issue,final SaveCallback callback) {
        // Device info and language are added on the background thread, just before the save
        // command is built, so both are part of the saved data.
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                issue.updateDeviceInfo();
                // Unlike device info, the language code is overwritten on every save with the
                // current locale.
                issue.put("langCode", DeviceInfo.getLocale());
                Command command = IssueCommandCreator.constructSaveIssue(issue, callback);
                command.execute();
            }
        });
    }

    /**
     * find all issues meet query.
     *
     * @param query the query condition
     * @param callback complete callback
     */
    public static void findAllInBackground(final MLQuery<MLIssue> query, final FindCallback<MLIssue> callback) {
        // A maxCacheAge of 0 is passed when the caller gives none.
        findAllInBackground(query, 0, callback);
    }

    /**
     * find all issues meet query
     * 
     * @param query the query condition
     * @param maxCacheAge cache expire time
     * @param callback complete callback
     */
    public static void findAllInBackground(final MLQuery<MLIssue> query, final long maxCacheAge, final FindCallback<MLIssue> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = IssueCommandCreator.constructQueryIssues(query, maxCacheAge, callback);
                command.execute();
            }
        });
    }

    /**
     * get the issue which issue id is issueId, callback will be invoked after retrieve the data
     *
     * @param issueId the issue id
     * @param callback complete callback
     */
    public static void getInBackground(String issueId, final GetCallback<MLIssue> callback) {
        MLQuery<MLIssue> query = MLQuery.getQuery(MLIssue.class);
        // With a null id no objectId filter is added, so the first issue returned by the
        // unfiltered query is delivered.
        if (issueId != null) {
            query.whereEqualTo("objectId", issueId);
        }
        getFirstInBackground(query, callback);
    }

    /**
     * get the issue which issue id is issueId, callback will be invoked after retrieve the data
     *
     * @param issueId the issue id
     * @param maxCacheAge cache expire time
     * @param callback complete callback
     */
    public static void getInBackground(String issueId, final long maxCacheAge, final GetCallback<MLIssue> callback) {
        MLQuery<MLIssue> query = MLQuery.getQuery(MLIssue.class);
        if (issueId != null) {
            query.whereEqualTo("objectId", issueId);
        }
        getFirstInBackground(query, maxCacheAge, callback);
    }

    /**
     * Errors reach the callback with a null issue. Otherwise only the first element of the result
     * list is delivered.
     */
    private static void getFirstInBackground(MLQuery<MLIssue> query, final GetCallback<MLIssue> callback) {
        findAllInBackground(query, new FindCallback<MLIssue>() {
            public void done(List<MLIssue> objects, MLException exception) {
                if (exception != null) {
                    callback.internalDone(null, exception);
                    return;
                }
                callback.internalDone(objects.get(0), null);
            }
        });
    }

    private static void getFirstInBackground(MLQuery<MLIssue> query, final long maxCacheAge, final GetCallback<MLIssue> callback) {
        findAllInBackground(query, maxCacheAge, new FindCallback<MLIssue>() {
            public void done(List<MLIssue> objects, MLException exception) {
                if (exception != null) {
                    callback.internalDone(null, exception);
                    return;
                }
                callback.internalDone(objects.get(0), null);
            }
        });
    }

    /**
     * add message after record success
     *
     * @param message message
     * @param callback complete callback
     */
    public static void addMessageInBackground(final MLMessage message, final SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // The caller's callback is wrapped so that on success the message's updatedAt is
                // copied into its issue update time first. MLMessage.getCreatedAt falls back to
                // that time. The callback always gets null as its first argument.
                Command command = IssueCommandCreator.constructAddMessage(message, new SaveCallback() {
                    @Override
                    public void done(MLException e) {
                        if (e != null) {
                            callback.internalDone(null, e);
                        } else {
                            message.setIssueUpdatedAt(message.getUpdatedAt());
                            callback.internalDone(null, null);
                        }
                    }
                });
                command.execute();
            }
        });
    }

    /**
     * fetch new messages from back end
     *
     * @param issueId the issue id
     * @param callback complete callback
     */
    public static void findNewMessages(final String issueId, final FindCallback<MLMessage> callback) {
        findNewMessages(issueId, null, callback);
    }

    /**fetch new messages from back end in given time
     *
     * @param issueId issue id
     * @param paramLastTime time paramLastTime
     * @param callback complete callback
     */
    public static void findNewMessages(final String issueId, Date paramLastTime, final FindCallback<MLMessage> callback) {
        // An explicit time takes precedence over the stored last fetch time. If both are null, the
        // method returns without ever calling the callback.
        final Date finalLastFetchMessageTime = paramLastTime == null ? MLHelpCenter.loadLastFetchMessageTime() : paramLastTime;
        if (finalLastFetchMessageTime == null) {
            // no previous fetch time known, nothing to compare against
            return;
        }
        // One millisecond past the last fetch, e.g. 1000 becomes 1001. This value is passed in
        // getInBackground's maxCacheAge position.
        Date followingDate = new Date(finalLastFetchMessageTime.getTime() + 1);
        getInBackground(issueId, followingDate.getTime(), new GetCallback<MLIssue>() {
            @Override
            public void done(MLIssue issue, MLException e) {
                if (e != null) {
                    callback.internalDone(null, e);
                    return;
                }
                List<MLMessage> updateMsgItems = new ArrayList<MLMessage>();
                // The whole issue is fetched and no time filter is applied here; every message not
                // sent by the end user is returned.
                List<MLMessage> currMsgs = MLMessage.convertToMessages(issue);
                for (MLMessage msg : currMsgs) {
                    // The end user's own messages are skipped, so only developer replies are
                    // reported.
                    if (msg.fromSelf) {
                        continue;
                    }
                    updateMsgItems.add(msg);
                }
                // An empty result is reported as a notFound error rather than as an empty list.
                if (updateMsgItems.size() > 0) {
                    callback.internalDone(updateMsgItems, null);
                } else {
                    callback.internalDone(null, MLExceptionHandler.notFound());
                }

            }
        });
    }
}
