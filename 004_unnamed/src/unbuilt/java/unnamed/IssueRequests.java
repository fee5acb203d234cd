/*
 * Builds and starts the issue requests: finding issues, saving an issue and posting a message to
 * an issue. Each one targets DalvoMex.serverUrl with the default headers and returns its
 * RequestTask. Finds are parsed into issues by IssueResponseParser. Saves go through
 * SaveResponseHandler along with the object's pending changes.
 */
package unnamed;

import com.dalvomex.FindCallback;
import com.dalvomex.MLCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLIssue;
import com.dalvomex.MLMessage;
import com.dalvomex.MLQuery;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IssueRequests {

  public static RequestTask getIssues(MLQuery<MLIssue> query, long msgValidTime, FindCallback<MLIssue> callback) {
    String url = String.format("%s/%s", DalvoMex.serverUrl, "help/issue/find");
    int method = 1;

    JSONObject body;
    try {
      body = query.toJson();
      // Zero leaves msgValidTime out of the body; any other value, negative ones included, is
      // sent.
      if (msgValidTime != 0) body.put("msgValidTime", msgValidTime);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("query", e);
    }

    MLRequest request = new MLRequest.Builder()
      .url(url)
      .method(method)
      .body(MLRequest.Body.from(body))
      .headers(MLHeaders.defaultHeaders())
      .create();

    return RequestTask.execute(request, new IssueResponseParser(callback));
  }

  public static RequestTask saveIssue(MLIssue issue, SaveCallback callback) {
    String objectId = issue.getObjectId();
    // An issue with no id is treated as new. A null id gives serverUrl + "/help/issue" with method
    // 1, while id "abc" gives "/help/issue/abc" with method 2.
    boolean post = null == objectId;

    String url = String.format("%s/help/issue%s", DalvoMex.serverUrl, post ? "" : "/" + objectId);
    int method = post ? 1 : 2;

    Map params = issue.getChanges();
    // The same change map builds the body and goes to SaveResponseHandler together with the issue.
    JSONObject data = issue.toJsonForSave(params, ObjectEncoder.get());

    MLRequest request = new MLRequest.Builder()
      .url(url)
      .method(method)
      .body(MLRequest.Body.from(data))
      .headers(MLHeaders.defaultHeaders())
      .create();

    return RequestTask.execute(request, new SaveResponseHandler(issue, params, (MLCallback) callback));
  }


  public static RequestTask saveMessage(MLMessage message, SaveCallback callback) {
    String url = String.format("%s/help/issue/msg/%s", DalvoMex.serverUrl, message.getIssueId());
    int method = 1;
    JSONObject body = new JSONObject();
    try {
      if (message.getContent() != null) {
        body.put("content", message.getContent());
      }
      if (message.getAttachment() != null) {
        JSONArray array = new JSONArray();
        // The one attachment is wrapped in a single-element array under attach; content and attach
        // are each left out when null.
        array.put(message.getAttachment());
        body.put("attach", array);
      }
      body.put("msgType", "1");

      Map params;
      // The body comes from getters rather than this change map, which only goes to the response
      // handler.
      params = message.getChanges();

      MLRequest request = new MLRequest.Builder()
        .url(url)
        .method(method)
        .body(MLRequest.Body.from(body))
        .headers(MLHeaders.defaultHeaders())
        .create();

      return RequestTask.execute(request, new SaveResponseHandler(message, params, (MLCallback) callback));
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("msg", e);
    }
  }
}
