/*
 * Turns each hit of a list response into an MLFaqItem and delivers the collected list to the
 * callback. checkHits rejects a null or empty hits array with a not-found error naming MLFaqItem.
 * addItem builds one item per hit through mergeFromJson and appends it, and deliverResults sends
 * the whole list.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLFaqItem;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FaqItemListParser extends ListResponseHandler {
  /**
   * Items pile up across addItem calls, so one parser instance holds the items of one response.
   */
  private List<MLFaqItem> items = new ArrayList<MLFaqItem>();

  FaqItemListParser(MLCallback<List<MLFaqItem>> cb) {
    super(cb);
  }

  @Override
  void checkHits(JSONArray hits) throws MLException {
    if (null == hits || hits.length() == 0) {
      throw MLExceptionHandler.notFound("MLFaqItem");
    }
  }

  @Override
  void addItem(int idx, JSONObject hit) {
    MLFaqItem item = MLFaqItem.create(MLFaqItem.class);
    item.mergeFromJson(hit);
    items.add(item);
  }

  @Override
  void deliverResults(JSONArray hits) {
    deliver(callback, items);
  }
}
