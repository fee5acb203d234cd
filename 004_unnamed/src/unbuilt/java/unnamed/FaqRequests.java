/*
 * Builds and starts the three FAQ requests against DalvoMex.serverUrl, and each returns its
 * running RequestTask. Section and item listing send the query's JSON as the body with method 1
 * and read the reply with list parsers. Search puts the text in the URL, uses method 0 with no
 * body and parses with FaqItemResponseParser. All three send the default headers.
 */
package unnamed;

import android.net.Uri;

import com.dalvomex.FindCallback;
import com.dalvomex.MLFaqItem;
import com.dalvomex.MLFaqSection;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLQuery;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

class FaqRequests {

  public static RequestTask getFaqSections(MLQuery<MLFaqSection> query, FindCallback<MLFaqSection> callback) {
    String url = String.format("%s/%s", DalvoMex.serverUrl, "help/faq/section/app");
    int method = 1;

    JSONObject body;
    try {
      body = query.toJson();
    } catch (JSONException e) {
      // A query that can't be encoded makes this call throw, so the callback never runs.
      throw MLExceptionHandler.encodeJsonError("query", e);
    }

    MLRequest request = new MLRequest.Builder()
      .url(url)
      .method(method)
      .body(MLRequest.Body.from(body))
      .headers(MLHeaders.defaultHeaders())
      .create();

    return RequestTask.execute(request, new FaqSectionListParser(callback));
  }

  public static RequestTask getFaqItems(MLQuery<MLFaqItem> query, FindCallback<MLFaqItem> callback) {
    String url = String.format("%s/%s", DalvoMex.serverUrl, "help/faq/item/find");
    int method = 1;

    JSONObject body;
    try {
      body = query.toJson();
      // Item listing adds the device locale as langCode; section listing does not.
      body.put("langCode", DeviceInfo.getLocale());
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("query", e);
    }

    MLRequest request = new MLRequest.Builder()
      .url(url)
      .method(method)
      .body(MLRequest.Body.from(body))
      .headers(MLHeaders.defaultHeaders())
      .create();

    return RequestTask.execute(request, new FaqItemListParser(callback));
  }

  public static RequestTask searchFaqItems(String queryString, FindCallback<MLFaqItem> callback) {
    // Encoding keeps spaces and reserved characters from breaking the URL, so "a&b c" becomes
    // "a%26b%20c". platform is fixed at 1.
    String q = Uri.encode(queryString);
    String langCode = DeviceInfo.getLocale();
    String url = String.format("%s/help/faq/searchItem?q=%s&platform=1&langCode=%s", DalvoMex.serverUrl, q, langCode);
    MLRequest req = new MLRequest.Builder().url(url).method(0).headers(MLHeaders.defaultHeaders()).create();
    return RequestTask.execute(req, new FaqItemResponseParser(callback));
  }
}
