/*
 * Wraps a value's JSON encoding under the key "object" and identifies it by an MD5 of that JSON
 * text, so equality and hashing follow the encoded content rather than object identity.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLLog;
import com.dalvomex.utils.Md5;

import org.json.JSONException;
import org.json.JSONObject;

// 同一对象的hash值不变
public class EncodedObject {
    private String hash;
    private JSONObject data;

    public EncodedObject(Object object) throws JSONException {
        data = new JSONObject();
        data.put("object", JsonEncoder.encode(object, EncodeOptions.getInstance()));
        // The hash is taken once here; two instances whose encodings serialize to the same string
        // compare equal.
        this.hash = Md5.encode(data.toString());
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof EncodedObject)) {
            return super.equals(other);
        }
        EncodedObject enc = (EncodedObject) other;
        return hash.equals(enc.hash);
    }

    @Override
    public int hashCode() {
        return hash != null ? hash.hashCode() : 0;
    }

    public Object getValue() {
        try {
            return data.get("object");
        } catch (JSONException e) {
            // A read failure is logged and the method returns null.
            MLLog.e("Unable to encode the cache.\n" + e.getMessage());
        }
        return null;
    }
}
