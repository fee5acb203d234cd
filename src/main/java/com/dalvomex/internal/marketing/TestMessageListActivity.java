/*
 * Hosts the test message list fragment and registers itself as the in-app message display activity
 * while it is in the foreground. A FrameLayout with id 1 serves as the fragment container.
 * onResume sets the registration and onPause clears it.
 */
package com.dalvomex.internal.marketing;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.dalvomex.MLMarketing;

public class TestMessageListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(1);
        setContentView(frameLayout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(frameLayout.getId(), new TestMessageFragment(), "fragment").commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MLMarketing.setInAppMessageDisplayActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MLMarketing.clearInAppMessageDisplayActivity();
    }
}
