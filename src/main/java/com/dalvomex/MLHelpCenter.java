package com.dalvomex;

import android.content.Context;
import android.content.Intent;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.PreferencesUtils;

import java.util.Date;
import java.util.List;

/**
 * MLHelpCenter is a basic entrance for ML HelpCenter service.
 *
 */
public final class MLHelpCenter {

    static {
        // Runs once when this class is first loaded, so these subclasses are registered before any
        // help center query creates them.
        MLObject.registerSubclass(MLFaqSection.class);
        MLObject.registerSubclass(MLFaqItem.class);
        MLObject.registerSubclass(MLIssue.class);
        MLObject.registerSubclass(MLMessage.class);
    }

    private static final String CURRENT_ISSUE_ID = "issueId";

    private static final String LAST_MESSAGE_FROM_SERVER = "lastMessageFromServer";

    private static final String ALERT_NEW_MESSAGE = "alertNewMessage";

    private static FileHandle getCacheHandle() {
        // Cached files live in the "hcfiles" subdirectory of the SDK cache.
        return DalvoMex.getSubCacheDir("hcfiles");
    }

    private static MLDialogFragment.ClickScoreCallback clickScoreCallback;

    private MLHelpCenter() {
    }

    static byte[] loadCache(String fileName) {
        FileHandle fileHandle = FileHandles.absolute(getCacheHandle(), fileName);
        return fileHandle.tryReadBytes();
    }

    static void saveCache(String fileName, byte[] data) {
        FileHandle fileHandle = FileHandles.absolute(getCacheHandle(), fileName);
        fileHandle.tryWriteBytes(data);
    }

    static void saveLastFetchMessageTime(Date date) {
        // Stored as a string via MLUtils.dateToString, which loadLastFetchMessageTime reverses
        // with stringToDate.
        PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), LAST_MESSAGE_FROM_SERVER,
                MLUtils.dateToString(date));
    }

    /**
     * Load the time messages were last fetched from the server.
     *
     * @return the stored time, or null if none was saved
     */
    static Date loadLastFetchMessageTime() {
        String date = PreferencesUtils.getString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                LAST_MESSAGE_FROM_SERVER, null);
        return date != null ? MLUtils.stringToDate(date) : null;
    }

    /**
     * Whether to turn on the notification box for notify new message. The
     * default status is open.
     *
     * @param allow
     *            Boolean, true means to open it, while false means to close it.
     */
    public static void allowAlertNewMessage(boolean allow) {
        PreferencesUtils.putBoolean(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), ALERT_NEW_MESSAGE, allow);
    }

    /**
     * get the count of new message by recent call openConversation
     *
     * @param callback
     *            CountCallback, if the count of new message is -1, this means
     *            there was an error.
     */
    public static void getMessageCountInBackground(final CountCallback callback) {
        // Both values may be null: the date before any fetch time is saved, and the issue id
        // before any issue is saved.
        Date date = loadLastFetchMessageTime();
        String issueId = getLastIssueId();
        MLIssueManager.findNewMessages(issueId, date, new FindCallback<MLMessage>() {

            @Override
            public void done(List<MLMessage> result, MLException e) {
                if (e == null) {
                    // The count is the number of messages found after the last fetch time.
                    callback.internalDone(result.size(), null);
                } else {
                    // A count of -1 tells the caller that the lookup failed, as the method
                    // documents.
                    callback.internalDone(-1, e);
                }
            }
        });
    }

    static boolean shouldAlertNewMessage() {
        // Defaults to true until allowAlertNewMessage stores a value.
        return PreferencesUtils.getBoolean(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                ALERT_NEW_MESSAGE, true);
    }

    /**
     * Open the FAQs UI.
     *
     * @param context
     *            Context.
     */
    public static void openFaqs(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MLFaqListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Open the Contact US UI.
     *
     * @param context
     *            Context.
     */
    public static void openConversation(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MLConversationActivity.class);
        context.startActivity(intent);
    }

    static MLDialogFragment.ClickScoreCallback getOnScoreClickedCallback() {
        return clickScoreCallback;
    }

    /**
     * Set the callback run when the user taps the score button of the dialog shown after closing
     * a conversation.
     *
     * @param callback
     *            ClickScoreCallback, or null for none.
     */
    public static void setOnScoreClickedCallback(MLDialogFragment.ClickScoreCallback callback) {
        clickScoreCallback = callback;
    }

    static void saveCurrentIssue(MLIssue currentIssue) {
        // A null issue forgets the issue id and its last fetch time; the rest of the SDK's
        // preferences file (and the alert setting) stays.
        if (currentIssue == null) {
            PreferencesUtils.remove(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), CURRENT_ISSUE_ID);
            PreferencesUtils.remove(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), LAST_MESSAGE_FROM_SERVER);
        } else {
            PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), CURRENT_ISSUE_ID, currentIssue.getObjectId());
        }
    }

    static String getLastIssueId() {
        return PreferencesUtils.getString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), CURRENT_ISSUE_ID, null);
    }
}
