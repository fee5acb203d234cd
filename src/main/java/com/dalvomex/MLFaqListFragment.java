/*
 * Shows the app's FAQ sections in a list and forwards taps and searches to the host activity
 * through two callback interfaces set in onAttach. onActivityCreated starts an asynchronous
 * section lookup whose result refills the list the adapter was built with. onResume checks the
 * last issue for new messages, updates the count through the action provider and may show an
 * alert. Both asynchronous results are dropped when the activity is finishing, and the message
 * result also when the fragment has been paused since.
 */
package com.dalvomex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvomex.adapters.MLSectionAdapter;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.ResourcesUtils;

import java.util.ArrayList;
import java.util.List;

public class MLFaqListFragment extends ListFragment {
	private String TAG = MLFaqListFragment.class.getName();

	private MLActivity activity;
	private MLActionProvider actionProvider;
	private MLSectionAdapter adapter;
	/**
	 * The adapter holds this same list, so results are copied into it in place and
	 * notifyDataSetChanged is called; swapping in a new list would leave the adapter on the old
	 * one.
	 */
	private List<MLFaqSection> sectionItems = new ArrayList<MLFaqSection>();

	private FaqSelectedCallback faqSelectedCallback;
	private QuerySubmitCallback querySubmitCallback;

	/**
	 * Null until the first onResume; true between onResume and onPause, and read by the message
	 * callback to ignore answers that arrive after a pause.
	 */
	private Boolean isResume;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (MLActivity) getActivity();
		actionProvider = new MLActionProvider(activity);
		adapter = new MLSectionAdapter(activity, sectionItems);
		setListAdapter(adapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setDivider(ResourcesUtils.drawable("ml_hc_listview_divider"));
		getListView().setDividerHeight(ResourcesUtils.dimen("ml_hc_listview_divider_height"));
		setListShown(false);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		MLFaqManager.findSectionsByAppId(new FindCallback<MLFaqSection>() {

			@Override
			public void done(List<MLFaqSection> sections, MLException e) {
				// The result may arrive after the activity is finishing or the view is gone (e.g. after
				// a rotation), so it is dropped then.
				if (activity != null && !activity.isFinishing() && getView() != null) {
					// The loading state ends in both cases; on error the list stays empty and
					// shows the not-found text.
					setListShown(true);
					if (e != null) {
						MLLog.e(TAG, e);
						setEmptyText(ResourcesUtils.str("ml_hc_msg_notFound"));
					} else {
						sectionItems.clear();
						for (MLFaqSection section : sections) {
							sectionItems.add(section);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MLFaqSection section = adapter.getItem(position);
		// The tapped section's object id goes to the host through the callback set in onAttach,
		// which is null after onDetach.
		faqSelectedCallback.onFaqSelected(section.getObjectId());
	}

	@Override
	public void onResume() {
		super.onResume();
		isResume = true;
		String issueId = MLHelpCenter.getLastIssueId();
		if (TextUtils.isEmpty(issueId)) {
			return;
		}
		MLIssueManager.findNewMessages(issueId, new FindCallback<MLMessage>() {
			@Override
			public void done(List<MLMessage> objects, MLException exception) {
				if (activity != null && !activity.isFinishing() && isResume) {
					// Error code 101 resets the count to zero; any other error is only logged and
					// leaves the count as it was.
					if (exception != null && exception.getCode() == 101) {
						actionProvider.setMessageCount(0);
					} else if (exception != null) {
						MLLog.e(TAG, exception);
					} else {
						actionProvider.setMessageCount(objects.size());
						// The count is updated either way; the alert appears only when
						// MLHelpCenter.shouldAlertNewMessage allows it.
						if (MLHelpCenter.shouldAlertNewMessage()) {
							new AlertDialog.Builder(activity)
									.setMessage(
											ResourcesUtils.str("ml_hc_msg_notifyHasNewMessage"))
									.setPositiveButton(ResourcesUtils.str("ml_hc_ok"),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).create().show();
						}
					}
				}
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		isResume = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Queries typed into the search view go to the host's QuerySubmitCallback, which onAttach
		// has set by the time the menu is created.
		actionProvider.provideMenu(inflater, menu).provideContact().provideSearchView()
				.setQuerySubmitAction(querySubmitCallback);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
		}
		// Every item is reported as handled, including ones that do nothing here.
		return true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement both interfaces; otherwise these casts throw ClassCastException.
		faqSelectedCallback = (FaqSelectedCallback) activity;
		querySubmitCallback = (QuerySubmitCallback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		faqSelectedCallback = null;
		querySubmitCallback = null;
	}

	public interface FaqSelectedCallback {
		public void onFaqSelected(String faqId);
	}

	public interface QuerySubmitCallback {
		public void onQuerySubmit(String q);
	}
}
