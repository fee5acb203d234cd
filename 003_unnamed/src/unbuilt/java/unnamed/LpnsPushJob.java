/*
 * Keeps a long-lived push socket open to the API's gopush endpoint and rebroadcasts each received
 * message as a local intent. start reads the resume point and connects on a new thread.
 * handleIntent reconnects or sends a heartbeat, depending on the action. Received ids are stored
 * under preMaxPrivateMsgId, and each connection asks for messages from one past the stored id.
 */
package unnamed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.dalvomex.MLInstallation;
import com.dalvomex.MLLog;
import com.dalvomex.DalvoMex;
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

public class LpnsPushJob extends PushJob implements PushListener, Runnable {

    /**
     * Static, so shared by all instances; the constructor replaces the default 300000 with the
     * manifest's value when that value is positive.
     */
    public static long heartbeatInterval = 5 * 60 * 1000;

    /**
     * Lower bound for saves: one above the last saved id, or 0 when nothing has been saved yet.
     */
    private long lastMessageId;
    private static final Object PRE_MAX_MSG_ID_LOCK = new Object();
    private PushSocketClient socketClient;

    public LpnsPushJob(Context context) {
        super(context);

        // The token is the MD5 of the application id joined with the installation id, so it
        // depends only on those two values.
        String deviceToken = Md5.encode(DalvoMex.getApplicationId() + MLInstallation.getInstallationId());
        long heartbeat = ManifestInfo.getPushHeartBeat(context);
        if (heartbeat > 0) {
            heartbeatInterval = heartbeat;
        }
        String connectUrl = String.format("%s/%s", DalvoMex.apiBaseUrl, "gopush");
        int soTimeout = 1800;
        socketClient = new PushSocketClient(connectUrl, deviceToken, soTimeout, this);
    }

    @Override
    public int handleIntent(Intent intent, int flags, int startId) {
        String action = (null == intent) ? null : intent.getAction();
        if ("restartService".equals(action) || "com.dalvomex.push.intent.RECONNECT".equals(action)) {
            start();
        } else if ("com.dalvomex.push.intent.HEARTBEAT".equals(action)) {
            if (socketClient != null) {
                socketClient.sendHeartbeat(context);
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void start() {
        // Read before connecting; saveLastMessageId ignores ids below this value.
        lastMessageId = getLastMessageId();
        new Thread(this).start();
    }

    @Override
    public void onDestroy() {
        MLLog.d("ML[LPNSPushJob]", "onDestroy()");
        super.onDestroy();

    }

    @Override
    public void onOpen() {
        MLLog.d("ML[LPNSPushJob]", "Socket is opened.");
    }

    @Override
    public void onClose() {
        MLLog.d("ML[LPNSPushJob]", "Push Service is closed.");
    }

    @Override
    public void onReceiveOnlineMessage(PushMessage message) {
        MLLog.d("ML[LPNSPushJob]", "Receive online message." + message + "-"
                + Thread.currentThread().getName());
        saveLastMessageId(message.getMessageId());
        broadcastMessage(message);
    }

    @Override
    public void onReceiveOfflineMessages(List<PushMessage> messages, long maxPrivateMessageId) {
        long lastSaveId = 0;
        for (PushMessage message : messages) {
            // Messages at or below maxPrivateMessageId are skipped. The id saved is that of the
            // last message broadcast in list order, not the largest: with ids 5, 7, 6 and a max of
            // 4, the saved id is 6.
            if (message.getMessageId() <= maxPrivateMessageId) {
                continue;
            }
            MLLog.d("ML[LPNSPushJob]", "Receive offline message." + message + "-"
                    + Thread.currentThread().getName());
            lastSaveId = message.getMessageId();
            broadcastMessage(message);
        }
        if (0 != lastSaveId) {
            saveLastMessageId(lastSaveId);
        }
    }

    @Override
    public void onError(MLException e) {
        MLLog.e("ML[LPNSPushJob]", "Receive error: " + e.getCode() + " : "
                + e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onReceiveHeartbeatPackage() {
        MLLog.d("ML[LPNSPushJob]", "Receive heartbeat package.");
    }

    @Override
    public void onReconnected() {
        MLLog.d("ML[LPNSPushJob]", "Reconnect socket.");
    }

    @Override
    public void run() {
        // The resume id is read again from preferences here rather than taken from lastMessageId;
        // both come from the same stored value.
        socketClient.connect(context, getLastMessageId());
    }

    public static long getLastMessageId() {
        synchronized (PRE_MAX_MSG_ID_LOCK) {
            long lastReceivedId = PreferencesUtils.getLong(DalvoMex.getApplicationContext(),
                                                           DalvoMex.getConfigFileName(),
                                                           "preMaxPrivateMsgId",
                                                           0);
            // Returns one past the stored id, so a stored 41 gives 42. A stored 0, or no value,
            // gives 0 rather than 1.
            return 0 == lastReceivedId ? 0 : (lastReceivedId + 1);
        }
    }

    public void saveLastMessageId(long messageId) {
        synchronized (PRE_MAX_MSG_ID_LOCK) {
            // Ids below lastMessageId are not written.
            if (messageId < lastMessageId) {
                return;
            }

            // With lastMessageId 42, an id of 42 is stored and raises the bound to 43. Doing this
            // under the lock keeps the check and the write together across socket callbacks and
            // the static reader.
            PreferencesUtils.putLong(DalvoMex.getApplicationContext(),
                                     DalvoMex.getConfigFileName(),
                                     "preMaxPrivateMsgId", messageId);
            lastMessageId = messageId + 1;
        }
    }

    private void broadcastMessage(PushMessage message) {
        Intent intent = new Intent("com.dalvomex.push.intent.RECEIVE");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(message.getMessage());
        } catch (JSONException e) {
            // A payload that is not valid JSON is still broadcast, but with empty extras.
            jsonObject = new JSONObject();
            MLLog.e("ML[LPNSPushJob]", "Unable to parse message as JSON.\n" + message.getMessage());
        }
        intent.putExtras(MLUtils.toBundle(jsonObject));
        context.sendBroadcast(intent);
    }
}
