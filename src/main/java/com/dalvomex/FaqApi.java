/*
 * Builds help-center FAQ requests against DalvoMex.restApiUrl and starts them at once. Each method
 * forms a URL and wraps any JSON body and the default headers into an MLRequest. It pairs that
 * request with a response parser that feeds the caller's FindCallback, then executes the Command
 * and returns it. Section and item queries POST the query's REST form, while search sends the
 * keyword in a GET query string.
 */
package com.dalvomex;

import android.net.Uri;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

class FaqApi {
    public static Command queryFaqSections(MLQuery<MLFaqSection> query, FindCallback<MLFaqSection> callback) {
        String url = String.format("%s/help/faq/section/app", DalvoMex.restApiUrl);

        JSONObject request;
        try {
            request = query.toREST();
        } catch (JSONException e) {
            // The method declares no checked exceptions, so a malformed query surfaces as whatever
            // exception encodeJsonError builds.
            throw MLExceptionHandler.encodeJsonError("query", e);
        }
        Command command = Command.createCommand(new MLRequest.Builder().url(url).method(MLRequest.POST).body
                (MLRequest.Body.from(request)).headers(MLHeaders.defaultHeaders()).build(), new SectionListRequest
                (callback));
        command.execute();
        return command;
    }

    public static Command queryFaqItems(MLQuery<MLFaqItem> query, FindCallback<MLFaqItem> callback) {
        String url = String.format("%s/help/faq/item/find", DalvoMex.restApiUrl);

        JSONObject request;
        try {
            request = query.toREST();
            // Adds the device locale to the serialized query, and put replaces any langCode the
            // query already held.
            request.put("langCode", DeviceInfo.getLocale());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("query", e);
        }
        Command command = Command.createCommand(new MLRequest.Builder().url(url).method(MLRequest.POST).body
                (MLRequest.Body.from(request)).headers(MLHeaders.defaultHeaders()).build(), new FaqItemListTask
                (callback));
        command.execute();
        return command;
    }

    public static Command searchFaqItems(String keyword, FindCallback<MLFaqItem> callback) {
        // Only the keyword is percent-encoded, so a search for "how to" is sent as q=how%20to.
        String url = String.format("%s/help/faq/searchItem?q=%s&platform=1&langCode=%s", DalvoMex.restApiUrl, Uri.encode
                (keyword), DeviceInfo.getLocale());
        Command command = Command.createCommand(new MLRequest.Builder().url(url).method(MLRequest.GET).headers(MLHeaders
                .defaultHeaders()) .build(), new FaqSearchRequest(callback));
        command.execute();
        return command;
    }
}
