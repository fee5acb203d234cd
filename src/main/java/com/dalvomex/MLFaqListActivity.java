/*
 * Hosts the FAQ list fragment and implements its two callbacks, sending a selected section id as
 * the "sectionId" extra to the question list and a search query as the "query" extra to the
 * results screen.
 */
package com.dalvomex;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class MLFaqListActivity extends MLSingleFragmentActivity implements
		MLFaqListFragment.FaqSelectedCallback, MLFaqListFragment.QuerySubmitCallback {

	@Override
	protected Fragment createFragment() {
		return new MLFaqListFragment();
	}

	@Override
	public void onFaqSelected(String faqId) {
		Intent it = new Intent();
		it.putExtra("sectionId", faqId);
		it.setClass(this, MLQuestionListActivity.class);
		startActivity(it);
	}

	@Override
	public void onQuerySubmit(String q) {
		Intent it = new Intent();
		it.setClass(this, MLQuestionQueryResultActivity.class);
		it.putExtra("query", q);
		startActivity(it);
	}
}
