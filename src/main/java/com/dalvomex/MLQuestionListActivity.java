/*
 * Shows a question list fragment built from the section id and query string carried on the
 * launching intent. A query submitted through the FAQ list callback goes to the fragment already
 * attached. A chosen question opens in the detail activity, with its title, content and both
 * template strings passed as intent extras.
 */
package com.dalvomex;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class MLQuestionListActivity extends MLSingleFragmentActivity implements MLQuestionListFragment.QuestionSelectedCallback, MLFaqListFragment.QuerySubmitCallback {


    @Override
    protected Fragment createFragment() {
        String sectionId = null;
        String query = null;
        Intent it = getIntent();
        // Either extra may be missing, and then null reaches newInstance for that argument.
        if (it != null) {
            sectionId = it.getStringExtra(MLQuestionListFragment.EXTRA_SECTION_ID);
            query = it.getStringExtra(MLQuestionListFragment.EXTRA_QUERY_STRING);
        }
        return MLQuestionListFragment.newInstance(sectionId, query);
    }

    @Override
    public void onQuerySubmit(String q) {
        // singleFragment is set by bindFragment during onCreate, and the cast assumes it is the
        // question list fragment that createFragment produced.
        MLQuestionListFragment fragment = (MLQuestionListFragment) singleFragment;
        fragment.updateListByQueryString(q);
    }

    @Override
    public void onQuestionSelected(String title, String content, String userTemplate, String currentTemplate) {
        // The detail activity is addressed by class, so the four extras are its only input.
        Intent it = new Intent();
        it.setClass(this, MLQuestionDetailActivity.class);
        it.putExtra(MLQuestionDetailFragment.EXTRA_TITLE, title);
        it.putExtra(MLQuestionDetailFragment.EXTRA_CONTENT, content);
        it.putExtra(MLQuestionDetailFragment.EXTRA_USER_TEMPLATE, userTemplate);
        it.putExtra(MLQuestionDetailFragment.EXTRA_CURRENT_TEMPLATE, currentTemplate);
        startActivity(it);
    }
}
