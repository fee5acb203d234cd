/*
 * Opens a single FAQ entry from a link-style intent: an empty list fragment fills the screen while
 * MLFaqManager looks the item up, and the done callback stores the result and calls
 * replaceFragment. createFragment builds the detail view from whatever item is stored.
 */
package com.dalvomex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.ResourcesUtils;

public class MLFaqDialogActivity extends MLSingleFragmentActivity {
  private MLFaqItem faqItem;
  private String[] data;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onLazyCreated(savedInstanceState);
    bindFragment(new MLEmptyFragment());

    Intent it = getIntent();
    if (it != null && it.getScheme().startsWith("lasfaq")) {
      data = it.getDataString().split("/");
      String faqId = data[2];
      MLFaqManager.getItem(faqId, new GetCallback<MLFaqItem>() {

        @Override
        public void done(MLFaqItem item, MLException e) {
          // The real fragment is built once the lookup answers; on an error the item is null.
          faqItem = item;
          replaceFragment();
        }
      });
    }
  }

  @Override
  protected Fragment createFragment() {
    String title = "";
    String content;
    // With no item, as after a failed lookup, the title is empty, the content is the not-found
    // message and both templates are null.
    if (faqItem != null) {
      title = faqItem.getTitle();
      content = faqItem.getContent();
    } else {
      content = ResourcesUtils.str("ml_hc_errMsg_faq_not_exist");
    }
    return MLQuestionDetailFragment.newInstance(title, content, faqItem == null ? null : faqItem.getUserTemplate(),
        faqItem == null ? null : faqItem.getCurrentTemplate(), true);
  }
}
