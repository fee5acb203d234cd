/*
 * Stand-in for the push node (comet server) that the SDK's own long-connection push (PushClient) talks to, for the
 * tests and the start command. It is not the real server: it speaks the small protocol that PushClient and
 * LPNSPushJob use (a "sub" line, "+h" back, heartbeats "h", pushes "$<n>\r\n{json}\r\n") on 127.0.0.1 and keeps its messages in memory. The backend stand-in hands out its address (PushRoutes).
 */
package com.dalvomex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Protocol: the client sends {@code *3\r\n$3\r\nsub\r\n$<n>\r\n<key>\r\n$<n>\r\n<seconds>\r\n}; the node answers
 * {@code +h\r\n} when key is md5(appId + installationId) of an installation the backend holds, {@code -a\r\n} when
 * it is not, {@code -p\r\n} for any other command. After the client's first heartbeat byte {@code h} the connection
 * is subscribed (a message sent before that is only kept for the offline fetch): each {@code h} is answered with
 * {@code +h\r\n}, and each message to the key is written as
 * {@code $<length>\r\n{"mid":..,"gid":0,"msg":".."}\r\n}. Message ids rise and differ by at least 2.
 */
public class PushServer {

    private final BackendServer backend;
    private ServerSocket serverSocket;
    /** Subscribed connections by key. */
    private final Map<String, Connection> subscribed = Collections.synchronizedMap(new LinkedHashMap<String, Connection>());
    /** Every message sent to a key, kept for the offline fetch (msg/get). */
    private final Map<String, List<JSONObject>> messages = new LinkedHashMap<String, List<JSONObject>>();
    /** Heartbeats received by key. */
    private final Map<String, Integer> heartbeats = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());
    private long lastMessageId;

    public PushServer(BackendServer backend) {
        this.backend = backend;
    }

    public synchronized PushServer start() throws IOException {
        if (serverSocket != null) return this;
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        Connection connection = new Connection(serverSocket.accept());
                        connections.add(connection);
                        connection.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "PushServer-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** "127.0.0.1:port", the node address the backend hands out. */
    public String address() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        closeConnections();
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** Closes every client connection, as a node going away does; the server keeps listening. */
    public void closeConnections() {
        Connection[] open = connections.toArray(new Connection[0]);
        for (Connection connection : open) connection.close();
    }

    /** The key a client of the installation subscribes with: md5(appId + installationId). */
    public String keyOf(String installationId) {
        return BackendServer.md5(backend.appId + installationId);
    }

    /** True when an installation stored by the backend has this key. */
    public boolean knows(String key) {
        for (JSONObject installation : backend.table("_Installation").values().toArray(new JSONObject[0])) {
            if (key.equals(keyOf(installation.optString("installationId")))) return true;
        }
        return false;
    }

    public boolean isSubscribed(String installationId) {
        return subscribed.containsKey(keyOf(installationId));
    }

    public int heartbeats(String installationId) {
        Integer count = heartbeats.get(keyOf(installationId));
        return count == null ? 0 : count;
    }

    /**
     * Sends the text to the installation: kept for the offline fetch, and written at once when its client is
     * subscribed. Returns the message id.
     */
    public long send(String installationId, String text) throws JSONException {
        String key = keyOf(installationId);
        JSONObject message = new JSONObject();
        synchronized (this) {
            lastMessageId = Math.max(System.currentTimeMillis(), lastMessageId + 2);
            message.put("mid", lastMessageId).put("gid", 0).put("msg", text);
            List<JSONObject> list = messages.get(key);
            if (list == null) {
                list = new ArrayList<JSONObject>();
                messages.put(key, list);
            }
            list.add(message);
        }
        Connection connection = subscribed.get(key);
        if (connection != null) connection.push(message);
        return message.getLong("mid");
    }

    /** The messages of the key with an id above m, oldest first (the offline fetch). */
    public synchronized JSONArray messagesAfter(String key, long m) {
        JSONArray result = new JSONArray();
        List<JSONObject> list = messages.get(key);
        if (list == null) return result;
        for (JSONObject message : list) {
            if (message.optLong("mid") > m) result.put(message);
        }
        return result;
    }

    private class Connection extends Thread {
        private final Socket socket;
        private String key;

        Connection(Socket socket) {
            this.socket = socket;
            setDaemon(true);
            setName("PushServer-connection");
        }

        public void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                List<String> command = readCommand(in);
                int seconds = command != null && command.size() == 3 ? parse(command.get(2)) : -1;
                if (seconds <= 0 || !"sub".equals(command.get(0))) {
                    write("-p\r\n");
                    return;
                }
                if (!knows(command.get(1))) {
                    write("-a\r\n");
                    return;
                }
                key = command.get(1);
                // A read deadline of twice the announced heartbeat period, as gopush has.
                socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, seconds * 2000L));
                write("+h\r\n");
                // Nothing more until the client's first heartbeat, so the reply above is the only line it reads first.
                int b;
                while ((b = in.read()) != -1) {
                    if (b != 'h') continue;
                    synchronized (heartbeats) {
                        Integer count = heartbeats.get(key);
                        heartbeats.put(key, count == null ? 1 : count + 1);
                    }
                    subscribed.put(key, this);
                    write("+h\r\n");
                }
            } catch (IOException ignored) {
                // the client went away or the deadline passed
            } finally {
                close();
            }
        }

        void push(JSONObject message) {
            byte[] json = message.toString().getBytes(StandardCharsets.UTF_8);
            try {
                write("$" + json.length + "\r\n" + message + "\r\n");
            } catch (IOException e) {
                close();
            }
        }

        private synchronized void write(String text) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void close() {
            if (key != null) subscribed.remove(key, this);
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads "*<n>" and n bulk strings "$<len>\r\n<text>\r\n"; null when the input is not that form. */
    private static List<String> readCommand(InputStream in) throws IOException {
        String head = readLine(in);
        if (head == null || !head.startsWith("*")) return null;
        int count = parse(head.substring(1));
        if (count <= 0 || count > 16) return null;
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            String size = readLine(in);
            if (size == null || !size.startsWith("$")) return null;
            String text = readLine(in);
            if (text == null || text.length() != parse(size.substring(1))) return null;
            parts.add(text);
        }
        return parts;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b != '\r') line.write(b);
            if (line.size() > 4096) return null;
        }
        if (b == -1 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
