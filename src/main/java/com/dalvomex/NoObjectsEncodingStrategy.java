/*
 * Implements the encoding strategy by refusing. Every call to encodeRelatedObject throws, so
 * encoding a value that reaches an MLObject fails instead of producing a pointer. One shared
 * instance serves all callers.
 */
package com.dalvomex;

import org.json.JSONObject;

/**
 * For values that must hold no MLObject (mail parameters, cloud function parameters): any
 * MLObject is rejected.
 */
class NoObjectsEncodingStrategy implements MLObjectEncodingStrategy {
    private static final NoObjectsEncodingStrategy INSTANCE = new NoObjectsEncodingStrategy();

    public static NoObjectsEncodingStrategy getInstance() {
        return INSTANCE;
    }

    private NoObjectsEncodingStrategy() {
    }

    @Override
    public JSONObject encodeRelatedObject(MLObject object) {
        throw new IllegalArgumentException("MLObjects not allowed here");
    }
}
