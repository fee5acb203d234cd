package com.dalvomex.sdk;

import com.dalvomex.MLHeaders;
import com.dalvomex.MLReceipt;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.RequestCallback;
import com.dalvomex.VerifyReceiptCallback;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

public class StoreRequests {
	
	/**
	 * Verifies the origin for a given Receipt in the Store.
	 * 
	 * @param receipt An instance of MLReceipt, should not be null.
	 * @param verifyCallback The verifyCallback to handle results. 
	 */
	public static HttpRequest verifyReceipt(MLReceipt receipt, VerifyReceiptCallback verifyCallback) {

		Validator.assertNotNull(receipt, "Receipt");

		String address = String.format("%s/IAP/Verify", DalvoMex.restApiUrl);

		// The request body is exactly the receipt's own JSON.
		JSONObject param = receipt.toJSON();

		MLRequest request = new MLRequest.Builder().url(address)
				.method(1)
				.body(MLRequest.Body.from(param))
				.headers(MLHeaders.getHeaders())
				.build();

		return HttpRequest.create(request, new SuccessCheckTask(verifyCallback));
	}
	
	/**
	 * Gets a subscription product in Google Store
	 *  
	 * @param  subscriptionId
	 *         the subscription id, should not be null
	 * @param  token
	 *         the purchase token, should not be null
	 * @param  getDataCallback
	 *         the callback to handle success or failed status
	 * @return task
	 */
	public static HttpRequest getSubscription(String subscriptionId, String token, RequestCallback<JSONObject> getDataCallback){
		
		Validator.assertNotNull(subscriptionId, "subscriptionId");
		Validator.assertNotNull(token, "token");
		
		String address = String.format("%s/google/getSubscription", DalvoMex.restApiUrl);
		
		// subscriptionId and token are asserted non-null above, so only packageName can be left
		// out here.
		JSONObject param = new JSONBuilder()
								.putIfNotNull("packageName", DalvoMex.getApplicationContext().getPackageName())
								.putIfNotNull("subscriptionId", subscriptionId)
								.putIfNotNull("token", token)
								.build();
		MLRequest request = new MLRequest.Builder().url(address)
									.method(1)
									.body(MLRequest.Body.from(param))
									.headers(MLHeaders.getHeaders())
									.build();
		// The JSON response is handed to the callback as it arrives.
		return HttpRequest.create(request, new PassThroughTask(getDataCallback));
	}
}
