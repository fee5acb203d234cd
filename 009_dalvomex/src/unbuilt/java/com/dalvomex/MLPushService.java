/*
 * Keeps a push connection running in a background service and forwards each message as a RECEIVE
 * broadcast to the push receiver. onCreate loads the last stored message id from preferences and
 * starts run on a new thread, which creates the MLPushJob and starts it from that id. Online and
 * offline messages arrive through PushListener callbacks. Each one is parsed as JSON into intent
 * extras and broadcast within this package, then its id is persisted. onDestroy shuts the job
 * down.
 */
package com.dalvomex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.push.PushListener;
import com.dalvomex.internal.push.PushMessage;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.PreferencesUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Broadcast <b>PUSH</b> messages when receiving messages;
 *  Save the id of the latest message to preferences.
 */
public class MLPushService extends Service implements PushListener, Runnable {
    public static final String TAG = "ML[MLPushService]";
    public static final String GOPUSH_HOST = "10.10.10.132";
    public static final int GOPUSH_PORT = 8090;
    public static final int HEARTBEAT_SECOND = 15;
    public static final String PREFS_PRE_PRIVATE_MSG_ID = "preMaxPrivateMsgId";

    /**
     * Holds the id read from preferences at creation; it is not updated as messages arrive, so
     * every later save compares against this starting value.
     */
    private long messageId;
    /**
     * Volatile because run assigns it on the worker thread and onDestroy reads it on the main
     * thread; it stays null until run has created the job.
     */
    private volatile MLPushJob pushJob;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MLLog.d(TAG, "onCreate()");
        // Load the latest stored messageId.
        messageId = getPreMsgId();
        // The connection runs on its own thread so onCreate does not block the main thread.
        new Thread(this).start();
    }

    private long getPreMsgId() {
        Context context = DalvoMex.getApplicationContext();
        return PreferencesUtils.getLong(context, DalvoMex.getPreferencesName(), PREFS_PRE_PRIVATE_MSG_ID, 0L);
    }

    public void savePreMsgId(long preMsgId) {
        // Ids not greater than the one loaded at creation are ignored.
        if (preMsgId <= messageId) {
            return;
        }
        Context context = DalvoMex.getApplicationContext();
        PreferencesUtils.putLong(context, DalvoMex.getPreferencesName(), PREFS_PRE_PRIVATE_MSG_ID, preMsgId);
    }

    @Override
    public void onOpen() {
        MLLog.d(TAG, "Socket is opened.");
    }

    @Override
    public void onClose() {
        MLLog.d(TAG, "Push Service is closed.");
    }

    @Override
    public void onReceiveOnlineMessage(PushMessage message) {
        MLLog.d(TAG, "Receive online message.\n" + message);
        sendMessage(message);
        savePreMsgId(message.getMessageId());
    }

    @Override
    public void onReceiveOfflineMessages(List<PushMessage> messageList) {
        MLLog.d(TAG, "Receive offline messages.");
        for (PushMessage message : messageList) {
            sendMessage(message);
            // Each offline message is broadcast before its id is saved, in list order.
            savePreMsgId(message.getMessageId());
        }
    }

    private void sendMessage(PushMessage message) {
        Intent intent = new Intent(MLPushBroadcastReceiver.PUSH_INTENT_RECEIVE);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(message.getMessage());
        } catch (JSONException e) {
            // A body that is not a JSON object yields an empty bundle, so the receiver gets no
            // extras and shows a notification titled with the app name and no text.
            jsonObject = new JSONObject();
            MLLog.e(TAG, "Unable to parse message as JSON.\n" + message.getMessage());
        }
        Bundle pushData = MLUtils.toBundle(jsonObject);
        intent.putExtras(pushData);
        // Limiting the broadcast to this package keeps the push payload from reaching receivers in
        // other apps.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onError(MLException e) {
        MLLog.e(TAG, "Receive error: " + e.getCode());
        MLLog.e(TAG, e);
    }

    @Override
    public void onReceiveHeartbeatPackage() {
        MLLog.d(TAG, "Receive heartbeat package.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MLLog.d(TAG, "onDestroy()");
        // Stops the heartbeat and closes the socket, so a recreated service runs the only connection.
        if (pushJob != null) {
            pushJob.destory();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MLLog.d(TAG, "onStartCommand()");
        // START_STICKY has the system recreate the service after it is killed, and onCreate then
        // reloads the stored id and opens a new connection.
        return START_STICKY;
    }

    @Override
    public void run() {
        String key = "2";
        pushJob = new MLPushJob(GOPUSH_HOST, GOPUSH_PORT, key, HEARTBEAT_SECOND, this);
        // The start id is read from preferences again rather than taken from the messageId field.
        pushJob.start(getPreMsgId());
    }
}
