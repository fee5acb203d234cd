/*
 * Bottom input bar of a conversation: a text box with send and album buttons, plus an action strip
 * with a hint and two buttons that replaces the message tools for finished issues. onAttach casts
 * the host activity to AlbumClickCallback and SendMessageCallback, and to ShowDialogCallback if it
 * implements it; clicks are forwarded to the host, and onDetach drops the references. newInstance
 * puts isNewConversation and status into the arguments, onCreate reads them, and onViewCreated
 * uses them to pick which containers and which action are shown.
 */
package com.dalvomex;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvomex.utils.ResourcesUtils;

public class MLInputToolsFragment extends Fragment {

	public static final String EXTRA_IS_NEW_CONVERSATION = "isNewConversation";
	public static final String EXTRA_STATUS = "status";

	/**
	 * Implemented by the host activity; onTextMessageSend receives the typed text, untrimmed, when
	 * send is tapped on an existing conversation.
	 */
	public interface SendMessageCallback {
		public void onTextMessageSend(String text);

		public void onNewIssueCreated(String subject, String contact,
				String info, String content);
	}

	public interface AlbumClickCallback {
		public void onClickAlbum();
	}

	/**
	 * Receives the status the chosen action button asks for: CLOSE_BY_APP_USER, IN_PROGRESS or
	 * CREATED.
	 */
	public interface ShowDialogCallback {
		public void onDialogShowing(MLIssue.Status status);
	}

	private EditText edContent;
	private ImageButton ibSend;
	private ImageButton ibAlbum;
	private View actionContainer;
	private TextView tvActionHint;
	private Button btnAction01;
	private Button btnAction02;
	
	/**
	 * Holds the text box and its buttons; it is hidden for finished statuses.
	 */
	private View msgContainer;

	/**
	 * action when choosing from album.
	 */
	private AlbumClickCallback albumClickCallback;

	private SendMessageCallback sendMessageCallback;

	// Optional; only set when the host activity implements it
	private ShowDialogCallback showDialogCallback;

	private boolean isNewConversation;
	/**
	 * Read from the arguments; onViewCreated switches on it, so it must not be null.
	 */
	private MLIssue.Status status;

