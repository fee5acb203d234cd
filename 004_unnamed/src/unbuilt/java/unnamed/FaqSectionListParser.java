/*
 * Converts each hit of a section list response into an MLFaqSection via mergeFromJson and appends
 * it to sections, then delivers that list to the callback. A null or empty hits array is rejected
 * with a not-found error naming MLSection.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLFaqSection;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FaqSectionListParser extends ListResponseHandler {
  private List<MLFaqSection> sections = new ArrayList<MLFaqSection>();

  FaqSectionListParser(MLCallback<List<MLFaqSection>> cb) {
    super(cb);
  }

  @Override
  void checkHits(JSONArray hits) throws MLException {
    if (null == hits || hits.length() == 0) {
      throw MLExceptionHandler.notFound("MLSection");
    }
  }

  @Override
  void addItem(int idx, JSONObject hit) {
    MLFaqSection section = MLFaqSection.create(MLFaqSection.class);
    section.mergeFromJson(hit);
    sections.add(section);
  }

  @Override
  void deliverResults(JSONArray hits) {
    deliver(callback, sections);
  }
}
