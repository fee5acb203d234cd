/*
 * Static factory of exception objects; nothing here throws, and callers throw or pass on what they
 * get. Server-style failures become MLServerException with a code and an HTTP status of 200.
 * Misuse of the API becomes IllegalArgumentException or RuntimeException. Local failures become
 * plain MLException. The private constructor keeps the class from being instantiated.
 */
package com.dalvomex.exception;

import org.json.JSONException;
import org.json.JSONObject;

public final class MLExceptionHandler {

    private MLExceptionHandler() {

    }

    /**
     * Code 101 is shared by updateFailed, deleteFailed and both notFound variants; only the
     * message tells them apart.
     */
    static public MLException updateFailed() {
        return new MLServerException(
                101,
                "Object not found for update.", 200);
    }

    static public MLException deleteFailed() {
        return new MLServerException(
                101,
                "Object not found for delete.", 200);
    }

    static public MLException notFound() {
        return new MLServerException(
                101,
                "Object not found.", 200);
    }

    /**
     * The message is the argument plus " not found.", so notFound("User") gives "User not found."
     * and a null argument gives "null not found."
     */
    static public MLException notFound(String msg) {
        return new MLServerException(101, msg
                + " not found.", 200);
    }

    static public IllegalArgumentException missingObjectId() {
        return new IllegalArgumentException(
                "Operation is not allowed on the unsaved object.");
    }

    static public IllegalArgumentException missingClassName() {
        return new IllegalArgumentException(
                "You must register the class before using it.");
    }

    static public RuntimeException notAuthenticated() {
        return new RuntimeException(
                "You must signup first to do the operation.");
    }

    static public IllegalArgumentException batchOverflow() {
        return new IllegalArgumentException("Batch size is overflow.");
    }

    /**
     * Batch failures use code -1, the same code as unknownError and MLUndefinedException, so the
     * code alone cannot tell them apart.
     */
    static public MLException batchFailed() {
        return new MLServerException(-1,
                "Batch operation is failed.", 200);
    }

    static public MLException batchFailed(String message) {
        return new MLServerException(-1, message, 200);
    }

    static public RuntimeException batchResultSizeNotMatch() {
        return new RuntimeException(
                "The size of results in response is not match that in request.");
    }

    static public IllegalArgumentException removeUserName() {
        return new IllegalArgumentException("Can't remove the username key.");
    }

    static public RuntimeException parseJsonError(final JSONException e) {
        // it should never occurs.
        return new RuntimeException(
                "A JSONException occurred where one was not possible.");
    }

    /**
     * The field name is appended to a fixed prefix, so passing "location" ends the message with
     * "encode the location".
     */
    static public RuntimeException encodeJsonError(String field,
                                                   final JSONException e) {
        return new RuntimeException("A JSONException occurred when encode the "
                + field);
    }

    /**
     * Uses code 124 like MLTimeoutException, but as a plain MLException with no HTTP status.
     */
    static public MLException queryLocationTimeout(String msg) {
        return new MLException(124, msg);
    }

    /**
     * The message is parsed as a JSON object and read with optInt and optString, so missing keys
     * give 0 and "". For example, {"errorCode":105,"errorMessage":"bad"} gives code 105 and
     * message "bad". Text that is not JSON goes through the Throwable constructor, which sets code
     * 100. The status is 200 either way.
     */
    static public MLServerException apiError(String message) {
        try {
            JSONObject object = new JSONObject(message);
            return new MLServerException(object.optInt("errorCode"),
                    object.optString("errorMessage"), 200);
        } catch (JSONException e) {
            return new MLServerException(e, 200);
        }
    }

    /**
     * The MLTimeoutException constructor fixes code 124 and HTTP status 408.
     */
    static public MLServerException timeoutError() {
        return new MLTimeoutException();
    }

    static public RuntimeException contextNotInit() {
        return new RuntimeException(
                "ApplicationContext is null. "
                        + "You must call DalvoMex.initialize(context, applicationId, clientKey) "
                        + "before using the DalvoMex library.");
    }

    /**
     * TimeLineEventDTO.buildEventJson throws this when no channel is set. The message embeds the
     * manifest meta-data snippet that declares ml_channel.
     */
    static public RuntimeException channelNotSetUp() {
        return new RuntimeException(
                "Please make sure the ml_channel is declared"
                        + " in your AndroidManifest.xml before using analytics.\n"
                        + "   ===================example start========================="
                        + "\n   <meta-data\n"
                        + "   \tandroid:name=\"ml_channel\"\n"
                        + "   \tandroid:value=\"<Your Channel>\"/>\n"
                        + "   ====================example end==========================");
    }

    /**
     * Same layout as channelNotSetUp, with the meta-data name for the application id.
     */
    static public RuntimeException appIdNotSetUp() {
        return new RuntimeException(
                "Please make sure the applicationId is declared"
                        + " in your AndroidManifest.xml before using SDK.\n"
                        + "   ===================example start========================="
                        + "\n   <meta-data\n"
                        + "   \tandroid:name=\"com.dalvomex.APPLICATION_ID\"\n"
                        + "   \tandroid:value=\"<Your Application Id>\"/>\n"
                        + "   ====================example end==========================");
    }

    /**
     * Same layout again, with the meta-data name for the client key.
     */
    static public RuntimeException clientKeyNotSetUp() {
        return new RuntimeException(
                "Please make sure the clientKey in declared"
                        + " in your AndroidManifest.xml before using SDK.\n"
                        + "   ===================example start========================="
                        + "\n   <meta-data\n"
                        + "   \tandroid:name=\"com.dalvomex.CLIENT_KEY\"\n"
                        + "   \tandroid:value=\"<Your Client Key>\"/>\n"
                        + "   ====================example end==========================");
    }

    static public MLException unknownError() {
        return new MLException(-1, "Unknown error occurs.");
    }
}
