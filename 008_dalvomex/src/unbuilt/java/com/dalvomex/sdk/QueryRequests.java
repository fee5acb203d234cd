/*
 * Builds HttpRequests that post a query to restApiUrl/classes/<className>/query. Both methods
 * reject a null query or an empty class name before building the body. find attaches a FindTask;
 * count attaches a CountTask and asks the server for a count.
 */
package com.dalvomex.sdk;

import android.text.TextUtils;

import com.dalvomex.CountCallback;
import com.dalvomex.FindCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLObject;
import com.dalvomex.MLQuery;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryRequests {

	public static <T extends MLObject> HttpRequest find(MLQuery<T> query,
			FindCallback<T> callback) {

		Validator.assertNotNull(query, "Query");

		if (TextUtils.isEmpty(query.getClassName())) {
			throw MLExceptionHandler.missingClassName();
		}

		String url = String.format("%s/classes/%s/query",
				DalvoMex.restApiUrl, query.getClassName());

		JSONObject body;
		try {
			body = query.buildQueryJSON();
			// A where object is replaced by its string form, so {"where":{"a":1}} becomes
			// {"where":"{\"a\":1}"}. optJSONObject returns null for a missing or non-object value,
			// and such a value is left as is.
			JSONObject where = body.optJSONObject("where");
			if (null != where) {
				body.put("where", where.toString());
			}
		} catch (JSONException e) {
			// Encoding failures are thrown to the caller immediately instead of reaching the
			// callback.
			throw MLExceptionHandler.encodeJsonError("query", e);
		}

		MLRequest request = new MLRequest.Builder().url(url)
				.method(1)
				.body(MLRequest.Body.from(body)).headers(MLHeaders.getHeaders())
				.build();

		return HttpRequest.create(request, new FindTask<T>(query, callback));
	}

	public static <T extends MLObject> HttpRequest count(MLQuery<T> query,
			CountCallback callback) {

		Validator.assertNotNull(query, "Query");

		if (TextUtils.isEmpty(query.getClassName())) {
			throw MLExceptionHandler.missingClassName();
		}

		String url = String.format("%s/classes/%s/query",
				DalvoMex.restApiUrl, query.getClassName());

		JSONObject body;
		try {
			// This changes the caller's query: a limit of -1 becomes 0 and stays 0 for any later
			// use of the same query object.
			if (query.getLimit() == -1) {
				query.setLimit(0);
			}

			body = query.buildQueryJSON();
			JSONObject where = body.optJSONObject("where");
			if (null != where) {
				body.put("where", where.toString());
			}

			// count=1 is added after the where conversion and sits beside the query fields in the
			// same body.
			body.put("count", 1);
			
		} catch (JSONException e) {
			throw MLExceptionHandler.encodeJsonError("query", e);
		}

		MLRequest request = new MLRequest.Builder().url(url)
				.method(1)
				.body(MLRequest.Body.from(body)).headers(MLHeaders.getHeaders())
				.build();

		return HttpRequest.create(request, new CountTask(callback));
	}

}
