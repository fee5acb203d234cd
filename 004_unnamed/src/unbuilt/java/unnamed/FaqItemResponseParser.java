/*
 * Parses a search response in which each FAQ item sits under a doc key inside the hits array, then
 * delivers the built list to the callback. A missing or empty hits array throws a not-found error,
 * so nothing is delivered from this method.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLFaqItem;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FaqItemResponseParser extends SingleResponseHandler {
    FaqItemResponseParser(MLCallback<List<MLFaqItem>> cb) {
        super(cb);
    }

    @Override
    protected void parseResponse(JSONObject json) throws MLException {
        JSONArray hits = json.optJSONArray("hits");
        if (hits == null || hits.length() == 0) {
            throw MLExceptionHandler.notFound();
        }

        // Parsing is all or nothing.
        List<MLFaqItem> faqItems = parseItems(hits);
        deliver(callback, faqItems);
    }

    private List<MLFaqItem> parseItems(JSONArray array) throws MLException {
        List<MLFaqItem> faqItems = new ArrayList<MLFaqItem>();
        int length = array.length();
        try {
            // If any entry is not an object or has no doc object, the whole parse fails with a
            // JSON parse error and no partial list is returned.
            for (int i = 0; i < length; i++) {
                JSONObject entry = array.getJSONObject(i);
                MLFaqItem item = MLFaqItem.create(MLFaqItem.class);
                item.mergeFromJson(entry.getJSONObject("doc"));
                faqItems.add(item);
            }
        } catch (JSONException jex) {
            throw MLExceptionHandler.parseJsonError(jex);
        }
        return faqItems;
    }
}
