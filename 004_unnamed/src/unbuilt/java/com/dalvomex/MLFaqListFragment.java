/*
 * Lists FAQ sections in a ListFragment. The sections are fetched once the activity exists, the
 * shared sections list is refilled in place and the adapter notified, and a tapped row's object id
 * goes to the host activity. The host must implement FaqSelectedCallback and QuerySubmitCallback,
 * and the second is handed to the search view built in the options menu. On each resume it also
 * asks for new messages of the stored issue and shows their count on the contact action, but only
 * if the fragment is still resumed when they arrive.
 */
package com.dalvomex;

import android.annotation.TargetApi;
import android.app.Activity;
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
    private MLSectionAdapter      sectionAdapter;
    /**
     * The adapter wraps this same list object, so updates must change its contents rather than
     * replace it.
     */
    private List<MLFaqSection>    sections = new ArrayList<MLFaqSection>();
    private MLActivity            activity;
    private String                className = MLFaqListFragment.class.getName();
    private FaqSelectedCallback   faqSelectedCallback;
    private QuerySubmitCallback   querySubmitCallback;
    private MLActionProvider      actionProvider;
    /**
     * Set true in onResume and false in onPause. It is checked when the new-message count arrives,
     * so a reply that comes after pausing is ignored.
     */
    private Boolean               resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host is cast to MLActivity here, and any other activity type throws
        // ClassCastException.
        activity = (MLActivity) getActivity();
        actionProvider = new MLActionProvider(activity);
        sectionAdapter = new MLSectionAdapter(activity, sections);
        setListAdapter(sectionAdapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(9)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(ResourcesUtils.drawable("ml_hc_listview_divider"));
        getListView().setDividerHeight(ResourcesUtils.dimen("ml_hc_listview_divider_height"));
        // Shows the progress view until the section query answers.
        setListShown(false);

        // setOverScrollMode needs API 9, hence the version check and @TargetApi(9).
        if (Build.VERSION.SDK_INT > 8) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        MLFaqManager.findSectionsByAppId(new FindCallback<MLFaqSection>() {

            @Override
            public void done(List<MLFaqSection> results, MLException e) {
                // The reply can arrive after the screen is gone. setListShown and setEmptyText
                // need the view, so the callback stops here.
                if (activity == null || activity.isFinishing() || getView() == null) {
                    return;
                }
                setListShown(true);
                if (e != null) {
                    MLLog.e(className, e);
                    setEmptyText(ResourcesUtils.str("ml_hc_msg_notFound"));
                } else {
                    // Clearing and then adding keeps the list object the adapter holds. The
                    // results are already sorted by MLFaqManager.
                    sections.clear();
                    for (MLFaqSection section : results) {
                        sections.add(section);
                    }
                    sectionAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
        MLFaqSection section = sectionAdapter.getItem(position);
        faqSelectedCallback.onFaqSelected(section.getObjectId());
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        String issueId = MLHelpCenter.getIssueId();
        // With no stored issue id there is no conversation, so no message count is fetched.
        if (TextUtils.isEmpty(issueId)) {
            return;
        }

        MLIssueManager.findNewMessages(issueId, new FindCallback<MLMessage>() {
            @Override
            public void done(List<MLMessage> results, MLException e) {
                if (e == null && resumed) {
                    actionProvider.provideContact().setCount(results.size());
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The query submit callback comes from onAttach, which runs before the options menu is
        // created.
        this.actionProvider.provideMenu(inflater, menu).provideContact().provideSearchView()
                           .setQuerySubmitAction(querySubmitCallback);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
        }

        // Returns true for every item, so no item reaches other handlers; only home has an action.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the activity lacks either interface.
        this.faqSelectedCallback = (FaqSelectedCallback) activity;
        this.querySubmitCallback = (QuerySubmitCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.faqSelectedCallback = null;
        this.querySubmitCallback = null;
    }

    public interface FaqSelectedCallback {
        /**
         * called when a faq item selected
         *
         * @param objectId item's object id
         */
        void onFaqSelected(String objectId);
    }

    public interface QuerySubmitCallback {
        /**
         * called when a search query is submitted
         *
         * @param query the submitted query
         */
        void onQuerySubmit(String query);
    }

}
