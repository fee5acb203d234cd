/*
 * Static guard checks that throw unchecked exceptions when an argument is null, empty,
 * non-positive or too large, plus helpers that read a JSON server response and either turn its
 * error fields into an MLException or demand a true "success" flag. Each check returns normally or
 * throws, so callers run it before using the value. Two instance methods classify an MLException
 * by its runtime type and code.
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

    public static void assertNotNull(Object object, String name) {
        assertNotNull(object, name, false);
    }

    /**
     * Null always fails, even with allowEmpty; allowEmpty only skips the emptiness checks, which
     * apply just to String, Collection and Map, so any other non-null type passes, and a
     * whitespace string such as " " counts as non-empty.
     */
    public static void assertNotNull(Object object, String name, boolean allowEmpty) {
        boolean isEmpty = false;
        String errorMessage = null;

        if (object == null) {
            isEmpty = true;
            errorMessage = "cannot be missing.";
        }

        if (!isEmpty && !allowEmpty) {
            if (object instanceof String) {
                String s = (String) object;
                if ("".equals(s)) {
                    isEmpty = true;
                    errorMessage = "cannot be empty";
                }
            } else if (object instanceof Collection) {
                Collection collection = (Collection) object;
                if (collection.isEmpty()) {
                    isEmpty = true;
                    errorMessage = "cannot be empty";
                }
            } else if (object instanceof Map) {
                Map map = (Map) object;
                if (map.isEmpty()) {
                    isEmpty = true;
                    errorMessage = "cannot be empty";
                }
            }
        }

        if (isEmpty) {
            // Missing and empty values both surface as NullPointerException, e.g. name "token"
            // with "" gives "token cannot be empty".
            throw new NullPointerException(name + " " + errorMessage);
        }
    }

    public static void assertIsPositiveNumber(Number object, String name) {
        // The comparison is done on the double value, so 0.5 passes while 0 and -1 fail; a null
        // Number throws NullPointerException from doubleValue.
        if(object.doubleValue() <= 0d){
            throw new RuntimeException(name + " can not be less than or equal to 0.");
        }
    }

    public static void assertIsPositiveNumberOrZero(Number object, String name) {
        if(object.doubleValue() < 0d){
            throw new RuntimeException(name + " can not be negative number.");
        }
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertNotLargerThan(int size, int max, String name) {
        if (size > max) {
            throw new IllegalArgumentException(name + " can not be larger than " + max);
        }
    }

    /**
     * Null means no error: either key is absent, or optInt yields 0, which is also its default for
     * a non-numeric code, so such a response is treated as success; JSON read failures are
     * rethrown through MLExceptionHandler.parseJsonError.
     */
    public static MLException validate(JSONObject resp) {
        if (!resp.has("errorMessage") || !resp.has("errorCode")) {
            return null;
        }

        try {
            int code = resp.optInt("errorCode");
            if (0 == code) {
                return null;
            }

            return new MLException(resp.getInt("errorCode"), resp.getString("errorMessage"));
        } catch (JSONException e) {
            throw MLExceptionHandler.parseJsonError(e);
        }
    }

    public boolean isTimeoutException(MLException e) {
        return e instanceof MLTimeoutException;
    }

    public boolean isConnectException(MLException e) {
        // A connection failure is recognised only as an MLServerException carrying code 100.
        return e instanceof MLServerException
                && 100 == e.getCode();
    }

    public static void assertSuccess(JSONObject resp) throws MLException {
        // A missing "success" key, a false value, or a value optBoolean cannot read as true all
        // raise the unknown error.
        if (!resp.has("success") || !resp.optBoolean("success")) {
            throw MLExceptionHandler.unknownError();
        }
    }
}
