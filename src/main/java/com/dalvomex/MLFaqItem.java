/*
 * Typed read access to an MLObject stored under the class name _FaqItem.
 */
package com.dalvomex;

import java.util.List;
import java.util.Map;

@MLClassName("_FaqItem")
public class MLFaqItem extends MLObject {
  private static final String KEY_DATA = "data";
  private static final String KEY_TITLE = "title";
  private static final String KEY_CONTENT = "content";
  private static final String KEY_USER_TEMPLATE = "userTemplate";
  private static final String KEY_CURRENT_TEMPLATE = "currentTemplate";

  @SuppressWarnings("unchecked")
  public List<Map<String, String>> getData() {
    return getList(KEY_DATA);
  }

  /**
   * Title and content fall back to an empty string when the key is absent, while the two template
   * getters return null instead, which MLFaqDialogActivity passes on unchanged.
   */
  public String getTitle() {
    if (has(KEY_TITLE)) {
      return getString(KEY_TITLE);
    }
    return "";
  }

  public String getContent() {
    if (has(KEY_CONTENT)) {
      return getString(KEY_CONTENT);
    }
    return "";
  }

  public String getUserTemplate() {
    if (has(KEY_USER_TEMPLATE)) {
      return getString(KEY_USER_TEMPLATE);
    }
    return null;
  }

  public String getCurrentTemplate() {
    if (has(KEY_CURRENT_TEMPLATE)) {
      return getString(KEY_CURRENT_TEMPLATE);
    }
    return null;
  }

}
