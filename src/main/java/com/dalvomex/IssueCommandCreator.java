/*
 * Builds commands for help-center issues and their messages, each a request under restApiUrl with
 * default headers. Issue queries go to TaskFindIssues. Issue and message saves go to TaskSave
 * together with the change map returned by the object's startSave. JSON building errors are
 * rethrown through MLExceptionHandler.encodeJsonError.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IssueCommandCreator {

    /**
     * A time of 0 adds no msgValidTime; any other value is added to the query JSON under
     * msgValidTime.
     */
    public static Command constructQueryIssues(MLQuery<MLIssue> query, long time, final FindCallback<MLIssue> doneCallback) {
        final String url = String.format("%s//help/issue/find", DalvoMex.restApiUrl);
        // POST
        final int method = MLRequest.POST;
        JSONObject json = null;
        try {
            json = query.toREST();
            if (time != 0) {
                json.put("msgValidTime", time);
            }
        } catch (final JSONException e) {
            throw MLExceptionHandler.encodeJsonError("query", e);
        }
        final MLRequest request = new MLRequest.Builder().url(url).method(method).body(MLRequest.Body.from(json)).headers(MLHeaders.defaultHeaders()).create();
        return Command.createCommand(request, new TaskFindIssues(doneCallback));
    }

    public static Command constructSaveIssue(MLIssue issue, SaveCallback doneCallback) {
        String issueId = issue.getObjectId();
        // With no objectId the path ends at /help/issue. An id such as "abc" gives
        // /help/issue/abc, which pairs with the PUT chosen below.
        final String url = String.format("%s//help/issue%s", DalvoMex.restApiUrl, null == issueId ? "" : ("/" + issueId));

        // POST for a new issue, PUT for an existing one
        final int method = null == issueId ? MLRequest.POST : MLRequest.PUT;

        // The same change map goes into the body and into TaskSave, so the save result is matched
        // to exactly the changes that were sent. beforeSave adds a new issue's defaults (platform,
        // installId) first, as the other 0.8.x save paths do.
        issue.beforeSave();
        final Map<String, FieldOperation> objectChanges = issue.startSave();

        // Only the entries in objectChanges are serialized into the body, with pointers encoded by
        // PointerEncodingStrategy.
        final JSONObject json = issue.toJSONObjectForSaving(objectChanges, PointerEncodingStrategy.getInstance());

        final MLRequest request = new MLRequest.Builder().url(url).method(method).body(MLRequest.Body.from(json)).headers(MLHeaders.defaultHeaders()).create();

        return Command.createCommand(request, new TaskSave(issue, objectChanges, doneCallback));
    }

    /**
     * Builds the message body by hand rather than from the change map. The issue id goes in the
     * path, and content and attach are each sent only when non-null. The single attachment is
     * wrapped in a one-element array, and msgType is always "1".
     */
    public static Command constructAddMessage(MLMessage message, SaveCallback doneCallback) {
        final String url = String.format("%s//help/issue/msg/%s", DalvoMex.restApiUrl, message.getIssueId());
        // POST
        final int method = MLRequest.POST;
        Map<String, FieldOperation> objectChanges;
        final JSONObject json = new JSONObject();
        try {
            if (message.getContent() != null) {
                json.put("content", message.getContent());
            }
            if (message.getAttachment() != null) {
                JSONArray arr = new JSONArray();
                arr.put(message.getAttachment());
                json.put("attach", arr);
            }
            json.put("msgType", "1");
            // startSave runs after the body fields are set; its map goes to TaskSave with the
            // message, though the body is not built from it.
            objectChanges = message.startSave();

        } catch (final JSONException e) {
            throw MLExceptionHandler.encodeJsonError("msg", e);
        }
        final MLRequest request = new MLRequest.Builder().url(url).method(method).body(MLRequest.Body.from(json)).headers(MLHeaders.defaultHeaders()).create();
        return Command.createCommand(request, new TaskSave(message, objectChanges, doneCallback));
    }
}
