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

public final class MLHelpCenter {
    static {
        MLObject.registerSubclass(MLFaqSection.class);
        MLObject.registerSubclass(MLFaqItem.class);
        MLObject.registerSubclass(MLIssue.class);
        MLObject.registerSubclass(MLMessage.class);
    }

    private static MLDialogFragment.ClickScoreCallback scoreCallback;

    private MLHelpCenter() {
    }


    private static FileHandle getCacheFiles() {
        return DalvoMex.b("hcfiles");
    }

    static byte[] readFile(String fileName) {
        FileHandle fileHandle = FileHandles.absolute(getCacheFiles(), fileName);
        return fileHandle.tryReadBytes();
    }

    static void writeFile(String fileName, byte[] bytes) {
        FileHandle fileHandle = FileHandles.absolute(getCacheFiles(), fileName);
        fileHandle.tryWriteBytes(bytes);
    }

    static void saveLastMessageTime(Date date) {
        PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.e(), "lastMessageFromServer",
                                   MLUtils.dateToString(date));
    }

    static Date getLastMessageTime() {
        String lastMessageTime = PreferencesUtils
            .getString(DalvoMex.getApplicationContext(), DalvoMex.e(), "lastMessageFromServer", null);
        Date date = null;
        if (lastMessageTime != null) {
            date = MLUtils.stringToDate(lastMessageTime);
        }

        return date;
    }

    public static void allowAlertNewMessage(boolean allowed) {
        PreferencesUtils
            .putBoolean(DalvoMex.getApplicationContext(), DalvoMex.e(), "alertNewMessage", allowed);
    }


    /**
     * 获取未读消息数目
     */
    public static void getMessageCountInBackground(final CountCallback callback) {
        Date date = getLastMessageTime();
        MLIssueManager.findNewMessages(getIssueId(), date, new FindCallback<MLMessage>() {

            @Override
            public void done(List<MLMessage> results, MLException e) {
                if (e == null) {
                    callback.a(results.size(), null);
                } else {
                    callback.a(-1, e);
                }
            }
        });
    }

    public static boolean isNewMessageAlertEnabled() {
        return PreferencesUtils
            .getBoolean(DalvoMex.getApplicationContext(), DalvoMex.e(), "alertNewMessage", true);
    }

    public static void openFaqs(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, MLFaqListActivity.class);
        ctx.startActivity(intent);
    }

    public static void openConversation(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, MLConversationActivity.class);
        ctx.startActivity(intent);
    }

    static MLDialogFragment.ClickScoreCallback getScoreCallback() {
        return scoreCallback;
    }

    public static void setCurrentIssue(MLIssue issue) {
        if (issue == null) {
            PreferencesUtils.clear(DalvoMex.getApplicationContext(), DalvoMex.e());
        } else {
            PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.e(), "issueId",
                                       issue.getObjectId());
        }
    }

    static String getIssueId() {
        return PreferencesUtils
            .getString(DalvoMex.getApplicationContext(), DalvoMex.e(), "issueId", null);
    }

}
