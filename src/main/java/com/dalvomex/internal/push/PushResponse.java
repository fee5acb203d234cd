/*
 * Parses a push server reply into a result code and an optional data object, and can turn that
 * data's msgs array into PushMessage objects. isSuccess is true only for code 0. The other
 * constants name error codes that a reply can carry.
 */
package com.dalvomex.internal.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushResponse {
    public static final int SUCCESS = 0;
    public static final int NODE_NOT_FOUND = 1001;
    public static final int CHANNEL_NOT_FOUND = 65532;
    public static final int ILLEGAL_TOKEN = 65533;
    public static final int ILLEGAL_ARGUMENTS = 65534;
    public static final int INTERNAL_ERROR = 65535;

    private static final String KEY_RET = "ret";
    private static final String KEY_DATA = "data";
    private static final String KEY_MESSAGES = "msgs";

    private int code = -1;
    private JSONObject data;
    private List<PushMessage> pushMessages;

    public static PushResponse fromJSONObject(JSONObject jsonObject) throws JSONException {
        PushResponse response = new PushResponse();
        response.code = jsonObject.getInt(KEY_RET);
        if (jsonObject.has(KEY_DATA)) {
            // optJSONObject leaves data null when the value is not a JSON object, so such a reply
            // yields an empty message list.
            response.data = jsonObject.optJSONObject(KEY_DATA);
        }
        return response;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public JSONObject getData() {
        return data;
    }

    public List<PushMessage> parseMessages() throws JSONException {
        List<PushMessage> pushMessageList = new ArrayList<PushMessage>();
        if (null != data) {
            // If data exists but has no msgs array, getJSONArray throws JSONException. A malformed
            // element also aborts the whole parse.
            JSONArray msgs = data.getJSONArray(KEY_MESSAGES);
            for (int i = 0, length = msgs.length(); i < length; i++) {
                JSONObject msg = msgs.getJSONObject(i);
                pushMessageList.add(PushMessage.fromJSONObject(msg));
            }
        }
        pushMessages = pushMessageList;
        // The caller gets a read-only view, so any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(pushMessageList);
    }

    public int getCode() {
        return code;
    }
}
