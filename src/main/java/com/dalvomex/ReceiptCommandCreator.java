/*
 * Builds server commands for in-app purchase receipts: one verifies a receipt and one looks up a
 * Google subscription. Each method checks its inputs, builds a JSON body, wraps it in a request
 * with method code 1 and the default headers, and returns a Command paired with a task that
 * reports to the caller's callback.
 */
package com.dalvomex;

import com.dalvomex.utils.JSONDelegate;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

/**
 * Receipt-related Command constructor.
 */
class ReceiptCommandCreator {

  /**
   * The request body is exactly the receipt's toRest() JSON.
   */
  public static Command constructVerify(MLReceipt mlReceipt, VerifyReceiptCallback callback) {
    Validator.assertNotNull(mlReceipt, "Receipt");
    String url = String.format("%s/IAP/Verify", DalvoMex.restApiUrl);
    JSONObject paramsJson = mlReceipt.toRest();

    MLRequest request = new MLRequest.Builder()
        .url(url).method(1)
        .body(MLRequest.Body.from(paramsJson))
        .headers(MLHeaders.defaultHeaders())
        .create();

    // The callback goes to TaskSingleSuccess, so the verification result reaches the caller only
    // through that task.
    Command command = Command.createCommand(request,
        new TaskSingleSuccess(callback));
    return command;
  }

  public static Command constructGetSubscription(String subscriptionId, String token, RequestCallback<JSONObject> callback) {
    // Both ids are asserted non-null, so putIfNotNull can only skip packageName, which comes from
    // the application context.
    Validator.assertNotNull(subscriptionId, "subscriptionId");
    Validator.assertNotNull(token, "token");
    String url = String.format("%s/google/getSubscription", DalvoMex.restApiUrl);
    // With subscriptionId "s1" and token "t1", the body is {"packageName":"<app
    // package>","subscriptionId":"s1","token":"t1"}.
    JSONObject paramsJson = new JSONDelegate()
        .putIfNotNull("packageName", DalvoMex.getApplicationContext().getPackageName())
        .putIfNotNull("subscriptionId", subscriptionId)
        .putIfNotNull("token", token)
        .build();

    MLRequest request = new MLRequest.Builder()
        .url(url).method(1)
        .body(MLRequest.Body.from(paramsJson))
        .headers(MLHeaders.defaultHeaders())
        .create();

    Command command = Command.createCommand(request,
        new TaskGetSubscription(callback));
    return command;
  }
}
