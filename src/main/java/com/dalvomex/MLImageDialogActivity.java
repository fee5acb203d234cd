/*
 * Hosts MLImageDialogFragment full screen, with no title and a hidden action bar, and passes it
 * the image URL and cached file name read from the launching intent.
 */
package com.dalvomex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Window;

public class MLImageDialogActivity extends MLSingleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		noTitle = true;
		// Requested before super.onCreate, as window features can't be requested once content has
		// been added.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.hide();
		}
	}
	

    @Override
    protected Fragment createFragment() {
        // Both stay null when the intent or extra is absent, and are passed on as they are.
        String url = null;
        String cachedName = null;
        Intent intent = getIntent();
        if (intent != null)
        {
            url = intent.getStringExtra(MLImageDialogFragment.EXTRA_URL);
            cachedName = intent.getStringExtra(MLImageDialogFragment.EXTRA_CACHED_NAME);
        }
        
        return MLImageDialogFragment.newInstance(url, cachedName);
    }

}
