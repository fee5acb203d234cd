/*
 * Shows the messages of one issue as a list of chat bubbles and polls the server for new ones.
 * After the activity is created, updateMessages loads the whole issue once, fills messageItems
 * (the list the adapter draws from), records the newest message time and sets isUpdateCompleted.
 * Each onResume makes sure one Timer exists; while the fragment is resumed and that first load has
 * finished, the Timer calls refreshMessages to append newer batches. The adapter picks a left or
 * right layout by fromSelf, draws text or image bubbles, and offers a resend button for messages
 * that have no creation time and are not sending. The host must be an MLActivity implementing
 * FindIssueCallback and ClickChatBubbleCallback, and can call updateUI or updateList to add or
 * redraw rows.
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dalvomex.utils.BitmapUtils;
import com.dalvomex.utils.DeviceInfo;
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

	private String TAG = MLMessagesFragment.class.getName();

	public static final String EXTRA_ISSUE_ID = "issueId";

	/**
	 * Argument key for the issue language; the same key carries the language to the FAQ screen
	 * opened from a link bubble.
	 */
	public static final String EXTRA_ISSUE_LANGUAGE = "issueLangCode";

	private MLActivity activity;
	
	private ConversationAdapter adapter;
	
	/**
	 * ArrayAdapter works on this same list object, so adding or clearing here and then calling
	 * notifyDataSetChanged changes what the list shows.
	 */
	private List<MLMessage> messageItems = new ArrayList<MLMessage>();
		
	private ImageLoader imageLoader;

	private String issueId;

	private String issueLangCode;

	private FindIssueCallback findIssueCallback;

	private ClickChatBubbleCallback clickChatBubbleCallback;
	
	/**
	 * Created once by refresh; while it is non-null polling is already scheduled. Only onDestroy
	 * cancels it and clears it.
	 */
	private Timer refreshTimer;
	
	/**
	 * Period between polls in milliseconds (3000).
	 */
	private static final long INTERVAL_TIME = 3*1000;
	
	/**
	 * Set when the first full load ends, whether it succeeded or not; the Timer task skips polling
	 * until then, so no poll runs before the starting time is known.
	 */
	private boolean isUpdateCompleted;
	
	/**
	 * Creation time of the last message in the newest batch shown. It is the "since" value of each
	 * poll and is saved in onPause.
	 */
	private Date lastFromServerMsgTime;
	
	/**
	 * Written on the main thread in onResume and onPause and read on the Timer's own thread, hence
	 * volatile.
	 */
	private volatile boolean isRunning;
	
	/**
	 * Copy of the newest time, taken right after a batch is appended; each poll sets it back to
	 * null when it starts.
	 */
	private Date lastRefreshTime; 

	/**
	 * Puts the values in the arguments Bundle so onCreate can read them back, including when the
	 * framework re-creates the fragment.
	 */
	public static MLMessagesFragment newInstance(String issueId, String issueLangCode) {

		MLMessagesFragment fragment = new MLMessagesFragment();

		Bundle extra = new Bundle();

		extra.putString(EXTRA_ISSUE_ID, issueId);

		extra.putString(EXTRA_ISSUE_LANGUAGE, issueLangCode);

		fragment.setArguments(extra);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Needed so onOptionsItemSelected receives the home item.
		setHasOptionsMenu(true);
		
		isUpdateCompleted = false;
		
		lastRefreshTime = null;

		Bundle extra = getArguments();

		if (extra != null) {

			issueId = extra.getString(EXTRA_ISSUE_ID);

			issueLangCode = extra.getString(EXTRA_ISSUE_LANGUAGE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The host must be an MLActivity, or this cast throws ClassCastException.
		activity = (MLActivity) getActivity();

		imageLoader = MLUtils.getImageLoader(getActivity());
	
		adapter = new ConversationAdapter(activity, messageItems);

		setListAdapter(adapter);

		// The default ListFragment view supplies the list, progress and empty-text views used by
		// setListShown and setEmptyText.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
			
		super.onActivityCreated(savedInstanceState);

		getListView().setDividerHeight(0);
		
		// Shows the progress view until updateMessages' callback calls setListShown(true).
		setListShown(false);

		// setOverScrollMode exists from API 9, so the check skips it on API 8 and lower.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {

			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		
		updateMessages();
	}
	
	/**
	 * Called on every onResume but returns at once when a Timer already exists, so pausing and
	 * resuming never stacks timers; the task itself checks isRunning, so a paused fragment sends
	 * no polls.
	 */
	private void refresh()
	{
		if(refreshTimer != null)
		{
			return;
		}
		
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
												
				if(isRunning && isUpdateCompleted)
				{
					refreshMessages();
				}
			}
		};
		
		refreshTimer = new Timer();
		// First run after 5000 ms, then one run every 3000 ms (INTERVAL_TIME) on the Timer's
		// background thread.
		refreshTimer.schedule(task, 5*1000, INTERVAL_TIME);	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		isRunning = false;
		
		// Stores the newest server time so it is kept after the fragment is paused; nothing is
		// stored while no message has been seen.
		if(lastFromServerMsgTime != null)
		{
			MLHelpCenter.saveLastFetchMessageTime(lastFromServerMsgTime);
		}
	}
		
	@Override
	public void onResume() {
		super.onResume();
				
		isRunning = true;
		refresh();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(refreshTimer != null)
		{
			// Stops any further runs and ends the Timer's thread.
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	/**
	 * Runs on the Timer thread and asks for messages newer than lastFromServerMsgTime. Example:
	 * since is T1 and a reply ends at T2, so the batch is appended and both times become T2; a
	 * second reply that was also sent with T1 and arrives later is dropped, because since is no
	 * longer equal to T2.
	 */
	private void refreshMessages()
	{
		lastRefreshTime = null;
		// The time this request asks from; a batch appended meanwhile moves lastFromServerMsgTime on.
		final Date since = lastFromServerMsgTime;

		MLIssueManager.findNewMessages(issueId, since, new FindCallback<MLMessage>() {
			
			@Override
			public void done(List<MLMessage> objects, MLException exception) {
				
				// Skips replies that arrive after the activity has gone or is finishing.
				if (activity == null || activity.isFinishing()) { return; }
				
				if(exception != null)
				{
					MLLog.e(TAG, exception);
				}
				else
				{
					// Appends only a non-empty batch whose newest time differs from the last one
					// appended, and only while no other batch was appended since this request was
					// sent: an overlapping response would repeat what that batch holds, and the next
					// poll asks again from the new time.
					if(since == lastFromServerMsgTime && (lastRefreshTime == null || lastFromServerMsgTime == null 
							|| lastRefreshTime.getTime() != lastFromServerMsgTime.getTime()) && objects.size() > 0)
					{
						// Takes the last element's time as the newest, so it relies on the batch
						// being in ascending time order.
						lastFromServerMsgTime = objects.get(objects.size() - 1).getCreatedAt(); 
						
						messageItems.addAll(objects);
						
						adapter.notifyDataSetChanged();
											
						// A separate Date holding the same milliseconds.
						lastRefreshTime = new Date(lastFromServerMsgTime.getTime());
						
						ToastUtils.showToast(activity, ResourcesUtils.str("ml_hc_msg_notifyHasNewMessage"));
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the full issue, replaces the list with its messages, hands the issue to the host and
	 * scrolls to the bottom.
	 */
	private void updateMessages() {

		MLIssueManager.getInBackground(issueId, new GetCallback<MLIssue>() {

			@Override
			public void done(MLIssue issue, MLException exception) {

				// Still marks the load complete, so the Timer is not held back forever.
				if (activity == null || activity.isFinishing() || getView() == null) { 
					isUpdateCompleted = true;
					return; 
				}
				
				setListShown(true);
				
				if (exception != null) {
					
					MLLog.e(TAG, exception);

					// The list stays empty, so the empty text shows in its place.
					setEmptyText(ResourcesUtils.str("ml_hc_msg_notFound"));
					
					isUpdateCompleted = true;
				}
				else
				{
					// Clearing first means that calling this again replaces the rows instead of
					// repeating them.
					messageItems.clear();
					
					List<MLMessage> currMsgs = MLMessage.convertToMessages(issue);
					
					messageItems.addAll(currMsgs);
					
					// With no messages, lastFromServerMsgTime stays null and the first poll passes
					// null as its starting time.
					if(currMsgs != null && currMsgs.size() > 0)
					{
						lastFromServerMsgTime = currMsgs.get(currMsgs.size() - 1).getCreatedAt();
					}
					
					// The host receives the issue wrapped in a one-item list.
					findIssueCallback.onIssueFind(Arrays.asList(issue));
					
					adapter.notifyDataSetChanged();
		
					// Selects the last row so the newest message is visible.
					getListView().setSelection(getListView().getCount() - 1);
					
					// Set last, so polling only starts once the list has been filled.
					isUpdateCompleted = true;

				}
			}
		});
	}

	class ConversationAdapter extends ArrayAdapter<MLMessage> {

		public ConversationAdapter(Context context, List<MLMessage> msgItems) {
			super(context, 0, msgItems);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			final MLMessage message = getItem(position);

			// Chooses the layout by sender; getItemViewType uses the same key, so a recycled
			// convertView always has the matching side's layout.
			if (convertView == null) {
				holder = new ViewHolder();

				if (message.fromSelf) {
					convertView = getActivity().getLayoutInflater().inflate(ResourcesUtils.layout("ml_hc_msg_right"), parent, false);
				} else {
					convertView = getActivity().getLayoutInflater().inflate(ResourcesUtils.layout("ml_hc_msg_left"), parent, false);
				}

				holder.imageChatBubble = (ImageView) ResourcesUtils.find(convertView, "ml_ivChatBubble");
				
				holder.textChatBubble = (TextView) ResourcesUtils.find(convertView, "ml_tvChatBubble");
				
				holder.tvSendTime = (TextView) ResourcesUtils.find(convertView, "ml_tvSendTime");
				
				holder.progressBar = (ProgressBar) ResourcesUtils.find(convertView, "ml_pbSendProgress");
				
				holder.ivSendFailed = (ImageView) ResourcesUtils.find(convertView, "ml_ivSendFailed");

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(message.getCreatedAt() != null)
			{
				String timeString = (String)DateFormat.format("yyyy/MM/dd hh:mm", message.getCreatedAt());
				
				holder.tvSendTime.setText(timeString);
				
				holder.tvSendTime.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.tvSendTime.setVisibility(View.GONE);
			}
						
			// A recycled row may still show the failed icon from another message; processResend
			// shows it again when this message needs it.
			holder.ivSendFailed.setVisibility(View.GONE);

			processChatView(holder, message);			

			return convertView;
		}
		
		/**
		 * Message types other than text and attachment leave the bubble views as they are.
		 */
		private void processChatView(final ViewHolder holder, final MLMessage message) {

			// 0: text message, 1: image message
			switch (message.getType()) {

			case MLMessage.MESSAGE_TEXT:

				processTextBubble(holder, message);

				break;

			case MLMessage.MESSAGE_ATTACHMENT:

				processImageBubble(holder, message);

				break;

			default:

				break;
			}
		}

		/**
		 * Caches the child views of one row, stored as the row view's tag, so each bind avoids
		 * searching for them again.
		 */
		private class ViewHolder {
			
			public TextView textChatBubble;
			
			public ImageView imageChatBubble;
			
			public TextView tvSendTime;
			
			public ImageView ivSendFailed;
			
			public ProgressBar progressBar;
		}

		/**
		 * Shows the failed icon and makes a click re-send the message. With no network the click
		 * does nothing. Otherwise isSending is set and the rows are redrawn, so the bubble shows
		 * progress. With data, the bytes are first uploaded as an MLFile named after the cached
		 * file and the resulting URL is set as the attachment; then the message is added. Every
		 * path clears isSending and redraws when the upload or send finishes.
		 */
		private void processResend(ViewHolder holder, final MLMessage message, final byte[] data)
		{
			holder.ivSendFailed.setVisibility(View.VISIBLE);
			
			holder.ivSendFailed.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(!DeviceInfo.isNetworkAvailable(activity))
					{
						return;
					}
					
					message.isSending = true;
					adapter.notifyDataSetInvalidated();
																				
					if(data != null)
					{							
						String fileName = message.getLocalCachedFileName();
						final MLFile file = new MLFile(fileName, data);
						
						MLFileManager.saveInBackground(file, new SaveCallback() {
							
							@Override
							public void done(MLException exception) {
								if(exception != null)
								{
									MLLog.e(TAG, exception);								
									message.isSending = false;
									adapter.notifyDataSetInvalidated();
								}
								else
								{
									message.setAttachment(file.getUrl());
									
									MLIssueManager.addMessageInBackground(message, new SaveCallback() {
										
										@Override
										public void done(MLException exception) {										
											message.isSending = false;
											adapter.notifyDataSetInvalidated();
											
											if(exception != null)
											{
												MLLog.e(TAG, exception);
											}
										}
									});									
								}
							}
						});
					}
					else
					{
						MLIssueManager.addMessageInBackground(message, new SaveCallback() {
							
							@Override
							public void done(MLException exeception) {
								
								message.isSending = false;
								
								adapter.notifyDataSetInvalidated();
								
								if(exeception != null)
								{
									MLLog.e(TAG, exeception);
								}
								else
								{
									MLLog.i(TAG, "send message successfully");
								}
							}
						});		
					}							
				}
				
			});
		}
		
		/**
		 * The placeholder drawable is set first so a recycled row never shows another message's
		 * picture. The tag records the message this view now belongs to, and the async image
		 * listener checks it.
		 */
		private void processImageBubble(final ViewHolder holder, final MLMessage message) {

			holder.textChatBubble.setVisibility(View.GONE);
			
			holder.imageChatBubble.setVisibility(View.VISIBLE);

			holder.imageChatBubble.setImageDrawable(ResourcesUtils.drawable("ml_hc_icon_loadingpic"));

			// Clears any click listener left from earlier use; it is set again only when the
			// message is not sending.
			holder.imageChatBubble.setOnClickListener(null);
			holder.imageChatBubble.setTag(message);
			
			// Locally cached bytes are decoded at once; otherwise the attachment URL is loaded
			// through Volley's ImageLoader.
			if(message.isCached()) {
				
				String fileName = message.getLocalCachedFileName();
				
				byte[] data = MLHelpCenter.loadCache(fileName); 
				
				Bitmap bitmap = BitmapUtils.decodeByArray(getActivity(), data);
				
				holder.imageChatBubble.setImageBitmap(bitmap);
			}
			else
			{				
				if(message.attachment != null)
				{
					String url = message.attachment;
					
					if (!url.startsWith("http")) {
						url = "http://" + url;
					}
					
					// Passing 0 for both ids means no default or error drawable is set.
					imageLoader.get(url, getImageListener(message, holder.imageChatBubble, 0, 0));
				}
			}			
			
			if(message.isSending) {
				
				holder.progressBar.setVisibility(View.VISIBLE);
				
			} else {
				
				holder.progressBar.setVisibility(View.GONE);
				
				// A missing creation time marks a message the server has not confirmed, so it gets
				// the resend button; cached bytes are passed along so a resend uploads them again.
				if(message.getCreatedAt() == null)
				{
					if(message.isCached())
					{
						String fileName = message.getLocalCachedFileName();
						
						byte[] data = MLHelpCenter.loadCache(fileName);
						
						processResend(holder, message, data);
					}
					else
					{
						processResend(holder, message, null);
					}					
				}
				else
				{
					holder.ivSendFailed.setVisibility(View.GONE);
				}
							
				holder.imageChatBubble.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						holder.imageChatBubble.setEnabled(false);
						clickChatBubbleCallback.onClickImageBubble(message);
						holder.imageChatBubble.setEnabled(true);
					}
				});
			}
		}
		
		private void processTextBubble(final ViewHolder holder, final MLMessage message)
		{
			String content = message.getContent();
			
			if (content.startsWith("lasfaq://")) {

				String[] parts = content.split("/");
				
				final String scheme = parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3];

				String faqTitle = Uri.decode(parts[4]);
				
				Spanned html = Html.fromHtml(ResourcesUtils.str("ml_hc_hint_faq") + "<a href='" + scheme + "'>"+ faqTitle + "</a>");

				holder.textChatBubble.setText(html);

				holder.textChatBubble.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Opens MLFaqDialogActivity with the link scheme as its data, along with
						// the issue language.
						Intent it = new Intent();

						it.setData(Uri.parse(scheme));

						it.putExtra(EXTRA_ISSUE_LANGUAGE, issueLangCode);

						it.setClass(activity, MLFaqDialogActivity.class);

						activity.startActivity(it);
					}

				});

			} else {
				holder.textChatBubble.setText(message.getContent());
				// Removes a link listener that a recycled row might still hold.
				holder.textChatBubble.setOnClickListener(null);
			}
			
			// These settings, the ArrowKeyMovementMethod and re-setting the text as SPANNABLE let
			// the user select the bubble text.
			holder.textChatBubble.setFocusableInTouchMode(true);
			
			holder.textChatBubble.setFocusable(true);
			
			holder.textChatBubble.setClickable(true);
			
			holder.textChatBubble.setLongClickable(true);
			
			holder.textChatBubble.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			
			holder.textChatBubble.setText(holder.textChatBubble.getText(), TextView.BufferType.SPANNABLE);
			
			holder.textChatBubble.setVisibility(View.VISIBLE);
			
			holder.imageChatBubble.setVisibility(View.GONE);			
			
			if(message.isSending) {			
				holder.progressBar.setVisibility(View.VISIBLE);				
			} else {
				holder.progressBar.setVisibility(View.GONE);
				
				if(message.getCreatedAt() == null)
				{
					processResend(holder, message, null);
				}
				else
				{
					holder.ivSendFailed.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public int getItemViewType(int position) {
			// 0 for the sender's own messages (right layout), 1 for others; both values must stay
			// below getViewTypeCount.
			return getItem(position).fromSelf ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			// two different layouts: left and right
			return 2;
		}
		
		/**
		 * Checks the view's tag before setting a bitmap: if the row was recycled for another
		 * message while the image was loading, that response is ignored. setVolleyCached ends true
		 * only when a bitmap arrived, and a call with no bitmap resets it to false.
		 */
		private ImageLoader.ImageListener getImageListener(final MLMessage message,
				final ImageView view, final int defaultImageResId,
				final int errorImageResId) {
			return new ImageLoader.ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					message.setVolleyCached(false);
					if (errorImageResId != 0) {
						view.setImageResource(errorImageResId);
					}
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

					message.setVolleyCached(false);
					if (response.getBitmap() != null) {

						message.setVolleyCached(true);
						if (view.getTag() == message) {
							view.setImageBitmap(response.getBitmap());
						}
					} else if (defaultImageResId != 0) {
						view.setImageResource(defaultImageResId);
					}
				}
			};
		}
		
	}

	/**
	 * Appends one message (for example, one the host has just sent) and scrolls so it is visible.
	 */
	public void updateUI(MLMessage mlMessage) {

		messageItems.add(mlMessage);

		adapter.notifyDataSetChanged();

		getListView().setSelection(getListView().getCount() - 1);
	}

	/**
	 * Redraws every row, for example after a message's isSending flag changes.
	 */
	public void updateList() {
		adapter.notifyDataSetInvalidated();
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// The host must implement both interfaces, or these casts throw ClassCastException.
		findIssueCallback = (FindIssueCallback) activity;

		clickChatBubbleCallback = (ClickChatBubbleCallback) activity;
	}

	@Override
	public void onDetach() {

		super.onDetach();

		findIssueCallback = null;

		clickChatBubbleCallback = null;
	}

	public interface FindIssueCallback {

		void onIssueFind(List<MLIssue> item);
	}

	public interface ClickChatBubbleCallback {

		void onClickImageBubble(MLMessage message);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The home/up item closes the hosting activity.
		if (item.getItemId() == android.R.id.home) {
			
			activity.finish();
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
}
