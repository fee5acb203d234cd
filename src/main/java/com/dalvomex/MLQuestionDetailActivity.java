/*
 * Builds the screen's fragment from the launching intent's title, content, userTemplate and
 * currentTemplate extras; each is null when the intent is null or the extra is missing.
 */
package com.dalvomex;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class MLQuestionDetailActivity extends MLSingleFragmentActivity {
	
	@Override
	protected Fragment createFragment() {
		
		Intent it = getIntent();
		
		String title = null;
		
		String content = null;
		
		String userTemplate = null;
		
		String currentTemplate = null;
		
		if(it != null)
		{
			title = it.getStringExtra("title");
			
			content = it.getStringExtra("content");
			
			userTemplate = it.getStringExtra("userTemplate");
			
			currentTemplate = it.getStringExtra("currentTemplate");
		}
		
		return MLQuestionDetailFragment.newInstance(title, content, userTemplate, currentTemplate);
	}
	
}
