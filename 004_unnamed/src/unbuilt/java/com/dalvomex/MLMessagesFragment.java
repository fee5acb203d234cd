/*
 * Shows the message thread of one issue as a list of left and right chat bubbles, loads the issue
 * once, then polls for newer messages. onCreate reads the issue id and language from the
 * arguments. onCreateView wraps the shared messages list in a MessageAdapter. onActivityCreated
 * shows a progress view and calls loadIssue, whose callback fills the list, records
 * lastMessageDate and sets loaded. From onResume, a timer calls fetchNewMessages while the
 * fragment is both resumed and loaded, and onDestroy cancels it. The host activity is cast to
 * MLActivity, FindIssueCallback, ClickChatBubbleCallback and
 * MLInputToolsFragment.SendMessageCallback.
 */
package com.dalvomex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.ArrowKeyMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvomex.exception.MLException;
import com.dalvomex.external.volley.VolleyError;
import com.dalvomex.external.volley.toolbox.ImageLoader;
import com.dalvomex.utils.BitmapUtils;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ResourcesUtils;
import com.dalvomex.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MLMessagesFragment extends ListFragment {
    private String tag = MLMessagesFragment.class.getName();
    public static final  String         EXTRA_ISSUE_ID       = "issueId";
    public static final  String         EXTRA_ISSUE_LANGUAGE = "issueLangCode";
    private              MLActivity     activity;
    private              MessageAdapter adapter;
    /**
     * The adapter is built on this same list, so adding to it and calling notifyDataSetChanged is
     * how new rows appear.
     */
    private              List<MLMessage> messages = new ArrayList<MLMessage>();
    private FindIssueCallback      findIssueCallback;
    private ClickChatBubbleCallback    clickChatBubbleCallback;
    private String    issueId;
    private String    issueLangCode;
    private ImageLoader imageLoader;

    /**
     * last message date
     */
    private Date      lastMessageDate;
    /**
     * Created once by startPolling and cancelled in onDestroy; pausing does not stop it, only the
     * resumed flag makes its ticks do nothing.
     */
    private Timer     pollTimer;
    /**
     * Set true in every exit of loadIssue's callback, including failures, so polling only begins
     * once the first load has answered.
     */
    private boolean   loaded;
    /**
     * Volatile because onResume and onPause write it on the main thread while the timer task reads
     * it on the timer's own thread.
     */
    private volatile boolean resumed;
    /**
     * Holds a copy of lastMessageDate after a poll appended messages, and is reset to null when
     * the next poll starts; fetchNewMessages compares the two to drop a late duplicate response.
     */
    private Date      pendingFetchTime;

    /**
     * The id and language travel in the arguments bundle, so onCreate can read them back when the
     * fragment is recreated.
     */
    public static MLMessagesFragment newInstance(String issueId, String issueLangCode) {
        MLMessagesFragment f = new MLMessagesFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ISSUE_ID, issueId);
        args.putString(EXTRA_ISSUE_LANGUAGE, issueLangCode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //fill in the options to the app bar
        setHasOptionsMenu(true);
        loaded = false;
        pendingFetchTime = null;
        Bundle bundle = this.getArguments();
        // Without arguments, issueId stays null and is passed to MLIssueManager as it is.
        if (bundle != null) {
            issueId = bundle.getString(EXTRA_ISSUE_ID);
            issueLangCode = bundle.getString(EXTRA_ISSUE_LANGUAGE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an MLActivity, or this cast throws ClassCastException.
        activity = (MLActivity) getActivity();
        imageLoader=MLUtils.getImageLoader(getActivity());
        adapter = new MessageAdapter(activity, messages);
        setListAdapter(adapter);
        // The default ListFragment view includes the progress container that setListShown toggles
        // and the empty-text view used by setEmptyText.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @TargetApi(9)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //disable list view divider
        getListView().setDividerHeight(0);
        //show progress loader view
        setListShown(false);
        // setOverScrollMode exists from API 9, so older devices skip it; the TargetApi annotation
        // covers this guarded call.
        if (Build.VERSION.SDK_INT > 8) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        // Loading starts only now because the callback calls getListView, which needs the created
        // view.
        loadIssue();
    }

    /**
     * Returns early when a timer already exists, so repeated onResume calls never start a second
     * poller.
     */
    private void startPolling() {
        if (pollTimer != null) {
            return;
        }
        TimerTask fetchTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so fetchNewMessages is also called off the main
                // thread.
                if (resumed && loaded) {
                    fetchNewMessages();
                }
            }
        };
        pollTimer = new Timer();
        // The first tick comes 5000 ms after scheduling and the next ones every 3000 ms, e.g. at 5
        // s, 8 s, 11 s.
        pollTimer.schedule(fetchTask, 5000, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // The newest known message time is handed to MLHelpCenter only when at least one message
        // has been seen.
        if (lastMessageDate != null) {
            MLHelpCenter.saveLastMessageTime(lastMessageDate);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        startPolling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pollTimer != null) {
            // Cancelling stops further ticks; clearing the field lets startPolling build a new
            // timer if it is called again.
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Requests the messages newer than lastMessageDate, which is null if the issue had no
     * messages, and appends them to the list.
     */
    private void fetchNewMessages() {
        // Clearing the marker here means only responses to polls started after the last append are
        // compared against it.
        pendingFetchTime = null;
        MLIssueManager.findNewMessages(issueId, lastMessageDate, new FindCallback<MLMessage>() {
            @Override
            public void done(List<MLMessage> newMessages, MLException e) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (e != null) {
                    MLLog.e(tag, e);
                    return;
                }

                /**
                 * In case of existing fetch task, just incoming the last response
                 * Ignore the previous fetch task
                 */
                if (pendingFetchTime != null && lastMessageDate != null && pendingFetchTime.getTime() == lastMessageDate.getTime()) {
                    return;
                }

                // An empty result changes nothing, so lastMessageDate stays where it was for the
                // next poll.
                if (newMessages.size() > 0) {
                    //update last message date
                    lastMessageDate = newMessages.get(newMessages.size() - 1).getCreatedAt();
                    messages.addAll(newMessages);
                    adapter.notifyDataSetChanged();
                    pendingFetchTime = new Date(lastMessageDate.getTime());
                    ToastUtils.showToast(activity, ResourcesUtils.str("ml_hc_msg_notifyHasNewMessage"));
                }
            }
        });
    }

    private void loadIssue() {
        MLIssueManager.getInBackground(issueId, new GetCallback<MLIssue>() {
            @Override
            public void done(MLIssue issue, MLException e) {
                // Loaded is still set when the screen is gone, so polling is not held back by a
                // load whose result cannot be shown.
                if (activity == null || activity.isFinishing() || getView() == null) {
                    loaded = true;
                    return;
                }
                //  如果返回空，显示为空
                setListShown(true);
                if (e != null) {
                    MLLog.e(tag, e);
                    // On failure the list stays empty and shows the not-found text, and polling
                    // still starts because loaded is set.
                    setEmptyText(ResourcesUtils.str("ml_hc_msg_notFound"));
                    loaded = true;
                    return;
                }

                // Clearing first makes the loaded issue replace anything updateUI added while the
                // request was in flight.
                messages.clear();

                List<MLMessage> issueMessages = MLMessage.convertToMessages(issue);
                messages.addAll(issueMessages);

                if (issueMessages != null && issueMessages.size() > 0) {
                    lastMessageDate = issueMessages.get(issueMessages.size() - 1).getCreatedAt();
                }
                // Passes the issue to the host as a one-element list.
                findIssueCallback.onIssueFind(Arrays.asList(issue));


                adapter.notifyDataSetChanged();
                // Scrolls to the last row so the newest message is visible.
                getListView().setSelection(getListView().getCount() - 1);
                loaded = true;
            }
        });
    }

    /**
     * 添加消息到列表，并刷新视图
     *
     * @param message 消息
     */
    public void updateUI(MLMessage message) {
        // Appends one message, redraws and scrolls to the bottom. It needs the list view, so it
        // only works while the view exists.
        messages.add(message);
        adapter.notifyDataSetChanged();
        getListView().setSelection(getListView().getCount() - 1);
    }

    public void updateList() {
        // Invalidating, rather than notifying a change, makes the list rebuild its rows.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement both interfaces, or these casts throw ClassCastException;
        // onDetach clears them again.
        findIssueCallback = (FindIssueCallback) activity;
        clickChatBubbleCallback = (ClickChatBubbleCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        findIssueCallback = null;
        clickChatBubbleCallback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the host activity instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 查找问题回掉接口
     */
    public interface FindIssueCallback {
        /**
         * Called by loadIssue with the issue that was loaded.
         */
        void onIssueFind(List<MLIssue> issues);
    }

    /**
     * 点击图片消息回调
     */
    public interface ClickChatBubbleCallback {
        /**
         * Called when a sent image bubble is tapped.
         */
        void onClickImageBubble(MLMessage message);
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own left or right layout.
     */
    public class MessageAdapter extends ArrayAdapter<MLMessage> {
        public MessageAdapter(Context context, List<MLMessage> messages) {
            super(context, 0, messages);
        }

        /**
         * Caches the row's child views in the row's tag so a recycled row skips the lookups.
         */
        public class ViewHolder {
            public TextView     textView;
            public ImageView    imageView;
            public TextView     timeView;
            public ProgressBar  progressBar;
            public ImageView    failedIcon;

            private ViewHolder() {
            }
        }

        /**
         * Two types make the list recycle right-hand rows only for own messages and left-hand rows
         * only for others, which getView relies on.
         */
        public int getViewTypeCount() {
            // left and right
            return 2;
        }

        /**
         * Must match the layout choice in getView: own messages (fromSelf) get type 0 and the
         * right layout, all others get type 1 and the left layout.
         */
        public int getItemViewType(int pos) {
            MLMessage item = getItem(pos);
            // 0 右边 1 左边
            return item.fromSelf ? 0 : 1;
        }

        /**
         * A recycled view always has the same side as this message because of the view types, so
         * only its contents are rebound.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            final MLMessage message = getItem(i);
            ViewHolder viewHolder;
            if (view==null) {
                viewHolder = new ViewHolder();
                if (message.fromSelf) {
                    view = getActivity().getLayoutInflater().inflate(ResourcesUtils.layout("ml_hc_msg_right"), viewGroup, false);
                } else {
                    view = getActivity().getLayoutInflater().inflate(ResourcesUtils.layout("ml_hc_msg_left"), viewGroup, false);
                }
                viewHolder.imageView = (ImageView) ResourcesUtils.find(view, "ml_ivChatBubble");
                viewHolder.textView=(TextView)ResourcesUtils.find(view,"ml_tvChatBubble");
                viewHolder.timeView = (TextView) ResourcesUtils.find(view, "ml_tvSendTime");
                viewHolder.progressBar = (ProgressBar) ResourcesUtils.find(view, "ml_pbSendProgress");
                viewHolder.failedIcon = (ImageView) ResourcesUtils.find(view, "ml_ivSendFailed");
              view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            if (null!=message.getCreatedAt()) {
                // The pattern uses hh, a 12-hour hour with no AM/PM marker, so 14:05 and 02:05
                // both show as 02:05.
                CharSequence charSequence = DateFormat.format("yyyy/MM/dd hh:mm", message.getCreatedAt());
                viewHolder.timeView.setText(charSequence.toString());
                viewHolder.timeView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.timeView.setVisibility(View.GONE);
            }
            // A recycled row may still show the failed icon from an earlier message, so it is
            // hidden before binding, and the bind methods may show it again.
            viewHolder.failedIcon.setVisibility(View.GONE);

            bindMessage(viewHolder, message);

            return view;
        }

        private void bindMessage(ViewHolder viewHolder, MLMessage message) {
            // Type 0 is bound as text and type 1 as an image; any other type sets only the time.
            switch (message.getType()) {
                case 0:
                    // text
                    bindTextMessage(viewHolder, message);
                    break;
                case 1:
                    // image
                    bindImageMessage(viewHolder, message);
                    break;
                default:
            }
        }

        /**
         * Shows the failed icon; tapping it hands the message and its bytes (null for text or
         * uncached images) to the host's resendFailedMessage.
         */
        private void showResendButton(ViewHolder viewHolder, final MLMessage message, final byte[] data) {
            viewHolder.failedIcon.setVisibility(View.VISIBLE);
            viewHolder.failedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((MLInputToolsFragment.SendMessageCallback) activity).resendFailedMessage(message, data);
                }
            });
        }

        private void bindImageMessage(final ViewHolder viewHolder, final MLMessage message) {
            viewHolder.textView.setVisibility(View.GONE);
            viewHolder.imageView.setVisibility(View.VISIBLE);
            // The placeholder and the cleared click listener stop a recycled row from showing or
            // opening the previous message's image.
            viewHolder.imageView.setImageDrawable(ResourcesUtils.drawable("ml_hc_icon_loadingpic"));
            viewHolder.imageView.setOnClickListener(null);
            // The tag records which message this view now shows; the image listener checks it
            // before setting a downloaded bitmap.
            viewHolder.imageView.setTag(message);


            if (message.isCached()) {
                // A locally cached image is read and decoded synchronously on the main thread.
                byte[] imgData = MLHelpCenter.readFile(message.getLocalCachedFileName());
                Bitmap bitmap = BitmapUtils.decodeByArray(getActivity(), imgData);
                viewHolder.imageView.setImageBitmap(bitmap);
            } else if (null!=message.attachment) {
                String imgUrl = message.attachment;
                if (!imgUrl.startsWith("http")) {
                    imgUrl = "http://" + imgUrl;
                }
                // Zero ids mean the listener sets no default or error image, so the placeholder
                // stays if the download fails.
                imageLoader.get(imgUrl, createImageListener(message, viewHolder.imageView, 0, 0));
            }

            if (message.isSending) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);

                // A message that is not sending and has no creation time gets the resend icon,
                // along with its cached bytes when a local file exists.
                if (null==message.getCreatedAt()) {
                    // 文件缓存，显示重试
                    if (message.isCached()) {
                        showResendButton(viewHolder, message, MLHelpCenter.readFile(message.getLocalCachedFileName()));
                    } else {
                        showResendButton(viewHolder, message, null);
                    }
                } else {
                    viewHolder.failedIcon.setVisibility(View.GONE);
                }

                // Only images that are not sending can be tapped.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Avoid multiple clicks on image view
                        viewHolder.imageView.setEnabled(false);
                        clickChatBubbleCallback.onClickImageBubble(message);
                        viewHolder.imageView.setEnabled(true);
                    }
                });
            }
        }

        private void bindTextMessage(final ViewHolder viewHolder, MLMessage message) {
            String content=message.getContent();
            if (content.startsWith("lasfaq://")) {
                String[] arr = content.split("/");
                final String faqUrl = arr[0] + "/" + arr[1] + "/" + arr[2] + "/" + arr[3];
                String faqTitle = Uri.decode(arr[4]);
                // The FAQ hint text is followed by an HTML link whose text is the title.
                Spanned span = Html.fromHtml(ResourcesUtils.str("ml_hc_hint_faq") + "<a href='" + faqUrl + "'>" + faqTitle + "</a>");
                viewHolder.textView.setText(span);
                viewHolder.textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping opens MLFaqDialogActivity with the FAQ URI as data and the issue
                        // language as an extra.
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(faqUrl));
                        intent.putExtra(EXTRA_ISSUE_LANGUAGE, issueLangCode);
                        intent.setClass(activity, MLFaqDialogActivity.class);
                        activity.startActivity(intent);
                    }
                });
            } else {
                viewHolder.textView.setText(message.getContent());
                // Clears a FAQ click listener left on a recycled row.
                viewHolder.textView.setOnClickListener(null);
            }
            // Lets the bubble take focus and long presses, with a movement method that supports
            // selection.
            viewHolder.textView.setFocusableInTouchMode(true);
            viewHolder.textView.setFocusable(true);
            viewHolder.textView.setClickable(true);
            viewHolder.textView.setLongClickable(true);
            viewHolder.textView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            // Sets the current text again as SPANNABLE so the text has a buffer that selection can
            // work on.
            viewHolder.textView.setText(viewHolder.textView.getText(), TextView.BufferType.SPANNABLE);

            viewHolder.textView.setVisibility(View.VISIBLE);
            viewHolder.imageView.setVisibility(View.GONE);

            if (message.isSending) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);
                // A text message that failed to send is resent from its content, so no bytes are
                // passed.
                if (null==message.getCreatedAt()) {
                    showResendButton(viewHolder, message, null);
                } else {
                    viewHolder.failedIcon.setVisibility(View.GONE);
                }
            }

        }
    }
    /**
     * Builds the callback for one image download, bound to one message and one ImageView.
     */
    private ImageLoader.ImageListener createImageListener(final MLMessage message, final ImageView imageView,
            final int defaultImageResId, final int errorImageResId) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error image
                message.setVolleyCached(false);
                if (errorImageResId != 0) {
                    imageView.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Marks the message as not cached until a response actually carries a bitmap.
                message.setVolleyCached(false);
                if (response.getBitmap() != null) {
                    // success image, then set it
                    message.setVolleyCached(true);
                    // Skips the bitmap if the view was recycled for another message while the
                    // download ran.
                    if (imageView.getTag() == message) {
                        imageView.setImageBitmap(response.getBitmap());
                    }
                } else if (defaultImageResId != 0) {
                    // default image
                    imageView.setImageResource(defaultImageResId);
                }
            }
        };
    }

}
