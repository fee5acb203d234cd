/*
 * Builds the exceptions the SDK throws, through static factories only. Server-side failures become
 * MLServerException or MLException with a numeric code and, where known, an HTTP status. Misuse of
 * the SDK, such as an unsaved object, an unregistered class or missing manifest setup, becomes
 * IllegalArgumentException or RuntimeException with a fixed message. volleyError and apiError turn
 * network failures and error JSON into MLServerException by reading the errorCode and errorMessage
 * fields. No state is kept, so the factories can be called in any order.
 */
package com.dalvomex.exception;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * A factory class of which can get instance of {@link MLException}
 */
public final class MLExceptionHandler {
	/**
	 * Private so that the class is used only through its static factories.
	 */
	private MLExceptionHandler() {
	}

	/**
	 * The object-missing factories share code 101 with HTTP status 200 and differ only in message.
	 */
	public static MLException updateFailed() {
		return new MLServerException(101, "Object not found for update.", HttpURLConnection.HTTP_OK);
	}

	public static MLException deleteFailed() {
		return new MLServerException(101, "Object not found for delete.", HttpURLConnection.HTTP_OK);
	}

	public static MLException notFound() {
		return new MLServerException(101, "Object not found.", HttpURLConnection.HTTP_OK);
	}

	public static MLException notFound(String item) {
		// For example notFound("User") gives the message "User not found.".
		return new MLServerException(101, item + " not found.", HttpURLConnection.HTTP_OK);
	}

	public static IllegalArgumentException missingObjectId() {
		return new IllegalArgumentException("Operation is not allowed on the unsaved object.");
	}

	public static IllegalArgumentException missingClassName() {
		return new IllegalArgumentException("You must register the class before using it.");
	}

	public static RuntimeException notAuthenticated() {
		return new RuntimeException("You must signup first to do the operation.");
	}

	public static IllegalArgumentException batchOverflow() {
		return new IllegalArgumentException("Batch size is overflow.");
	}

	public static MLException batchFailed() {
		return new MLServerException(-1, "Batch operation is failed.", HttpURLConnection.HTTP_OK);
	}

	public static RuntimeException batchResultSizeNotMatch(){
	    return new RuntimeException("The size of results in response is not match that in request.");
    }

	public static IllegalArgumentException removeUserName() {
		return new IllegalArgumentException("Can't remove the username key.");
	}

	public static RuntimeException parseJsonError(JSONException e) {
		return new RuntimeException("A JSONException occurred where one was not possible.");
	}

	public static RuntimeException encodeJsonError(String key, JSONException e) {
		return new RuntimeException("A JSONException occurred when encode the " + key);
	}

    public static MLException queryLocationTimeout(String theMessage) {
        // A plain MLException with code 124 and no HTTP status.
        return new MLException(124, theMessage);
    }

	public static MLException volleyError(VolleyError error){
		MLServerException e = null;
		// A non-empty response body is read as the server's error JSON, and the HTTP status is
		// taken from the response.
		if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length>0){
			// The bytes are decoded with the platform default charset.
			String responseStr = new String(error.networkResponse.data);
			try {
				JSONObject errorResponse = new JSONObject(responseStr);
				// optInt and optString give 0 and an empty string for missing keys, so JSON
				// without them yields code 0 rather than a parse error; e.g. body
				// {"errorCode":101,"errorMessage":"x"} with status 404 gives code 101, message x,
				// status 404.
				int code = errorResponse.optInt("errorCode");
				String message = errorResponse.optString("errorMessage");
				e = new MLServerException(code, message, error.networkResponse.statusCode);
			} catch (JSONException eJson) {
				// A body that is not JSON gives code 100 with the raw body in the message.
				e = new MLServerException("unable to parse json: " + responseStr, error.networkResponse.statusCode);
			}
		}else{
			// Without a body the HTTP status stays 0: a causeless timeout becomes
			// MLTimeoutException, another causeless error gets code 100 with a generic message,
			// and a cause is wrapped with code 100.
			if (error.getCause() == null){
				if(error instanceof TimeoutError){
					e = timeoutError();
				}else{
					e = new MLServerException("unknown error occurs");
				}
			}else{
				e = new MLServerException(error.getCause());
			}
		}
		return e;
	}

	public static MLServerException apiError(String error){
		try {
			JSONObject errorResponse = new JSONObject(error);
			int code = errorResponse.optInt("errorCode");
			String message = errorResponse.optString("errorMessage");
			return new MLServerException(code, message, HttpURLConnection.HTTP_OK);
		} catch (JSONException e) {
			// An unparsable string wraps the JSONException with code 100 and status 200.
			return new MLServerException(e, HttpURLConnection.HTTP_OK);
		}
	}

	public static MLServerException timeoutError(){
		return new MLTimeoutException();
	}

	public static RuntimeException contextNotInit() {
		return new RuntimeException("ApplicationContext is null. You must call DalvoMex.initialize(context, applicationId, clientKey) before using the DalvoMex library.");
	}

	/**
	 * The message carries a sample meta-data entry to copy into the manifest.
	 */
	public static RuntimeException channelNotSetUp() {
		return new RuntimeException("Please set ml_channel in AndroidManifest.xml before using analytics.\n" +
				"   ===================example start=========================\n" +
				"   <meta-data\n" +
				"   \tandroid:name=\"ml_channel\"\n" +
				"   \tandroid:value=\"<Your Channel>\"/>\n" +
				"   ====================example end==========================");
	}

	public static RuntimeException appIdNotSetUp() {
		return new RuntimeException("Please make sure the applicationId is declared in your AndroidManifest.xml before using SDK.\n" +
				"   ===================example start=========================\n" +
				"   <meta-data\n" +
				"   \tandroid:name=\"com.dalvomex.APPLICATION_ID\"\n" +
				"   \tandroid:value=\"<Your Application Id>\"/>\n" +
				"   ====================example end==========================");
	}

	public static RuntimeException clientKeyNotSetUp() {
		return new RuntimeException("Please make sure the clientKey in declared in your AndroidManifest.xml before using SDK.\n" +
				"   ===================example start=========================\n" +
				"   <meta-data\n" +
				"   \tandroid:name=\"com.dalvomex.CLIENT_KEY\"\n" +
				"   \tandroid:value=\"<Your Client Key>\"/>\n" +
				"   ====================example end==========================");
	}
}
