/*
 * Shows one FAQ entry on a single-fragment screen opened from a lasfaq link. An empty fragment
 * holds the place while the entry is fetched. Then replaceFragment has createFragment build the
 * detail view from the fetched item or from a not-found message.
 */
package com.dalvomex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.ResourcesUtils;

public class MLFaqDialogActivity extends  MLSingleFragmentActivity {
    private MLFaqItem faqItem;
    private String[] pathSegments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState);
        // 先添加空的 fragment，FAQ 加载完成后再替换
        this.addFragment(new MLEmptyFragment());
        Intent intent = this.getIntent();
        if(intent != null && intent.getScheme().startsWith("lasfaq")) {
            pathSegments = intent.getDataString().split("/");
            MLFaqManager.getItem(pathSegments[2], new GetCallback<MLFaqItem>() {

                @Override
                public void done(MLFaqItem item, MLException e) {
                    if(e == null) {
                        faqItem = item;
                        MLFaqDialogActivity.this.replaceFragment();
                    } else {
                        // Clearing pathSegments is how createFragment learns that the fetch
                        // failed.
                        pathSegments = null;
                        MLFaqDialogActivity.this.replaceFragment();
                    }

                }
            });
        }

    }

    @Override
    protected Fragment createFragment() {
        String title = null;
        String content;
        // A non-null pathSegments marks a successful fetch. The templates below are passed only
        // when faqItem was set.
        if (pathSegments != null){
            title = faqItem.getTitle();
            content = faqItem.getContent();
        } else {
            content = ResourcesUtils.str("ml_hc_errMsg_faq_not_exist");
        }
        return MLQuestionDetailFragment.newInstance(title, content, faqItem != null ? faqItem.getUserTemplate() : null, faqItem != null ? faqItem.getCurrentTemplate() : null, true);
    }
}