	public static MLInputToolsFragment newInstance(boolean isNewConversation,
			MLIssue.Status status) {
		MLInputToolsFragment fragment = new MLInputToolsFragment();
		Bundle extra = new Bundle();
		extra.putBoolean(EXTRA_IS_NEW_CONVERSATION, isNewConversation);
		// The status enum is stored as a Serializable and cast back in onCreate.
		extra.putSerializable(EXTRA_STATUS, status);
		fragment.setArguments(extra);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle extra = getArguments();
		if (extra != null) {
			isNewConversation = extra.getBoolean(EXTRA_IS_NEW_CONVERSATION);
			status = (MLIssue.Status) extra.getSerializable(EXTRA_STATUS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_input_tools"),
				container, false);
	}

	/**
	 * Trims before checking, so text made only of spaces fails too; on failure the field shows the
	 * error and takes focus.
	 */
	private boolean validate() {
		if (TextUtils.isEmpty(edContent.getText().toString().trim())) {
			edContent.setError(ResourcesUtils.str("ml_hc_errMsg_empty_msg"));
			edContent.requestFocus();
			return false;
		}
		return true;
	}

	public void dismissResolvedAction() {
		actionContainer.setVisibility(View.GONE);
	}

	/**
	 * Same as dismissResolvedAction: both only hide the action strip.
	 */
	public void dismissReOpenedAction() {
		actionContainer.setVisibility(View.GONE);
	}

	public void showMsgTools(boolean display) {
		if (display) {
			msgContainer.setVisibility(View.VISIBLE);
		} else {
			msgContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * For RESOLVED: "Not yet" hides the strip and brings the message tools back, so the user can
	 * keep writing.
	 */
	private void showResolvedAction() {
		actionContainer.setVisibility(View.VISIBLE);
		tvActionHint.setText(ResourcesUtils.str("ml_hc_msg_isResolved"));
		btnAction01.setText(ResourcesUtils.str("ml_hc_resolved"));
		btnAction02.setText(ResourcesUtils.str("ml_hc_notYet"));
		btnAction01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Resolved" asks the host, if it listens, to confirm closing the issue as the app user.
				if (showDialogCallback != null) {
					showDialogCallback.onDialogShowing(MLIssue.Status.CLOSE_BY_APP_USER);
				}
			}
		});
		btnAction02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Action，other than sending message.
				dismissResolvedAction();
				showMsgTools(true);
			}
		});
	}

	/**
	 * For REJECTED or CLOSE_BY_SYSTEM; here "Not yet" only hides the strip and leaves the message
	 * tools hidden.
	 */
	public void showReopendAction() {
		actionContainer.setVisibility(View.VISIBLE);
		tvActionHint.setText(ResourcesUtils.str("ml_hc_msg_isReopened"));
		btnAction01.setText(ResourcesUtils.str("ml_hc_reopen"));
		btnAction02.setText(ResourcesUtils.str("ml_hc_notYet"));
		btnAction01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Reopen" asks the host, if it listens, to move the issue back to IN_PROGRESS.
				if (showDialogCallback != null) {
					showDialogCallback.onDialogShowing(MLIssue.Status.IN_PROGRESS);
				}
			}
		});
		btnAction02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Action，other than sending message.
				dismissReOpenedAction();
			}
		});
	}

	/**
	 * For CLOSE_BY_APP_USER; "Not yet" behaves as it does in showReopendAction.
	 */
	public void showCreateNewAction() {
		actionContainer.setVisibility(View.VISIBLE);
		tvActionHint.setText(ResourcesUtils.str("ml_hc_msg_createNewIssue"));
		btnAction01.setText(ResourcesUtils.str("ml_hc_create"));
		btnAction02.setText(ResourcesUtils.str("ml_hc_notYet"));
		btnAction01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Create" asks the host, if it listens, to start a new issue with status CREATED.
				if (showDialogCallback != null) {
					showDialogCallback.onDialogShowing(MLIssue.Status.CREATED);
				}
			}
		});
		btnAction02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Action，other than sending message.
				dismissReOpenedAction();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		edContent = (EditText) ResourcesUtils.find(view, "ml_input_edContent");
		ibSend = (ImageButton) ResourcesUtils.find(view, "ml_input_btnSend");

		actionContainer = ResourcesUtils.find(view, "ml_actionContainer");
		tvActionHint = (TextView) ResourcesUtils.find(view, "ml_tvActionHint");
		btnAction01 = (Button) ResourcesUtils.find(view, "ml_btnAction01");
		btnAction02 = (Button) ResourcesUtils.find(view, "ml_btnAction02");

		View registerContainer = ResourcesUtils.find(view, "ml_input_registerContainer");
		msgContainer = ResourcesUtils.find(view, "ml_input_msgContainer");
		// Hidden first; only the show*Action methods make it visible.
		actionContainer.setVisibility(View.GONE);
		// The register container shows only for a new conversation.
		if (!isNewConversation) {
			registerContainer.setVisibility(View.GONE);
		} else {
			// Show msgContainer when isNewConversation is true.
			showMsgTools(true);
		}

		// Finished statuses swap the message tools for an action strip, and any other status keeps
		// the layout set above. A null status throws NullPointerException here.
		switch (status) {
		case RESOLVED:
			showMsgTools(false);
			showResolvedAction();
			break;
		case REJECTED:
		case CLOSE_BY_SYSTEM:
			showMsgTools(false);
			showReopendAction();
			break;
		case CLOSE_BY_APP_USER:
			showMsgTools(false);
			showCreateNewAction();
			break;
		default:
			break;
		}

		ibSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!validate()) {
					return;
				}

				// For a new conversation a valid tap does nothing more: no callback is called and
				// the text is kept.
				if (!isNewConversation) {
					sendMessageCallback.onTextMessageSend(edContent.getText()
							.toString());
					edContent.setText("");
				}
			}

		});
		ibAlbum = (ImageButton) ResourcesUtils.find(view, "ml_input_ibAlbum");
		ibAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback is set in onAttach, so this click is handled only while the
				// fragment is attached.
				albumClickCallback.onClickAlbum();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that doesn't implement these two interfaces fails here with ClassCastException;
		// ShowDialogCallback is optional.
		albumClickCallback = (AlbumClickCallback) activity;
		sendMessageCallback = (SendMessageCallback) activity;
		if (activity instanceof ShowDialogCallback) {
			showDialogCallback = (ShowDialogCallback) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to the activity it has left.
		albumClickCallback = null;
		sendMessageCallback = null;
		showDialogCallback = null;
	}
}
