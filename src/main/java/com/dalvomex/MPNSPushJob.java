/*
 * Runs the push connection as a service job. onCreate notes the stored message id and starts a
 * thread whose run() opens the PushClient from the next expected id. onStartCommand maps the
 * incoming intent action to a restart, a reconnect or a heartbeat. PushClient reports back through
 * the PushListener methods: for both online and offline messages the id is stored and the JSON
 * payload is rebroadcast as intent extras. getPreMsgId and savePreMsgId share one static lock, so
 * all instances read and write the stored id one at a time.
 */
package com.dalvomex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.push.PushListener;
import com.dalvomex.internal.push.PushMessage;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers push over a persistent PushClient connection to "<restApiUrl>/gopush". The last
 * delivered message id is kept in preferences so the connection can resume from it.
 */
class MPNSPushJob extends PushAdapter implements PushListener, Runnable {
    public static final String TAG = "ML[LPNSPushJob]";

    public static final int ALIVE_SECOND = 30 * 60;
    /**
     * Default is 300000 ms (5 min). A positive manifest value replaces it. MLHeartBeatReceiver
     * reads this field when it schedules the alarm.
     */
    static long HEARTBEAT_MILLI = 5 * 60 * 1000l;

    static final String PREFS_PRE_PRIVATE_MSG_ID = "preMaxPrivateMsgId";

    private static final Object lock = new Object();

    private PushClient tcpPushClient;

    /**
     * Set only in onCreate and 0 until then, so before onCreate every positive id is saved.
     */
    private long startMsgId = 0;

    MPNSPushJob(Context context) {
        super(context);
        // Client id is the MD5 of the application id concatenated with the installation id.
        String userId = Md5.encode(DalvoMex.getApplicationId() + MLInstallation.getCurrentInstallationId());
        long heartbeat = ManifestInfo.getPushHeartBeat(context);
        // A manifest value of 0 or less keeps the current value. Because the field is static, a
        // value set by one instance stays for every later one.
        if (heartbeat > 0) {
            HEARTBEAT_MILLI = heartbeat;
        }
		// restApiUrl must be set before this job is built, because the path is fixed here; a
		// restApiUrl of X gives "X/gopush".
		String gopushPath = String.format("%s/%s",
				DalvoMex.restApiUrl, "gopush");
        tcpPushClient = new PushClient(gopushPath, userId, ALIVE_SECOND, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MLLog.d(TAG, "onStartCommand() action=" + (intent == null ? null :intent.getAction()));
        String action = (intent == null) ? null : intent.getAction();
        // "restartService" reruns onCreate, and the reconnect action reconnects. "startService"
        // does nothing. Any other action, including a null intent, sends a heartbeat.
        if ("restartService".equals(action)) {
            onCreate();
        } else if (MLHeartBeatReceiver.PUSH_INTENT_RECONNECT.equals(action)) {
            if (null != tcpPushClient) {
                tcpPushClient.reconnect(context);
            }
        } else if (!"startService".equals(action)) {
            if (null != tcpPushClient) {
                tcpPushClient.sendHeartBeatPacket(context);
            }
        }
        // START_STICKY asks Android to recreate the service after its process is killed. Android
        // then calls onStartCommand with a null intent, which by the rule above sends a heartbeat.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        // Snapshot of the next expected id. savePreMsgId ignores ids at or below it.
        startMsgId = getPreMsgId();
        // The connection runs on its own thread, so onCreate returns without waiting for it. Every
        // call, including one from the restartService action, starts one more thread on the same
        // client.
        new Thread(this).start();
    }

    @Override
    public void onDestroy() {
        MLLog.d(TAG, "onDestroy()");
        super.onDestroy();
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
    public void onReceiveOnlineMessage(PushMessage trackedMessage) {
		MLLog.d(TAG, "Receive online message." + trackedMessage + "-"
				+ Thread.currentThread().getName());
		// The id is saved before the broadcast, so if the process dies in between, the message is
		// skipped on resume rather than delivered twice.
		this.savePreMsgId(trackedMessage.getMessageId());
        sendMessage(trackedMessage);
    }

    @Override
    public void onReceiveOfflineMessages(List<PushMessage> messages, long preMessageId) {
        for (PushMessage trackedMessage : messages) {
            // Ids at or below preMessageId were already delivered.
            if (trackedMessage.getMessageId() <= preMessageId)
                continue;
			MLLog.d(TAG, "Receive offline message." + trackedMessage + "-"
					+ Thread.currentThread().getName());
			this.savePreMsgId(trackedMessage.getMessageId());
            sendMessage(trackedMessage);
        }
    }

    @Override
    public void onError(MLException ex) {
        MLLog.e(TAG, "Receive error: " + ex.getCode() + " : " + ex.getMessage());
        ex.printStackTrace();
    }

    @Override
    public void onReceiveHeartbeatPackage() {
        MLLog.d(TAG, "Receive heartbeat package.");
    }

    @Override
    public void onReconnected() {
        MLLog.d(TAG, "Reconnect socket.");
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        // Reads the stored id again instead of using startMsgId. The two differ only if a message
        // was saved between onCreate and this thread starting.
        tcpPushClient.start(context, getPreMsgId());
    }

    /**
     * Returns the stored id plus one, which is the next id to request; 41 stored gives 42. Returns
     * 0 when nothing is stored.
     */
    public static long getPreMsgId() {
        synchronized (lock) {
            long msgId = PreferencesUtils.getLong(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                    PREFS_PRE_PRIVATE_MSG_ID, 0);

            if (0 == msgId) {
                return 0;
            }

            // Pre-incrementing turns the last delivered id into the first id not yet seen.
            return ++msgId;
        }
    }

    public void savePreMsgId(long msgId) {
        synchronized (lock) {
            // With 41 stored at onCreate, startMsgId is 42, so only ids above 42 are written.
            if (msgId <= startMsgId) {
                return;
            }

            // The check and the write run under the same lock as getPreMsgId, so reads and writes
            // of the stored id never interleave.
            PreferencesUtils.putLong(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                    PREFS_PRE_PRIVATE_MSG_ID, msgId);
        }
    }

    private void sendMessage(PushMessage trackedMessage) {
        // Receivers must be registered for this exact action string to get push payloads.
        Intent intent = new Intent("com.dalvomex.push.intent.RECEIVE");
        // Limits the broadcast to this app's own receivers.
        intent.setPackage(this.context.getPackageName());
        JSONObject message;
        try {
            message = new JSONObject(trackedMessage.getMessage());
        } catch (JSONException e) {
            // A payload that is not JSON is still broadcast, but with no extras.
            message = new JSONObject();
            MLLog.e(TAG, "Unable to parse message as JSON.\n" + trackedMessage.getMessage());
        }
        // Whatever the JSON object holds, or nothing for an unparsable payload, becomes the
        // broadcast's extras.
        Bundle bundle = MLUtils.toBundle(message);
        intent.putExtras(bundle);
        this.context.sendBroadcast(intent);
    }
}
