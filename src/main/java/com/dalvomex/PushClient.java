/*
 * Keeps a push connection open. start looks up a comet node over HTTP. connectSocket then opens a
 * TCP socket to that node and sends a length-prefixed subscribe command; once the server accepts
 * it, it fetches offline private messages over HTTP, sends a heartbeat and starts a ReadThread.
 * The ReadThread turns incoming lines into PushMessages and passes on only those whose id the
 * CometNode reports as new. A failed heartbeat write or a connect timeout doubles a backoff
 * interval and hands it to MLHeartBeatReceiver. The socket, writer and backoff are guarded by
 * lock. All failures are reported to PushListener.onError instead of being thrown.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLTimeoutException;
import com.dalvomex.internal.push.CometNode;
import com.dalvomex.internal.push.PushListener;
import com.dalvomex.internal.push.PushMessage;
import com.dalvomex.internal.push.PushResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comet client, support socket proto.
 */
class PushClient {

    private static final String TAG = "ML[PushClient]";

    /**
     * Base of the node lookup and offline-message URLs; paths are appended after a '/', so it is
     * expected without a trailing slash.
     */
    private String baseUrl;

    private String key;

    /**
     * Sent as the p query parameter of the node lookup; the constructor always sets it to
     * PROTO_TCP (2).
     */
    private int proto;

    /**
     * Set by start and holds the host and port that connectSocket dials, so start must run before
     * any connect or reconnect. Its setters also track the highest public and private message ids,
     * which the ReadThread uses to skip messages that are not new.
     */
    private CometNode cometNode;

    /**
     * Sent as the last argument of the handshake command.
     */
    private int heartbeatSecond;

    /**
     * First entry of the lookup's server array, kept for logging.
     */
    private String server;

    private ExecutorService heartbeatService;

    /**
     * Shared by the calling thread, the heartbeat executor and the ReadThread to guard socket,
     * bufferedWriter and reconnectInterval.
     */
    private final Object lock;

    /**
     * True from a successful connect until a heartbeat, read or handshake fails; reconnect does
     * nothing while it is true.
     */
    private AtomicBoolean isConnected = new AtomicBoolean(false);

    private Socket socket;

    private BufferedWriter bufferedWriter;

    /**
     * Backoff in milliseconds. It is doubled before each scheduled reconnect and reset after a
     * successful handshake, so the first scheduled delay is 4000 ms, not 2000.
     */
    private long reconnectInterval = MIN_RECONNECT_INTERVAL;

    private static final int MIN_RECONNECT_INTERVAL = 2 * 1000;

    /**
     * One-hour cap. Doubling from 2000 ms gives 2,048,000 after ten steps and 4,096,000 after
     * eleven, so the eleventh consecutive failure and later ones wait exactly 3,600,000 ms.
     */
    private static final int MAX_RECONNECT_INTERVAL = 60 * 60 * 1000;

    public static final int PROTO_TCP = 2;

    private PushListener pushListener;

    /**
     * Create an instance of PushClient.
     * @param url The base api url.
     * @param key The app key.
     * @param heartbeatSecond The interval of heart beat.
     * @param pushListener The listener to receive push messages.
     */
    PushClient(String url, String key, int heartbeatSecond, PushListener pushListener) {
        this.baseUrl = url;
        this.key = key;
        this.heartbeatSecond = heartbeatSecond;
        this.proto = PushClient.PROTO_TCP;
        this.pushListener = pushListener;
        // One worker thread runs heartbeat writes in submission order, away from the caller's
        // thread.
        this.heartbeatService = Executors.newSingleThreadExecutor();
        this.lock = new Object();
    }

    /**
     * To connect a socket server.
     * @param context The context of the caller.
     * @param preMaxPrivateMsgId The max message id of private push.
     */
    public void start(Context context, long preMaxPrivateMsgId) {
        // Every failure, including an unsuccessful lookup code, is reported to the listener, so
        // start returns normally either way.
        try{
            String requestNodeUrl =
                    String.format("%s/server/get?k=%s&p=%s", baseUrl, key, proto);
            MLRequest request = new MLRequest.Builder()
                    .url(requestNodeUrl).headers(MLHeaders.defaultHeaders(false)).method(MLRequest.GET)
                    .create();
            MLClient client = MLClient.newClient();
            MLResponse response = client.execute(request);
            JSONObject jsonObject = response.parseResponse(JSONObject.class);
            PushResponse pushResponse = PushResponse.fromJSONObject(jsonObject);
            if (!pushResponse.isSuccess()) {
                throw new MLException(pushResponse.getCode(), "Unable to get a comet node address.");
            }
            MLLog.d(TAG, "1. Get a comet node address.");
            JSONArray serverArray = pushResponse.getData().getJSONArray("server");
            // Only the first address is used; an empty array makes getString throw a
            // JSONException, which is reported wrapped in an MLException.
            server = serverArray.getString(0);
            cometNode = new CometNode(server);
            cometNode.setPreMaxPrivateMsgId(preMaxPrivateMsgId);
            connectSocket(context, preMaxPrivateMsgId);
        } catch (MLException e) {
            pushListener.onError(e);
        } catch (Exception e) {
            pushListener.onError(new MLException(e));
        }
    }

