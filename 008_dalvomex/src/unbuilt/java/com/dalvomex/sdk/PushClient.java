/*
 * Maintains a push connection to a comet node. start2 asks the REST server for a node address,
 * connects a TCP socket, and subscribes with a "sub" command framed as a Redis-protocol array. It
 * then fetches offline messages after a given id, sends a heartbeat, and starts a PushReader
 * thread that turns incoming lines into listener calls. Failures are reported to the PushListener
 * instead of being thrown out of start2. Heartbeats run on a single-thread executor and write
 * under writeLock, and a failed heartbeat reopens the whole connection. cometNode's setPreMax
 * methods decide whether each online message is passed on.
 */
package com.dalvomex.sdk;

import android.content.Context;

import com.dalvomex.MLClient;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLHeartBeatReceiver;
import com.dalvomex.MLLog;
import com.dalvomex.MLRequest;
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
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class PushClient {

    /**
     * Set to 2 by the constructor and sent as the p query parameter when asking for a node
     * address.
     */
    private int platform;
    private int clientId;
    private String appId;
    private String serverUrl;
    private String cometAddress;
    /**
     * Counts retried address requests; once it reaches 4, a failure schedules the retry alarm
     * instead of retrying.
     */
    private int retryCount;
    private Socket socket;
    /**
     * Created by openConnection and used only by heartbeats. The handshake writes to the socket
     * stream directly instead.
     */
    private BufferedWriter writer;
    private CometNode cometNode;
    private PushListener listener;
    /**
     * One worker thread, so queued heartbeats run one at a time in submission order.
     */
    private ExecutorService executor;
    private final Object writeLock;

    PushClient(String serverUrl, String appId, int clientId, PushListener pushListener) {
        this.serverUrl = serverUrl;
        this.appId = appId;
        this.clientId = clientId;
        this.platform = 2;
        this.listener = pushListener;
        this.executor = Executors.newSingleThreadExecutor();
        this.writeLock = new Object();
    }

    public void start2(Context context, long latestMsgId) {

        try {

            // 1. Get a comet node address.
            cometAddress = fetchCometNode(context);
            // null means the address lookup failed, and the error has already been reported to the
            // listener.
            if (cometAddress == null) {
                return;
            }
            cometNode = new CometNode(cometAddress);
            // The node's private message id is seeded with latestMsgId before any online message
            // is read.
            cometNode.setPreMaxPrivateMsgId(latestMsgId);

            // 2. Make handshake and setup heart beat.
            openConnection(context, latestMsgId);

        } catch (MLException e) {

            listener.onError(e);

        } catch (SocketTimeoutException e){

            listener.onError(new MLTimeoutException());

        } catch (Exception e){

            listener.onError(new MLException(e));
        }

    }

    /**
     * Retries by recursion. Starting from retryCount 0, a server that keeps failing gets 1 plus 4
     * requests; each failure is reported, then the retry alarm is requested and null is returned.
     */
    private String fetchCometNode(Context context) {

        try {

            // A. Ask the server for a comet node address.
            String address = String.format("%s/server/get?k=%s&p=%s", serverUrl, appId, platform);
            MLRequest request = new MLRequest.Builder()
                    .url(address)
                    .headers(MLHeaders.getHeaders(false))
                    .method(0)
                    .build();

            PushResponse response = PushResponse.fromJSONObject(
                    MLClient.newClient().execute(request).parseResponse(JSONObject.class)
            );

            // On success, the retry alarm is cancelled and the first string of data.server becomes
            // the address.
            if (response.isSuccess()) {

                MLLog.d("ML[PushClient]", "1. Get a comet node address.");

                // B. Call restApi successfully. cancel retry alarm
                MLHeartBeatReceiver.cancelRequestCommet(context);

                // C. return commet address
                return response.getData().getJSONArray("server").getString(0);
            }

            // D. The server reported an error.
            throw new MLException(response.getCode(), "Unable to get a comet node address.");

        } catch (MLException e) {

            listener.onError(e);

            // E. Call restApi failure. retry, then fall back to the retry alarm
            if ( retryCount < 4 ){
                retryCount ++;
                return fetchCometNode(context);
            } else {
                MLHeartBeatReceiver.requestCommet(context);
            }
        } catch (JSONException e) {
            // A malformed reply is reported once and not retried; the method then returns null.
            listener.onError(new MLException(e));
        }

        return null;
    }

    /**
     * Runs both on first start and on reconnect from the heartbeat task. An exception at any step
     * propagates, which stops the steps after it: a failed handshake means no onOpen, and a failed
     * offline fetch means no heartbeat and no reader thread.
     */
    public void openConnection(Context context, long latestMsgId) throws Exception{

        // 1. Try to close the last socket if necessary.
        if (null != socket && !socket.isClosed()) {
            socket.close();
            socket = null;
        }

        // 2. Build connection with comet node.
        socket = new Socket();
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        // A timeout of 0 makes reads block with no time limit, so the reader thread waits until
        // data arrives or the stream ends.
        socket.setSoTimeout(0);

        socket.connect(new InetSocketAddress(cometNode.getHost(), cometNode.getPort()));

        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

        MLLog.d("ML[PushClient]", "2. Connect to comet node: " + cometAddress);

        // 3. Make handshake with comet node.
        sendHandshake();

        // 4. Initialize heartbeat
        MLLog.d("ML[PushClient]", "3. Finish initialize heartbeat.");
        // onOpen is reached only after the node answered the handshake with "+h".
        listener.onOpen();

        fetchOfflineMessages(latestMsgId);

        // The heartbeat is queued before the reader thread starts, but it runs later on the
        // executor thread.
        sendHeartbeat(context);

        // Restart heart beat alarm
        MLHeartBeatReceiver.restartHeartbeat(context);

        // 5. Start a thread that reads from the socket.
        new PushReader(socket).start();
    }

    // Send heart beat info. On failure, reconnect.
    public void sendHeartbeat(final Context context) {

        // Sends a single 'h' byte asynchronously. If no writer exists yet, nothing is sent.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (writeLock) {
                        if (null == writer) {
                            return;
                        }
                        writer.write('h');
                        writer.flush();
                    }
                    MLLog.d("ML[PushClient]", "5. Finish send heart beat.");
                } catch (IOException e) {

                    listener.onError(new MLException(e));

                    // On a write failure, the connection is rebuilt from the latest stored message
                    // id. This openConnection runs on the executor thread, and its own
                    // sendHeartbeat queues another task that runs after this one ends.
                    long latestMsgId = PushMessageIds.getLatestMessageId();
                    MLLog.d("ML[PushClient]", "Try to reconnect with message id is " + latestMsgId);

                    try {
                        openConnection(context, latestMsgId);
                    } catch (Exception e1) {
                        listener.onError(new MLException(e1));
                    }
                }
            }
        });

    }

    // Get offline message.
    private void fetchOfflineMessages(long latestMsgId) throws MLException, JSONException{

        String address = String.format("%s/msg/get?k=%s&m=%s", serverUrl, appId, latestMsgId);

        MLRequest request = new MLRequest.Builder()
                .url(address)
                .headers(MLHeaders.getHeaders(false))
                .method(0)
                .build();

        PushResponse response = PushResponse.fromJSONObject(
                MLClient.newClient().execute(request).parseResponse(JSONObject.class)
        );
        if (response.isSuccess()) {
            List<PushMessage> offlineMessages = response.parseMessages();
            // A non-empty list is passed along with the id it was fetched after; an empty list is
            // only logged.
            if (offlineMessages.size() > 0) {
                listener.onReceiveOfflineMessages(offlineMessages, latestMsgId);
            } else {
                MLLog.d("ML[PushClient]", "4. Offline Message not found.");
            }
            return;
        }

        // A non-success reply throws, which aborts openConnection before the heartbeat and reader
        // start.
        throw new MLException(response.getCode(), "Unable to get the offline messages.");
    }

    // Subscribe to the comet node.
    private void sendHandshake() throws Exception{

        String clientIdStr = clientId + "";

        //start making handshake
        StringBuilder sb = new StringBuilder();

        // Example: appId "abc" and clientId 42 give
        // "*3\r\n$3\r\nsub\r\n$3\r\nabc\r\n$2\r\n42\r\n". The $ prefix counts characters, which
        // matches the byte count only for single-byte text.
        sb.append("*3\r\n");
        sb.append("$").append(3).append("\r\n");
        sb.append("sub").append("\r\n");

        sb.append('$').append(appId.length()).append("\r\n");
        sb.append(appId).append("\r\n");

        sb.append('$').append(clientIdStr.length()).append("\r\n");
        sb.append(clientIdStr).append("\r\n");

        //end making handshake

        MLLog.d("ML[PushClient]", "Send cmd:\n" + sb.toString());

        boolean isSuccess = writeToSocket(socket, sb.toString());
        if (!isSuccess) {
            throw new MLException(65535, "Unable to make handshake.");
        }

        String response = readResponseLine(socket);

        MLLog.d("ML[PushClient]", "Response of cmd is\n" + response);
        // "+h" is the only accepted reply; a null or any other line becomes an MLException through
        // throwErrorCode.
        if ("+h".equals(response)) {
            listener.onReceiveHeartbeatPackage();
            return;
        }
        throwErrorCode(response);
    }

    /**
     * Always throws. "-p" maps to 65534, "-a" to 65533 and "-c" to 65532, while null or anything
     * else maps to 65535; the message text is the same for every code.
     */
    private void throwErrorCode(String response) throws MLException {
        if (null == response) {
            throw new MLException(65535, "Unable to get heartbeat package.");
        } else if ("-p".equals(response)) {
            throw new MLException(65534, "Unable to get heartbeat package.");
        } else if ("-a".equals(response)) {
            throw new MLException(65533, "Unable to get heartbeat package.");
        } else if ("-c".equals(response)) {
            throw new MLException(65532, "Unable to get heartbeat package.");
        } else {
            throw new MLException(65535, "Unable to get heartbeat package.");
        }
    }

    /**
     * Reports an IOException to the listener and returns false; sendHandshake turns that false
     * into its own exception.
     */
    private boolean writeToSocket(Socket socket, String line){
        try {
            socket.getOutputStream().write(line.getBytes());
            return true;
        } catch (IOException e){
            listener.onError(new MLException(e));
        }

        return false;
    }

    /**
     * Reads one byte at a time up to '\n' and drops a trailing '\r', so "+h\r\n" yields "+h".
     * Unbuffered reading avoids consuming bytes past the line, which later belong to PushReader's
     * reader.
     */
    private String readResponseLine(Socket socket){
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                buffer.write(c);
            }
            // null is returned only when the stream ends before any byte arrives. A partial line
            // cut off by end of stream is still returned.
            if (c == -1 && buffer.size() == 0) {
                return null;
            }
            String line = new String(buffer.toByteArray());
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            return line;
        } catch (IOException e){
            listener.onError(new MLException(e));
        }
        return null;
    }

    /**
     * Reads the socket until the stream ends or an error occurs. A line starting with "$" means
     * the following line holds one message as JSON. A line starting with "-" is an error reply.
     */
    class PushReader extends Thread {

        private Socket socket;

        public PushReader(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()));

                String cursor;
                while ((cursor = reader.readLine()) != null) {

                    MLLog.d("ML[PushClient]", "6. Read line " + cursor);

                    // The length after "$" is not used; the whole next line is parsed as the
                    // message.
                    if (cursor.startsWith("$")) {

                        String line = reader.readLine();
                        PushMessage message = PushMessage.fromJSONObject(new JSONObject(line));

                        boolean isAccept;
                        if (message.isPublic()) {
                            // Public and private messages use separate counters on cometNode, and
                            // only messages that counter accepts reach the listener.
                            isAccept = cometNode.setPreMaxPublicMsgId(message.getMessageId());
                        } else {
                            isAccept = cometNode.setPreMaxPrivateMsgId(message.getMessageId());
                        }

                        if (isAccept) {
                            listener.onReceiveOnlineMessage(message);
                        }

                    } else if (cursor.startsWith("-")) {
                        // An error line throws, which ends the loop; the catch below reports it,
                        // and the thread then finishes.
                        throwErrorCode(cursor);
                    }

                }
            } catch (Exception e) {
                // Any failure, including a message line that is not valid JSON, ends this reader
                // after one onError call.
                listener.onError(new MLException(e));
            }
        }
    }
}
