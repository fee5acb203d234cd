/*
 * Holds one push server's host and port, parsed from a "host:port" string, plus the highest
 * private and public message ids seen from it. Each id setter only moves its id upward and returns
 * whether it changed.
 */
package com.dalvomex.internal.push;

public class CometNode {
    private String host;
    private String port;
    private long preMaxPrivateMsgId;
    private long preMaxPublicMsgId;

    public CometNode(String server) {
        // A string without a colon throws ArrayIndexOutOfBoundsException here.
        host = server.split(":")[0];
        port = server.split(":")[1];
    }

    public boolean setPreMaxPrivateMsgId(long preMaxPrivateMsgId) {
        if (this.preMaxPrivateMsgId >= preMaxPrivateMsgId) {
            return false;
        }
        this.preMaxPrivateMsgId = preMaxPrivateMsgId;
        return true;
    }

    public boolean setPreMaxPublicMsgId(long preMaxPublicMsgId) {
        if (this.preMaxPublicMsgId >= preMaxPublicMsgId) {
            return false;
        }
        this.preMaxPublicMsgId = preMaxPublicMsgId;
        return true;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return Integer.valueOf(port);
    }
}
