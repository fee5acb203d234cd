/*
 * Parses one push message from a JSON object with mid, gid and msg keys and exposes its id, group
 * and text read-only. isPublic treats gid 1 as a public notice. Any other gid, including private
 * gid 0, counts as not public.
 */
package com.dalvomex.internal.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息
 */
public class PushMessage {
    private static final String KEY_MSG = "msg";
    private static final String KEY_MID = "mid";
    private static final String KEY_GID = "gid";
    private int gid = -1;
    private long messageId;
    private String message;
    public static final int TYPE_PRIVATE = 0;
    public static final int TYPE_PUBLIC = 1;


    public int getGid() {
        return gid;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * getLong, getInt and getString throw JSONException when any of the three keys is missing or
     * has the wrong type, so a partly filled message is never returned.
     */
    public static PushMessage fromJSONObject(JSONObject msg) throws JSONException {
        PushMessage pushMessage = new PushMessage();
        pushMessage.messageId = msg.getLong(KEY_MID);
        pushMessage.gid = msg.getInt(KEY_GID);
        pushMessage.message = msg.getString(KEY_MSG);
        return pushMessage;
    }

    /**
     * 判断这个消息是否是通知
     *
     * @return 是通知返回 true
     */
    public boolean isPublic() {
        return gid == TYPE_PUBLIC;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PushMessage{");
        sb.append("gid=").append(gid);
        sb.append(", messageId=").append(messageId);
        sb.append(", message='").append(message).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
