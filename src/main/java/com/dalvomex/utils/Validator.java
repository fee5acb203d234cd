/*
 * Holds static argument checks that throw unchecked exceptions with messages built from the
 * argument's name. It also turns a server JSON reply into an MLException when that reply reports a
 * non-zero error code. Two instance methods sort MLExceptions into timeout and connection
 * failures.
 */
package com.dalvomex.utils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.exception.MLTimeoutException;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Validator {
    private static final String TAG = "Validator";

    public static void assertNotNull(Object object, String name) {
        assertNotNull(object, name, false);
    }

    /**
     * null always fails with "cannot be missing."; an empty String, Collection or Map fails only
     * when canBeEmpty is false; any other non-null type always passes. Both cases throw
     * NullPointerException, e.g. "Context cannot be missing."
     */
    public static void assertNotNull(Object object, String name, boolean canBeEmpty) {
        boolean shouldThrow = false;
        String reason = null;
        if (object == null) {
            shouldThrow = true;
            reason = "cannot be missing.";
        }

        if (!shouldThrow && !canBeEmpty) {
            if (object instanceof String) {
                String tmp = (String) object;
                if ("".equals(tmp)) {
                    shouldThrow = true;
                    reason = "cannot be empty";
                }
            } else if (object instanceof Collection) {
                Collection<?> tmp = (Collection) object;
                if (tmp.isEmpty()) {
                    shouldThrow = true;
                    reason = "cannot be empty";
                }
            } else if (object instanceof Map) {
                Map<?, ?> tmp = (Map) object;
                if (tmp.isEmpty()) {
                    shouldThrow = true;
                    reason = "cannot be empty";
                }
            }
        }

        if (shouldThrow) {
            throw new NullPointerException(name + " " + reason);
        }
    }

    /**
     * The check goes through doubleValue, so 0, 0.0 and -1 fail while 0.5 passes.
     */
    public static void assertIsPositiveNumber(Number number, String name) {
        if (number.doubleValue() <= 0) {
            throw new RuntimeException(name + " can not be less than or equal to 0.");
        }
    }

    public static void assertIsPositiveNumberOrZero(Number number, String name) {
        // Zero passes here, unlike assertIsPositiveNumber; -0.1 fails.
        if (number.doubleValue() < 0) {
            throw new RuntimeException(name + " can not be negative number.");
        }
    }

    public static void assertTrue(boolean flg, String message) {
        if (!flg) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * A number equal to the limit passes; for example 10 with limit 10 is accepted, 11 throws.
     */
    public static void assertNotLargerThan(int number, int limit, String name) {
        if (number > limit) {
            throw new IllegalArgumentException(name + " can not be larger than " + limit);
        }
    }

    /**
     * Needs both keys; otherwise the reply counts as no error. {"errorCode":0,"errorMessage":""}
     * gives null, while {"errorCode":7,"errorMessage":"x"} gives MLException(7, "x"). optInt
     * yields 0 for a code it cannot read as a number, so such a reply also gives null.
     */
    public static MLException validate(JSONObject json) {
        if (json.has("errorMessage") && json.has("errorCode")) {
            try {
                int code = json.optInt("errorCode");
                if (0 == code) {
                    return null;
                } else {
                    // getInt and getString throw JSONException where optInt did not, and that
                    // JSONException is rethrown through parseJsonError.
                    return new MLException(json.getInt("errorCode"), json.getString("errorMessage"));
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        return null;
    }

    public boolean isTimeoutException(MLException e) {
        return e instanceof MLTimeoutException;
    }

    public boolean isConnectException(MLException e) {
        // Only a server exception with code 100 counts as a connection failure.
        return e instanceof MLServerException && 100 == e.getCode();
    }

}
