/*
 * Lists FAQ items either for one section or for a full-text search, chosen from the arguments, and
 * reports a tapped item to the host through QuestionSelectedCallback. The host activity must
 * implement both QuestionSelectedCallback and MLFaqListFragment.QuerySubmitCallback, as onAttach
 * casts it to each. Every fetch ends in the callback from getCallback, which either hands the
 * items to the adapter or clears the list and shows a not-found text. Like the question detail,
 * each resume looks up new messages for the last help-center issue, and isResume keeps a late
 * answer from acting after a pause.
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

import com.dalvomex.adapters.MLFaqItemAdapter;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.ResourcesUtils;

import java.util.ArrayList;
import java.util.List;

public class MLQuestionListFragment extends ListFragment {
    private String TAG = MLQuestionListFragment.class.getName();

    public static final String EXTRA_SECTION_ID = "sectionId";
    public static final String EXTRA_QUERY_STRING = "query";

    private MLActivity activity;
    private MLFaqItemAdapter adapter;
    /**
     * Given to the adapter at creation; the error path clears this list and then notifies the
     * adapter.
     */
    private List<MLFaqItem> faqItems = new ArrayList<MLFaqItem>();
    private String sectionId;
    private String query;
    /**
     * Null until the first onResume; onPause sets it false so late lookups do nothing.
     */
    private Boolean isResume;
    private MLActionProvider actionProvider;

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private QuestionSelectedCallback questionSelectedCallback;
    private MLFaqListFragment.QuerySubmitCallback querySubmitCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle extras = getArguments();
        if (extras != null) {
            sectionId = extras.getString(EXTRA_SECTION_ID);
            query = extras.getString(EXTRA_QUERY_STRING);
        }
    }

    public static MLQuestionListFragment newInstance(String sectionId, String query) {
        MLQuestionListFragment fragment = new MLQuestionListFragment();

        Bundle extra = new Bundle();
        extra.putString(EXTRA_SECTION_ID, sectionId);
        extra.putString(EXTRA_QUERY_STRING, query);
        fragment.setArguments(extra);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MLActivity) getActivity();
        actionProvider = new MLActionProvider(activity);
        adapter = new MLFaqItemAdapter(activity, faqItems);
        setListAdapter(adapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(ResourcesUtils.drawable("ml_hc_listview_divider"));
        getListView().setDividerHeight(ResourcesUtils.dimen("ml_hc_listview_divider_height"));
        // The list stays in its loading state until the first fetch answer calls
        // setListShown(true).
        setListShown(false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }

        // A section id wins when both arguments are set; with neither set nothing is fetched and
        // the list stays in its loading state.
        if (!TextUtils.isEmpty(sectionId)) {
            MLFaqManager.findSectionItems(sectionId, getCallback());
        } else if (!TextUtils.isEmpty(query)) {
            updateListByQueryString(query);
        }
    }

    /**
     * Public so the host can run a new search on this fragment; its results arrive through the
     * same callback as the first fetch.
     */
    public void updateListByQueryString(String query) {
        MLFaqManager.fullTextSearchItems(query, getCallback());
    }

    private FindCallback<MLFaqItem> getCallback() {
        return new FindCallback<MLFaqItem>() {
            @Override
            public void done(List<MLFaqItem> items, MLException e) {
                // getView is checked as well because setListShown and setEmptyText need the
                // fragment's view.
                if (activity == null || activity.isFinishing() || getView() == null) {
                    return;
                }
                // Shown before the error check, so both outcomes leave the loading state.
                setListShown(true);
                if (e != null) {
                    MLLog.e(TAG, e);
                    setEmptyText(ResourcesUtils.str("ml_hc_msg_notFound"));
                    faqItems.clear();
                    adapter.notifyDataSetChanged();
                    return;
                }

                updateListView(items);
            }
        };
    }

    private void updateListView(List<MLFaqItem> items) {
        // Successful results go to the adapter's overload that takes the new items.
        adapter.notifyDataSetChanged(items);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item is read from the adapter at the clicked position and only its four texts are
        // passed on.
        MLFaqItem item = adapter.getItem(position);
        questionSelectedCallback.onQuestionSelected(item.getTitle(), item.getContent(), item.getUserTemplate(), item.getCurrentTemplate());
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
            public void done(List<MLMessage> objects, MLException e) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (!isResume) {
                    return;
                }
                // Code 101 resets the count to 0; any other error leaves it unchanged.
                if (e != null && e.getCode() == 101) {
                    actionProvider.setMessageCount(0);
                    return;
                } else if (e != null) {
                    return;
                }
                actionProvider.setMessageCount(objects.size());
                if (MLHelpCenter.shouldAlertNewMessage()) {
                    new AlertDialog.Builder(activity).setMessage(ResourcesUtils.str("ml_hc_msg_notifyHasNewMessage")).setPositiveButton(ResourcesUtils.str("ml_hc_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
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
        // The chain adds the menu, a search view whose submissions go to the host's
        // QuerySubmitCallback, and the contact action, in that order, each call returning the
        // provider.
        actionProvider.provideMenu(inflater, menu).provideSearchView().setQuerySubmitAction(querySubmitCallback).provideContact();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home finishes the whole activity; every item returns true, so no selection reaches
            // other handlers.
            activity.finish();
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the host activity lacks either interface.
        questionSelectedCallback = (QuestionSelectedCallback) activity;
        querySubmitCallback = (MLFaqListFragment.QuerySubmitCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        questionSelectedCallback = null;
        querySubmitCallback = null;
    }

    public interface QuestionSelectedCallback {
        public void onQuestionSelected(String title, String content, String userTemplate, String currentTemplate);
    }
}
