/*
 * Interface for converting objects to an encoded form and back from a JsonNode, with chaining and
 * a default.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLObject;

import org.json.JSONException;

public interface Codec {

    public Object encode(Object target, MLObject parent, String key);
    public Object decode(JsonNode target) throws JSONException;
    public Codec chain(Codec preEncode);
    public Object defaultValue();
}
