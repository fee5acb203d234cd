package com.dalvomex;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Base of the records that are stored and sent later (game, payment and time-line records): each
 * turns itself into the JSON object that is cached and uploaded. Times are sent in seconds.
 */
abstract class EventuallyDTO {

    abstract JSONObject toJSON();

    /**
     * Milliseconds to seconds, rounded up: 1000 ms gives 1, 1001 ms gives 2.
     */
    long getTime(long timeInMillis) {
        return new BigDecimal(timeInMillis).divide(new BigDecimal(1000), BigDecimal.ROUND_CEILING).longValue();
    }

    long currentSeconds() {
        return getTime(System.currentTimeMillis());
    }
}
