/*
 * Keeps a set of views and marks one as selected: notifySelected selects the given view and
 * unselects every other registered view. Registering a view twice keeps one entry. Passing an
 * unregistered view leaves every registered view unselected.
 */
package com.dalvomex.utils;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class ViewSelectedObserver
{
    private Set<View> set;

    public ViewSelectedObserver() {
        set = new HashSet<View>();
    }
	public void register(View v) {
		set.add(v);
	}

    /**
     * notify selected title
     * @param selectedView
     */
	public void notifySelected(View selectedView) {
		for (View v : set) {
			if (v == selectedView) {
				v.setSelected(true);
			} else {
				v.setSelected(false);
			}
		}
	}

    public void unRegisterAll() {
        set.clear();
    }
}
