/*
 * A list fragment that stays in its loading state: it styles the list divider, turns off
 * overscroll on Gingerbread and later, then hides the list with setListShown(false) and never
 * shows it.
 */
package com.dalvomex;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvomex.utils.ResourcesUtils;

public class MLEmptyFragment extends ListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setDivider(ResourcesUtils.drawable("ml_hc_listview_divider"));
		getListView().setDividerHeight(ResourcesUtils.dimen("ml_hc_listview_divider_height"));
		setListShown(false);

		// SDK_INT above FROYO means API 9 or higher, the level that the TargetApi annotation names
		// and where setOverScrollMode exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}
}
