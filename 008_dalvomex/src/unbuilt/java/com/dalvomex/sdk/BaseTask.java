/*
 * Base for tasks that send one prepared HTTP request, parse the reply as a string, JSON array or
 * JSON object, and pass the outcome to a callback. Subclasses implement execute2 and call one of
 * the executeFor helpers. Those helpers read the request field, so setRequest must run before
 * them. Results go through deliverResult, which posts them via the request's postResult when a
 * request is set and otherwise calls the callback at once. Request and response logging happens
 * only when the SDK log level is below Log.DEBUG.
 */
package com.dalvomex.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.dalvomex.MLCallback;
import com.dalvomex.MLClient;
import com.dalvomex.MLLog;
import com.dalvomex.MLRequest;
import com.dalvomex.MLResponse;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTask {
	public HttpRequest request;
	
	BaseTask() {
	}
	
	public void setRequest(HttpRequest request) {
		this.request = request;
	}
	
	public void onPrepare() {
		
	}
	
	abstract void execute2();

	/**
	 * A null callback drops the result silently. With no request, internalDone runs on the calling
	 * thread; otherwise the call is wrapped in a Runnable and handed to postResult.
	 */
	public <T> void deliverResult(final MLCallback<T> callback, final T result, final MLException e) {

		if (null == callback) {
			return;
		}

		if (null == request) {
			callback.internalDone(result, e);
			return;
		}

		request.postResult(new Runnable() {
			@Override
			public void run() {
				callback.internalDone(result, e);
			}
		});
	}

	<T> void deliverSuccess(final MLCallback<T> callback, final T result) {
		deliverResult(callback, result, null);
	}

	<T> void deliverError(MLCallback<T> callback, final MLException e) {
		deliverResult(callback, null, e);
	}
	
	/**
	 * The request is logged only after parsing, or when parsing fails. An MLException from execute
	 * itself propagates without any logging. On a parse failure the response body is not logged
	 * here, unlike the array and object variants.
	 */
	protected String executeForString() throws MLException {
	    try {
	      
	      String result = MLClient.newClient().execute(request.request)
	                .parseResponse(String.class);

	      logRequest(request);
	      logResponse(result);
	      
	      return result;
	    } catch (JSONException e) {
	    	logRequest(request);
	    	throw new MLException("Unable to parse the response as String.\n"+e.getMessage());
	    }
	  }
	
	protected JSONArray executeForArray() throws MLException {

		// execute is called outside the try so that mlResponse stays in scope and its raw text can
		// be logged when parsing fails.
		MLResponse mlResponse = MLClient.newClient().execute(request.request);

		try {

			JSONArray result = mlResponse.parseResponse(JSONArray.class);

			logRequest(request);
			logResponse(result.toString());

			return result;

		} catch (JSONException e) {

			logRequest(request);
			logResponse(mlResponse.getResponseAsString());

			throw new MLException("Unable to parse the response as JSONArray.\n"+e.getMessage());
		}
	}
	
	protected JSONObject executeForObject() throws MLException {
		
	    MLResponse mlResponse = MLClient.newClient().execute(request.request);

	    try {
	      
	      JSONObject result = mlResponse.parseResponse(JSONObject.class);

	      logRequest(request);
	      logResponse(result.toString());

	      return result;
	    } catch (JSONException e) {

	    	logRequest(request);
	    	logResponse(mlResponse.getResponseAsString());

	    	throw new MLException("Unable to parse the response as JSONObject.\n"+e.getMessage());
	    }
	}
	
	/**
	 * Logs at most the first 400 characters. For example, a 1000-character body logs characters 0
	 * to 399, and an empty or null body logs only the braces.
	 */
	private void logResponse(String result) {
		
		if(DalvoMex.getLogLevel()>=Log.DEBUG) {
			return;
		}
		
		final int LIMIT = 400;
		
		MLLog.d("ML[RestTask]", "Receive Response {\n");
		
		if (TextUtils.isEmpty(result)) {
			
			MLLog.d("ML[RestTask]", "}");
			
		} else if (result.length()>LIMIT) {
			
			MLLog.d("ML[RestTask]", "\n\tresponse="+result.substring(0, LIMIT));
			MLLog.d("ML[RestTask]", "\n}");
		} else {
			MLLog.d("ML[RestTask]", "\n\tresponse="+result);
			MLLog.d("ML[RestTask]", "\n}");
		}
		
	};
	
	private void logRequest(HttpRequest request) {
		
		if(DalvoMex.getLogLevel()>=Log.DEBUG) {
			return;
		}
		
		// request.request is the MLRequest wrapped by the HttpRequest; its URL, method and body
		// are each written as separate debug lines.
		MLRequest r = request.request;
		
		MLLog.d("ML[RestTask]", "Send Request {\n");
		MLLog.d("ML[RestTask]", "\turl="+r.getUrl().toString());
		MLLog.d("ML[RestTask]", "\n\tmethod="+r.getMethodAsString());
		MLLog.d("ML[RestTask]", "\n\tbody="+r.getBodyAsString());
		MLLog.d("ML[RestTask]", "\n}");
	};
}
