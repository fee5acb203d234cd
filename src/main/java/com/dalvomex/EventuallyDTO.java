/*
 * Abstract base for records that are serialized to JSON and stored for later upload, with time
 * conversion inherited from TimeHelper.
 */
package com.dalvomex;

import com.dalvomex.sdk.TimeHelper;

import org.json.JSONObject;

/**
 * Base of the records that are stored and sent later (game, payment and time-line records): each
 * turns itself into the JSON object that is cached and uploaded. Times are sent in seconds.
 */
abstract class EventuallyDTO extends TimeHelper {

    /**
     * Each subclass supplies the exact JSON it is stored and sent as.
     */
    abstract JSONObject toJSON();

    /**
     * Milliseconds to seconds, rounded up: 1000 ms gives 1, 1001 ms gives 2.
     */
    long getTime(long timeInMillis) {
        return toSeconds(timeInMillis);
    }
}
