package com.dalvomex;

import org.json.JSONObject;

/**
 * Specifies an interface that converts MLObjects to JSONObjects.
 */
interface MLObjectEncodingStrategy
{
    /**
     * Encodes a {@link MLObject} as JSONObject.
     *
     * @param target The object to encode.
     * @return A JSONObject representing the given MLObject.
     */
    JSONObject encodeRelatedObject(MLObject target);
}
