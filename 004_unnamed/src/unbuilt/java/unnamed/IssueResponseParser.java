/*
 * Builds an MLIssue from each hit of a find response and delivers the collected issues to the
 * callback. A null or empty hits array raises a plain not-found error.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.MLIssue;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class IssueResponseParser extends ListResponseHandler {

  /**
   * addItem fills this list and deliverResults hands it over whole.
   */
  private List<MLIssue> issues = new ArrayList<MLIssue>();

  IssueResponseParser(MLCallback<List<MLIssue>> cb) {
    super(cb);
  }

  @Override
  void checkHits(JSONArray hits) throws MLException {
    if (null == hits || hits.length() == 0) {
      throw MLExceptionHandler.notFound();
    }
  }

  @Override
  void addItem(int idx, JSONObject hit) {
    MLIssue issue = MLIssue.create(MLIssue.class);
    issue.mergeFromJson(hit);
    issues.add(issue);
  }

  @Override
  void deliverResults(JSONArray hits) {
    deliver(callback, issues);
  }
}
