/*
 * Builds command objects for the issue endpoints under DalvoMex.restApiUrl: finding issues by
 * query, creating or updating an issue, and posting a message to an issue. Each method puts a JSON
 * body and the default headers into an MLRequest. It then pairs that request with a task that
 * handles the response and calls the caller's callback. Any JSONException raised while building a
 * body is rethrown through MLExceptionHandler with a label naming the part that failed.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IssueRequests {

  public static Command findIssues(MLQuery<MLIssue> query, long validTime, FindCallback<MLIssue> findCallback) {
    String url = String.format("%s/help/issue/find", DalvoMex.restApiUrl);
    int method = MLRequest.POST;
    JSONObject data;
    try {
      data = query.toREST();
      // A validTime of 0 means no msgValidTime field is added, so the body is just the query's
      // REST form.
      if (validTime != 0) {
        data.put("msgValidTime", validTime);
      }
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("query", e);
    }
    MLRequest request = new MLRequest.Builder()
        .url(url)
        .method(method)
        .body(MLRequest.Body.from(data))
        .headers(MLHeaders.defaultHeaders())
        .build();

    // The command only describes the call; the response goes to an IssueListTask built around
    // findCallback.
    return Command.createCommand(request, new IssueListTask(findCallback));
  }

  public static Command saveIssue(MLIssue object, SaveCallback saveCallback) {
    String objectId = object.getObjectId();
    // With objectId "abc" the URL ends in "/help/issue/abc"; with no id it ends in "/help/issue".
    String url = String.format("%s/help/issue%s", DalvoMex.restApiUrl, null == objectId ? "" : "/" + objectId);
    // new issues are created, existing ones updated
    int method = null == objectId ? MLRequest.POST : MLRequest.PUT;
    // Only changed fields are sent. The same map goes to TaskSave with the object.
    Map<String, FieldOperation> data = object.startSave();
    JSONObject dataJson = object.toJSONObjectForSaving(data, PointerEncodingStrategy.getInstance());

    MLRequest request = new MLRequest.Builder()
        .url(url)
        .method(method)
        .body(MLRequest.Body.from(dataJson))
        .headers(MLHeaders.defaultHeaders())
        .build();

    return Command.createCommand(request, new TaskSave(object, data, saveCallback));
  }

  public static Command saveMessage(MLMessage message, SaveCallback saveCallback) {
    String url = String.format("%s/help/issue/msg/%s", DalvoMex.restApiUrl, message.getIssueId());
    int method = MLRequest.POST;
    JSONObject data = new JSONObject();
    Map<String, FieldOperation> objectChanges;

    try {
      if (message.getContent() != null) {
        data.put("content", message.getContent());
      }
      if (message.getAttachment() != null) {
        JSONArray array = new JSONArray();
        // The single attachment is wrapped in a one-element array under "attach".
        array.put(message.getAttachment());
        data.put("attach", array);
      }
      data.put("msgType", "1");
      // The body holds only content, attachment and msgType. The change map from startSave is
      // passed to TaskSave, not sent.
      objectChanges = message.startSave();
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("msg", e);
    }

    MLRequest request = new MLRequest.Builder()
        .url(url)
        .method(method)
        .body(MLRequest.Body.from(data))
        .headers(MLHeaders.defaultHeaders())
        .build();
    return Command.createCommand(request, new TaskSave(message, objectChanges, saveCallback));
  }

}
