/*
 * Keeps one push connection open. start asks an HTTP endpoint on host:port for a comet node
 * address, opens a TCP socket to that node, and subscribes with the key and heartbeat interval. It
 * then fetches offline messages over HTTP and blocks, reading pushed messages until the stream
 * ends or fails. Results and errors reach the caller through the PushListener; errors go to
 * onError rather than being thrown. Heartbeat writes run on a single-thread executor, reading
 * stays on the thread that called start, and destory shuts both down.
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

import org.json.JSONException;
import org.json.JSONObject;

public class MLPushJob {
    private static final String TAG = "ML[GoPush]";

    /**
     * The only transport this class uses: the constructor fixes proto to it, and start sends it as
     * the p parameter when asking for a node.
     */
    public static final int PROTO_TCP = 2;
    
    
    private String host;
    private int port;
    private String key;
    private int proto;
    private int heartbeatSecond;
    private final PushListener pushListener;
    private Socket socket;
    private BufferedReader bufferedReader;
    private PrintWriter printWriter;
    /**
     * A single thread, so queued heartbeats are written one at a time, separately from the reader
     * thread in crawl.
     */
    private ExecutorService heartbeatService;
    /**
     * Set by start from the server string; crawl uses it to track the highest public and private
     * message ids seen.
     */
    private CometNode cometNode;
    /**
     * Makes repeated destory calls return early, so onClose and the shutdown run once per
     * instance.
     */
    private boolean isDestroy;

    public MLPushJob(String host, int port, String key, int heartbeatSecond, PushListener pushListener) {
        this.host=host;
        this.port=port;
        this.key=key;
        this.heartbeatSecond=heartbeatSecond;
        this.proto=PROTO_TCP;
        this.pushListener=pushListener;
        this.heartbeatService=Executors.newSingleThreadExecutor();
    }

    /**
     * Blocks the calling thread for the life of the connection. preMaxPrivateMsgId is the highest
     * private id already held; it seeds the node and sets where the offline message request
     * starts.
     */
    public void start(long preMaxPrivateMsgId) {
        try {
            String requestNodeUrl = String.format("http://%s:%s/1/server/get?k=%s&p=%s", host, port, key, proto);
            MLRequest request = new MLRequest.Builder().url(requestNodeUrl).method(MLRequest.GET).create();
            MLResponse response = MLClient.newClient().execute(request);

            JSONObject jsonObject = response.parseResponse(JSONObject.class);
            PushResponse pushResponse = PushResponse.fromJSONObject(jsonObject);
            if (!pushResponse.isSuccess()) {
                throw new MLException(pushResponse.getCode(), "Unable to get a comet node address.");
            }
            Log.d(TAG, "Get a comet node address.");

            String server = pushResponse.getData().getString("server");
            this.cometNode = new CometNode(server);
            this.cometNode.setPreMaxPrivateMsgId(preMaxPrivateMsgId);

            this.socket = new Socket();
            this.socket.setKeepAlive(true);
            this.socket.setTcpNoDelay(true);
            // For example, heartbeatSecond 30 gives 45000 ms, so a read waits up to 45 seconds
            // before throwing SocketTimeoutException.
            this.socket.setSoTimeout( (heartbeatSecond+15) * 1000); // heartbeatSecond + 15.
            this.socket.connect(new InetSocketAddress(this.cometNode.getHost(), this.cometNode.getPort()));
            this.bufferedReader=new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            this.printWriter=new PrintWriter(new OutputStreamWriter(this.socket.getOutputStream()));
            Log.d(TAG, "Connect to comet node: "+server);

            // Subscribing must come after the streams exist and before crawl, because it writes
            // the sub command and reads its single reply line itself.
            initHeartbeat();
            Log.d(TAG, "Initialize heartbeat.");
            // 连接已经建立。
            pushListener.onOpen();
            // 加载离线的消息
            requestOfflineMessages(preMaxPrivateMsgId);
            // Queues one heartbeat on the executor; this method sends no further ones by itself.
            sendHeartBeat();
            try {
                // A SocketTimeoutException from crawl lands in the catch below and is wrapped as a
                // plain MLException; only timeouts raised before this point reach the
                // MLTimeoutException branch further down.
                crawl();
            } catch (MLException e) {
                pushListener.onError(e);
            } catch (Exception e) {
                pushListener.onError(new MLException(e));
            }
        } catch (MLException e) {
            pushListener.onError(e);
        } catch ( SocketTimeoutException e ) {
            pushListener.onError(new MLTimeoutException());
        } catch (Exception e) {
            pushListener.onError(new MLException(e));
        }
    }

    /**
     * Each call writes a single 'h' with no newline. After destory has shut the executor down,
     * execute rejects the task with RejectedExecutionException.
     */
    public void sendHeartBeat() {
        this.heartbeatService.execute(new Runnable() {
            @Override
            public void run() {
                printWriter.print('h');
                printWriter.flush();
            }
        });
    }

    /**
     * Reads line by line until the server closes the stream and readLine returns null. A line
     * starting with $ is a length header, and the line after it holds the JSON message. A line
     * starting with - throws through parseHeartbeatException and ends the loop. Any other line,
     * such as a heartbeat reply, is skipped. A message reaches onReceiveOnlineMessage only when
     * the node's id setter returns true.
     */
    private void crawl() throws JSONException, MLException, IOException {
        Log.d(TAG, "crawl()");
        String line=null;
        while ((line=bufferedReader.readLine())!=null) {
            if (line.startsWith("$")) {
                // The header's length is not used; the payload is read as exactly one following
                // line.
                line=bufferedReader.readLine();
                PushMessage pushMessage = PushMessage.fromJSONObject(new JSONObject(line));
                boolean isNew;
                if (pushMessage.isPublic()) {
                    isNew = this.cometNode.setPreMaxPublicMsgId(pushMessage.getMessageId());
                } else {
                    isNew = this.cometNode.setPreMaxPrivateMsgId(pushMessage.getMessageId());
                }
                if (isNew) {
                    pushListener.onReceiveOnlineMessage(pushMessage);
                }
            } else if (line.startsWith("-")) {
                parseHeartbeatException(line);
            }
        }
    }

    /**
     * Asks the same host and port over HTTP for messages after preMaxPrivateMsgId. The listener
     * hears only about a non-empty list, and gets that id along with it.
     */
    private void requestOfflineMessages(long preMaxPrivateMsgId) throws MLException, JSONException {
        String offlineUrl=String.format("http://%s:%s/1/msg/get?k=%s&m=%s", host, port, key, preMaxPrivateMsgId);
        MLRequest request = new MLRequest.Builder().url(offlineUrl).method(MLRequest.GET).create();
        MLResponse response=MLClient.newClient().execute(request);
        JSONObject responseObject=response.parseResponse(JSONObject.class);
        PushResponse pushResponse = PushResponse.fromJSONObject(responseObject);
        if (!pushResponse.isSuccess()) {
            throw new MLException(pushResponse.getCode(), "Unable to get the offline messages.");
        }
        List<PushMessage> pushMessageList = pushResponse.parseMessages();
        if (pushMessageList.size()>0) {
            this.pushListener.onReceiveOfflineMessages(pushMessageList, preMaxPrivateMsgId);
        } else {
            Log.d(TAG, "Offline Message not found.");
        }
    }

    private void initHeartbeat() throws Exception {
        // Frames the command as an array of three length-prefixed strings. With key "abc" and
        // heartbeatSecond 30 it sends *3, then $3 sub, then $3 abc, then $2 30, each part ending
        // in CRLF.
        String heartbeatStr=""+this.heartbeatSecond;
        // sub
        StringBuilder heartbeatBuilder=new StringBuilder();
        heartbeatBuilder.append("*3\r\n");
        heartbeatBuilder.append("$3\r\n").append("sub\r\n");
        heartbeatBuilder.append('$').append(this.key.length()).append("\r\n").append(this.key).append("\r\n");
        heartbeatBuilder.append('$').append(heartbeatStr.length()).append("\r\n").append(heartbeatStr).append("\r\n");
        Log.d(TAG, "Send cmd:\n"+heartbeatBuilder.toString());
        printWriter.print(heartbeatBuilder.toString());
        printWriter.flush();
        // Exactly one reply line is expected. +h confirms the subscription; anything else,
        // including null on a closed stream, becomes an exception.
        String response=bufferedReader.readLine();
        Log.d(TAG, "Response of cmd is\n"+response);
        if ("+h".equals(response)) {
            this.pushListener.onReceiveHeartbeatPackage();
        } else {
            parseHeartbeatException(response);
        }
    }

    /**
     * Always throws. The three known error replies each get their own code, while a null and an
     * unrecognised line share 65535, so the code alone cannot tell those two apart.
     */
    private void parseHeartbeatException(String response) throws MLException{
        if(response==null) {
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
     * onClose fires before the socket is closed. Closing the socket makes a crawl blocked in
     * readLine fail with an exception, which start then reports through onError.
     */
    public void destory() {
        if (isDestroy) {
            return;
        }
        isDestroy=true;
        this.pushListener.onClose();
        if (!this.heartbeatService.isShutdown()) {
            this.heartbeatService.shutdown();
        }
        if (this.socket!=null&&!socket.isClosed()&&socket.isConnected()) {
            try {
                this.socket.close();
            } catch (IOException e) {

            }
        }
    }
}
