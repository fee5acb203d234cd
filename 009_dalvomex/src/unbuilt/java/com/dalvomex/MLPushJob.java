/*
 * Runs one push connection on the calling thread. An HTTP lookup returns a comet node address, a
 * TCP socket opens to it, and a subscribe command with the key and heartbeat interval is sent and
 * its reply checked. Offline messages are then fetched over HTTP. After that, a background thread
 * writes heartbeat bytes while the caller's thread reads pushed messages until the stream ends or
 * fails. Every outcome, failures included, goes to the PushListener instead of being thrown. The
 * socket, reader and writer are created by start and then shared with the heartbeat thread,
 * sendHeartBeat and destory.
 */
package com.dalvomex;

import android.util.Log;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLTimeoutException;
import com.dalvomex.internal.push.CometNode;
import com.dalvomex.internal.push.PushListener;
import com.dalvomex.internal.push.PushMessage;
import com.dalvomex.internal.push.PushResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A job of pushing. Contains The following steps:
 *  1. Request Server to get the node.
 *  2. Connect to the node.
 *  3. Send a heartbeat to initialize the heartbeat job.
 *  4. Request Server to get offline messages.
 *  5. Waiting online messages.
 */
public class MLPushJob {

    private static final String TAG = "ML[GoPush]";
    /**
     * Sent as the p query parameter of the node lookup; the constructor always selects it.
     */
    public static final int PROTO_TCP = 2;

    private final PushListener pushListener;
    private String host;
    private int proto;
    private int port;
    private String key;
    /**
     * Seconds between heartbeats; it is also sent in the subscribe command and sets the read
     * timeout.
     */
    private int heartbeatSecond;
    /**
     * Holds the node address from the lookup and the public and private message ids that crawl
     * consults before delivering a message.
     */
    private CometNode cometNode;
    /**
     * A single thread, so the writes queued by sendHeartBeat run one at a time in call order.
     */
    private ExecutorService executorService;

    private Socket socket;
    private BufferedReader bufferedReader;
    private PrintWriter printWriter;
    private Thread heartbeatTask;
    private boolean isDestroy;