    private void internalReconnect(Context context) {
        synchronized (lock) {
            // Example: starting from 2000 ms, successive failures wait 4000, 8000, 16000 ms and so
            // on until the cap.
            reconnectInterval *= 2;
            if (reconnectInterval > MAX_RECONNECT_INTERVAL) {
                reconnectInterval = MAX_RECONNECT_INTERVAL;
            }
        }
        MLHeartBeatReceiver.reconnect(context, reconnectInterval);
    }

    /**
     * Reconnect to the socket server.
     * @param context The context of caller.
     */
    public void reconnect(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both arguments are true, so this only tests the flag: if already connected, the
                // thread exits without touching the socket.
                if (isConnected.compareAndSet(true, true)) {
                    return ;
                }
                // The id comes from MPNSPushJob and is used for the offline-message request after
                // the new connection.
                long msgId = MPNSPushJob.getPreMsgId();
                MLLog.d(TAG, "Reconnect message id is " + msgId);
                connectSocket(context, msgId);
                // Runs even if connectSocket failed, because connectSocket reports its errors
                // instead of throwing.
                pushListener.onReconnected();
            }
        }).start();
    }

    /**
     * Connecting to a socket server.
     * @param context The context of caller.
     * @param preMaxPrivateMsgId The previous max private message id.
     */
    public void connectSocket(Context context, long preMaxPrivateMsgId) {
        try{
            synchronized (lock) {
                // Closing the previous socket makes its ReadThread's blocked read fail. That
                // thread then sees that its socket is no longer current and leaves isConnected and
                // the new socket alone.
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                    socket = null;
                }
                socket = new Socket();
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                // Zero disables the read timeout, so reads on this socket block until data or end
                // of stream arrives.
                socket.setSoTimeout(0);
                socket.connect(new InetSocketAddress(cometNode.getHost(), cometNode.getPort()));
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            }

            // Set before the handshake; a handshake rejection clears it again in the MLException
            // branch.
            isConnected.set(true);
            MLLog.d(TAG, "2. Connect to comet node: " + server);
            // The handshake reads its reply straight from the socket before the ReadThread exists,
            // so no other reader can take that reply.
            handShake();
            synchronized (lock) {
                // Only a completed handshake resets the backoff.
                reconnectInterval = MIN_RECONNECT_INTERVAL;
            }
            MLLog.d(TAG, "3. Finish initialize heartbeat.");
            pushListener.onOpen();
            // Runs after onOpen and before the first heartbeat and the ReadThread.
            requestOfflineMessages(preMaxPrivateMsgId);
            sendHeartBeatPacket(context);
            MLHeartBeatReceiver.restartHeartbeat(context);
            // Started last; from here on it does all reads on this socket.
            new ReadThread(socket).start();
        } catch (MLException e) {
            pushListener.onError(e);
            isConnected.set(false);
        } catch (SocketTimeoutException e) {
            pushListener.onError(new MLTimeoutException());
            isConnected.set(false);
            internalReconnect(context);
        } catch (Exception e) {
            pushListener.onError(new MLException(e));
        }
    }

    /**
     * To send a heart beat package.
     * @param context The context of caller.
     */
    public void sendHeartBeatPacket(final Context context) {

        heartbeatService.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    synchronized (lock) {
                        // Null until the first connect, so a heartbeat requested earlier does
                        // nothing.
                        if (bufferedWriter == null) {
                            return;
                        }
                        // The heartbeat is the single character 'h'. It is written under lock so
                        // it cannot overlap with connectSocket replacing the socket and writer.
                        bufferedWriter.write('h');
                        bufferedWriter.flush();
                    }
                    MLLog.d(TAG, "5. Finish send heart beat.");
                } catch (IOException e) {
                    pushListener.onError(new MLException(e));
                    isConnected.set(false);
                    internalReconnect(context);
                }
            }
        });
    }

    /**
     * Throws instead of reporting, so connectSocket's catch handles failures. An empty message
     * list is only logged.
     */
    private void requestOfflineMessages(long preMaxPrivateMsgId)
            throws MLException, JSONException {
        String offlineUrl =
                String.format("%s/msg/get?k=%s&m=%s", baseUrl, key, preMaxPrivateMsgId);

        MLRequest request = new MLRequest.Builder()
                .url(offlineUrl).headers(MLHeaders.defaultHeaders(false)).method(MLRequest.GET)
                .create();
        MLClient client = MLClient.newClient();
        MLResponse response = client.execute(request);

        JSONObject jsonObject = response.parseResponse(JSONObject.class);
        PushResponse pushResponse = PushResponse.fromJSONObject(jsonObject);
        if (!pushResponse.isSuccess()) {
            throw new MLException(pushResponse.getCode(), "Unable to get the offline messages.");
        }
        List<PushMessage> pushMessageList = pushResponse.parseMessages();
        if (pushMessageList.size() > 0) {
            pushListener.onReceiveOfflineMessages(pushMessageList, preMaxPrivateMsgId);
        } else {
            MLLog.d(TAG, "4. Offline Message not found.");
        }
    }

    /**
     * Holds the socket it was started for, so that after a reconnect a stale thread can tell its
     * socket was replaced.
     */
    private class ReadThread extends Thread {

        private Socket socket;

        public ReadThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try{
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                while((line = reader.readLine()) != null) {
                    MLLog.d(TAG, "6. Read line " + line);
                    // read the next line to parse the message body
                    if (line.startsWith("$")) {
                        line = reader.readLine();
                        PushMessage pushMessage = PushMessage.fromJSONObject(new JSONObject(line));
                        boolean isNew;
                        // Public and private ids are tracked separately; the setter returns false
                        // when the id is not new, and such messages are not delivered.
                        if (pushMessage.isPublic()) {
                            isNew = cometNode.setPreMaxPublicMsgId(pushMessage.getMessageId());
                        } else {
                            isNew = cometNode.setPreMaxPrivateMsgId(pushMessage.getMessageId());
                        }
                        if (isNew) {
                            pushListener.onReceiveOnlineMessage(pushMessage);
                        }
                        continue;
                    }
                    if (line.startsWith("-")) {
                        // An error line always throws, which ends the loop through the catch
                        // below. Any other line is only logged.
                        parseHeartbeatException(line);
                    }
                }

            } catch (Exception e) {
                pushListener.onError(new MLException(e));
            }
            synchronized (lock) {
                // Only the thread of the current socket closes it and clears isConnected. A thread
                // whose socket connectSocket replaced returns without affecting the new
                // connection.
                if (PushClient.this.socket != socket) {
                    return;
                }
                try {
                    // The next heartbeat then fails at once and schedules the reconnect.
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            isConnected.set(false);
        }
    }

    private void handShake() throws Exception {

        // Example: key "abc" and 30 seconds produce *3, $3, sub, $3, abc, $2, 30, each ended by
        // CRLF. That is a count of three items, each preceded by '$' and its character length.
        String heartbeatStr = heartbeatSecond + "";
        StringBuilder builder = new StringBuilder();
        builder.append("*3\r\n");
        builder.append("$3\r\n").append("sub\r\n");
        builder.append('$').append(key.length())
                .append("\r\n").append(key).append("\r\n");
        builder.append('$').append(heartbeatStr.length())
                .append("\r\n").append(heartbeatStr).append("\r\n");
        MLLog.d(TAG, "Send cmd:\n" + builder.toString());

        // Written to the raw output stream rather than bufferedWriter, so no flush is needed.
        boolean writeSuccess = writeToSocket(socket, builder.toString());
        if (!writeSuccess) {
            throw new MLException(PushResponse.INTERNAL_ERROR, "Unable to make handshake.");
        }
        String headPackage = readFromSocket(socket);
        MLLog.d(TAG, "Response of cmd is\n" + headPackage);
        // "+h" is the only accepted reply. Anything else, including null from a closed stream,
        // goes to parseHeartbeatException, which always throws.
        if ("+h".equals(headPackage)) {
            pushListener.onReceiveHeartbeatPackage();
            return;
        }

        parseHeartbeatException(headPackage);
    }

    /**
     * Maps error replies to MLException codes: "-p" is illegal arguments, "-a" is illegal token,
     * "-c" is channel not found, and null or any other value is internal error. Every path throws.
     */
    private void parseHeartbeatException(String headPackage) throws MLException {
        if (headPackage == null) {
            throw new MLException(PushResponse.INTERNAL_ERROR, "Unable to get heartbeat package.");
        }
        if ("-p".equals(headPackage)) {
            throw new MLException(PushResponse.ILLEGAL_ARGUMENTS, "Unable to get heartbeat package.");
        }
        if ("-a".equals(headPackage)) {
            throw new MLException(PushResponse.ILLEGAL_TOKEN, "Unable to get heartbeat package.");
        }
        if ("-c".equals(headPackage)) {
            throw new MLException(PushResponse.CHANNEL_NOT_FOUND, "Unable to get heartbeat package.");
        }

        throw new MLException(PushResponse.INTERNAL_ERROR, "Unable to get heartbeat package.");
    }

    /**
     * Encodes with the platform default charset. On failure it reports to the listener and returns
     * false.
     */
    private boolean writeToSocket(Socket socket, String string) {
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(string.getBytes());
            return true;
        } catch (IOException e) {
            pushListener.onError(new MLException(e));
            return false;
        }
    }

    private String readFromSocket(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int c;
            // Reads one byte at a time so nothing past the newline is consumed; any later bytes
            // stay on the stream for the ReadThread's reader.
            while ((c = in.read()) != -1 && c != '\n') {
                buffer.write(c);
            }
            // Null only when the stream ended before any byte arrived; a last line without a
            // newline is still returned.
            if (c == -1 && buffer.size() == 0) {
                return null;
            }
            String line = new String(buffer.toByteArray());
            // Strips the CR of a CRLF ending, e.g. "+h\r" becomes "+h".
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            return line;
        } catch (IOException e) {
            pushListener.onError(new MLException(e));
            return null;
        }
    }

}
