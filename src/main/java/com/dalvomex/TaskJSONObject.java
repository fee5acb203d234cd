/*
 * Base for requests answered with a single JSON object. execute fetches it, passes it through the
 * command's validateResult, and gives the result to handleResponse, which subclasses override to
 * parse it and report it.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

abstract class TaskJSONObject extends RestTask {

  protected MLCallback callback;

  TaskJSONObject(MLCallback<?> callback) {
    this.callback = callback;
  }

  /**
   * Does nothing by default, so a subclass that doesn't override it never reports success.
   */
  protected void handleResponse(JSONObject validResponse) throws MLException {
  }

  /**
   * Validation runs before handleResponse, so subclasses only see validated responses. Any
   * MLException from fetching, validation or handleResponse goes to onError.
   */
  @Override
  void execute() {
    try {
      JSONObject response = requestJSONObject();
      JSONObject validResponse = command.validateResult(response);
      this.handleResponse(validResponse);
    } catch (MLException e) {
      onError(callback, e);
    }
  }

}