    public MLPushJob(String host, int port, String key, int heartbeatSecond, PushListener pushListener) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.heartbeatSecond = heartbeatSecond;
        proto = PROTO_TCP;
        this.pushListener = pushListener;
        this.executorService = Executors.newSingleThreadExecutor();
    }

    public void start(long preMaxPrivateMsgId) {
        try {
            // Send a HTTP request to get a valid comet node.
            String requestNodeUrl = String.format("http://%s:%s/1/server/get?k=%s&p=%s", host, port, key, proto);
            MLRequest request = new MLRequest.Builder().url(requestNodeUrl).method(0).create();
            MLResponse response = MLClient.newClient().execute(request);
            JSONObject jsonObject = response.parseResponse(JSONObject.class);
            PushResponse pushResponse = PushResponse.fromJSONObject(jsonObject);
            // A reply that parses but reports failure ends the whole job with the server's code,
            // which reaches onError through the outer catch.
            if (!pushResponse.isSuccess()) {
                throw new MLException(pushResponse.getCode(), "Unable to get a comet node address.");
            }
            Log.d(TAG, "Get a comet node address.");
            String server = pushResponse.getData().getString("server");
            cometNode = new CometNode(server);
            // The stored private id is handed to the node before any message arrives, so crawl's
            // first comparison starts from it.
            cometNode.setPreMaxPrivateMsgId(preMaxPrivateMsgId);

            // Setup the socket.
            socket = new Socket();
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            // Default socket timeout.
            socket.setSoTimeout((heartbeatSecond + 15) * 1000);
            // connect is given no timeout argument, so it waits as long as the platform allows.
            socket.connect(new InetSocketAddress(cometNode.getHost(), cometNode.getPort()));
            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            printWriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
            Log.d(TAG, "Connect to comet node: " + server);

            // Start the heartbeat cmd
            initHeartbeat();
            Log.d(TAG, "Initialize heartbeat.");
            // onOpen fires only after the subscribe reply was +h; any other reply threw in
            // initHeartbeat and skips it.
            pushListener.onOpen();

            // Request offline messages.
            requestOfflineMessages(preMaxPrivateMsgId);

            // Writes a single 'h', sleeps heartbeatSecond seconds and repeats until interrupted.
            // An interrupt from destory usually lands in the sleep, which reports an MLException
            // through onError before the loop exits.
            heartbeatTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Begin send heartbeat.");
                    while (!Thread.currentThread().isInterrupted()) {
                        printWriter.print('h');
                        printWriter.flush();
                        try {
                            TimeUnit.SECONDS.sleep(heartbeatSecond);
                        } catch (InterruptedException e) {
                            pushListener.onError(new MLException(e));
                            break;
                        }
                    }
                }
            });
            heartbeatTask.start();

            // crawl blocks this thread for the life of the connection, and its failures are
            // reported here.
            try {
                crawl();
            } catch (MLException e) {
                pushListener.onError(e);
            } catch (Exception e) {
                pushListener.onError(new MLException(e));
            }
        } catch (MLException e) {
            pushListener.onError(e);
        } catch (SocketTimeoutException e) {
            pushListener.onError(new MLTimeoutException());
        } catch (Exception e) {
            pushListener.onError(new MLException(e));
        }
    }

    /**
     * Queues one extra heartbeat byte using the writer that start creates. If it is called before
     * start has connected, printWriter is still null and the queued task fails.
     */
    public void sendHeartBeat() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                printWriter.print('h');
                printWriter.flush();
            }
        });
    }

    /**
     * Reads the stream line by line. A line starting with $ announces a message whose JSON is on
     * the next line. A line starting with - is an error reply and always ends the loop by
     * throwing. Other lines, such as heartbeat replies, are skipped. It returns normally only when
     * readLine reports the end of the stream.
     */
    private void crawl() throws JSONException, MLException, IOException {
        Log.d(TAG, "crawl()");
        String line; boolean isNew;
        while ((line = bufferedReader.readLine()) != null) {
            if (line.startsWith("$")) {
                line = bufferedReader.readLine();
                PushMessage message = PushMessage.fromJSONObject(new JSONObject(line));
                // Public and private ids are tracked separately, and a message reaches the
                // listener only when the matching setter returns true.
                if (message.isPublic()) {
                    isNew = cometNode.setPreMaxPublicMsgId(message.getMessageId());
                } else {
                    isNew = cometNode.setPreMaxPrivateMsgId(message.getMessageId());
                }
                if (isNew) {
                    pushListener.onReceiveOnlineMessage(message);
                }
            } else if (line.startsWith("-")) {
                parseHeartbeatException(line);
            }
        }
    }

    private void requestOfflineMessages(long preMaxPrivateMsgId) throws MLException, JSONException {
        // Set the preMaxPrivateMsgId.
        String offlineUrl = String.format("http://%s:%s/1/msg/get?k=%s&m=%s", host, port, key, preMaxPrivateMsgId);
        MLRequest request = new MLRequest.Builder()
                .url(offlineUrl)
                .method(0)
                .create();
        MLResponse response = MLClient.newClient().execute(request);
        JSONObject jsonObject = response.parseResponse(JSONObject.class);
        PushResponse pushResponse = PushResponse.fromJSONObject(jsonObject);
        if (!pushResponse.isSuccess()) {
            throw new MLException(pushResponse.getCode(), "Unable to get the offline messages.");
        }
        // An empty list is only logged, so onReceiveOfflineMessages is never called with an empty
        // list.
        List<PushMessage> messageList = pushResponse.parseMessages();
        if (messageList.size() > 0) {
            pushListener.onReceiveOfflineMessages(messageList);
        } else {
            Log.d(TAG, "Offline Message not found.");
        }
    }

    /**
     * Sends the subscribe command as a counted array: *3 for three items, each written as $length
     * and then the value, all with CRLF line ends. With key 2 and 15 seconds it sends *3, $3, sub,
     * $1, 2, $2, 15. It then blocks for one reply line, which must be +h.
     */
    private void initHeartbeat() throws Exception {
        String heartbeatStr = "" + heartbeatSecond;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("*3\r\n");
        stringBuilder.append("$3\r\n").append("sub\r\n");
        stringBuilder.append('$').append(key.length()).append("\r\n").append(key).append("\r\n");
        stringBuilder.append('$').append(heartbeatStr.length()).append("\r\n").append(heartbeatStr).append("\r\n");
        Log.d(TAG, "Send cmd:\n" + stringBuilder.toString());
        printWriter.print(stringBuilder.toString());
        printWriter.flush();
        String line = bufferedReader.readLine();
        Log.d(TAG, "Response of cmd is\n" + line);
        if ("+h".equals(line)) {
            pushListener.onReceiveHeartbeatPackage();
        } else {
            parseHeartbeatException(line);
        }
    }

    /**
     * Always throws, so callers never continue past it. A null or unknown line gives 65535, -p
     * gives 65534, -a gives 65533 and -c gives 65532, all with the same message.
     */
    private void parseHeartbeatException(String line) throws MLException {
        int errCode = 65535;
        if (line == null) {
            throw new MLException(errCode, "Unable to get heartbeat package.");
        }
        if ("-p".equals(line)) {
            errCode = 65534;
            throw new MLException(errCode, "Unable to get heartbeat package.");
        } else if ("-a".equals(line)) {
            errCode = 65533;
            throw new MLException(errCode, "Unable to get heartbeat package.");
        } else if ("-c".equals(line)) {
            errCode = 65532;
            throw new MLException(errCode, "Unable to get heartbeat package.");
        } else {
            throw new MLException(errCode, "Unable to get heartbeat package.");
        }
    }

    /**
     * Runs at most once, and onClose is reported first. Closing the socket makes the readLine
     * blocked in crawl throw, so start returns through its error path.
     */
    public void destory() {
        if (isDestroy) {
            return;
        }
        isDestroy = true;
        pushListener.onClose();
        if (heartbeatTask != null && !heartbeatTask.isInterrupted()) {
            heartbeatTask.interrupt();
        }
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

}
