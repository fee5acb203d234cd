/*
 * Base activity that hosts exactly one fragment in a container looked up by resource name.
 * onCreate inflates the layout and then binds a fragment, either one the fragment manager already
 * placed in the container or a new one from the subclass's createFragment. singleFragment keeps
 * whichever fragment is bound so that subclasses can call it directly.
 */
package com.dalvomex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dalvomex.utils.ResourcesUtils;

public abstract class MLSingleFragmentActivity extends MLActivity {

    /**
     * Null until a bind or replace method runs, so subclass callbacks that use it depend on that
     * order.
     */
    protected Fragment singleFragment;

    protected abstract Fragment createFragment();

    protected int getLayoutResId() {
        return ResourcesUtils.layout("ml_hc_activity_single_fragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindFragment, because the container id has to exist for
        // the transaction.
        setContentView(getLayoutResId());
        bindFragment();
    }

    /**
     * Sets the layout but attaches no fragment, so a later bindFragment or replaceFragment call
     * must fill the container.
     */
    protected void onLazyCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
    }

    protected void bindFragment() {
        FragmentManager fm = getSupportFragmentManager();
        singleFragment = fm.findFragmentById(ResourcesUtils.id("ml_singleFragmentContainer"));
        // A new fragment is built only when the container is empty, so a fragment restored after
        // recreation is kept and no duplicate is added.
        if (singleFragment == null) {
            singleFragment = createFragment();
            fm.beginTransaction().add(ResourcesUtils.id("ml_singleFragmentContainer"), singleFragment).commit();
        }
    }

    /**
     * Does the same lookup as bindFragment(), and ignores the given fragment if the container
     * already holds one.
     */
    protected void bindFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        singleFragment = fm.findFragmentById(ResourcesUtils.id("ml_singleFragmentContainer"));
        if (singleFragment == null) {
            singleFragment = fragment;
            fm.beginTransaction().add(ResourcesUtils.id("ml_singleFragmentContainer"), singleFragment).commit();
        }
    }


    /**
     * Always creates a fresh fragment and swaps it in; commit is asynchronous, so the fragment is
     * attached later.
     */
    protected void replaceFragment() {
        FragmentManager fm = getSupportFragmentManager();
        singleFragment = createFragment();
        fm.beginTransaction().replace(ResourcesUtils.id("ml_singleFragmentContainer"), singleFragment).commit();
    }
}
