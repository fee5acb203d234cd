/*
 * Shows the message input bar of an issue conversation, plus an action prompt whose text and
 * buttons depend on the issue status. The activity must implement the album and send callbacks,
 * and may implement the dialog callback; onAttach stores them and onDetach clears them. The
 * new-conversation flag and the status come in through the argument bundle built by newInstance
 * and are read in onCreate. onViewCreated then looks up the views, hides or shows containers for
 * that status, and wires the send and album buttons. The public show and dismiss methods reach
 * those views, so they work only after onViewCreated has run.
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

    /**
     * Both come from the arguments in onCreate; onViewCreated picks which prompt to show from the
     * status.
     */
    private MLIssue.Status issueStatus;
    private boolean newConversation;
    private EditText contentEdit;
    private AlbumClickCallback albumCallback;
    private SendMessageCallback sendCallback;
    private ImageButton albumButton;
    private ImageButton sendButton;
    private View actionContainer;
    private TextView actionHintView;
    private Button actionButton;
    private Button secondActionButton;
    private View msgToolsContainer;
    /**
     * Stays null unless the activity implements ShowDialogCallback, so every primary action button
     * checks it before calling.
     */
    private ShowDialogCallback dialogCallback;

    /**
     * Bundle keys shared by newInstance and onCreate, so the two must agree.
     */
    public static final String EXTRA_IS_NEW_CONVERSATION = "isNewConversation";
    public static final String EXTRA_STATUS = "status";

    /**
     * The status is stored as a Serializable, which an enum is, and cast back to MLIssue.Status in
     * onCreate.
     */
    public static MLInputToolsFragment newInstance(boolean isNew, MLIssue.Status mStatus) {
        MLInputToolsFragment fragment = new MLInputToolsFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_NEW_CONVERSATION, isNew);
        args.putSerializable(EXTRA_STATUS, mStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // With no arguments, newConversation stays false and issueStatus stays null.
        if (args != null) {
            newConversation = args.getBoolean(EXTRA_IS_NEW_CONVERSATION);
            issueStatus = (MLIssue.Status) args.getSerializable(EXTRA_STATUS);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is looked up by resource name, and attachToRoot is false because the fragment
        // system adds the returned view to the container.
        View v = inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_input_tools"), container, false);
        return v;
    }

    /**
     * Trims before the check, so input of only spaces such as "   " counts as empty: the field
     * shows an error, takes focus, and the result is false.
     */
    private boolean validateInput() {
        String s = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            contentEdit.setError(ResourcesUtils.str("ml_hc_errMsg_empty_msg"));
            contentEdit.requestFocus();
            return false;
        }
        return true;
    }


    /**
     * Hides the same container that dismissReOpenedAction hides; the "not yet" buttons use one or
     * the other.
     */
    public void dismissResolvedAction() {
        actionContainer.setVisibility(View.GONE);
    }

    public void dismissReOpenedAction() {
        actionContainer.setVisibility(View.GONE);
    }

    /**
     * Toggles only the message container; the register container is set separately in
     * onViewCreated.
     */
    public void showMsgTools(boolean flag) {
        if (flag) {
            msgToolsContainer.setVisibility(View.VISIBLE);
        }else {
            msgToolsContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the shared action container with the resolved prompt and replaces any listeners set
     * earlier, since all three prompts reuse the same two buttons.
     */
    private void showResolvedAction() {
        actionContainer.setVisibility(View.VISIBLE);
        actionHintView.setText(ResourcesUtils.str("ml_hc_msg_isResolved"));
        actionButton.setText(ResourcesUtils.str("ml_hc_resolved"));
        secondActionButton.setText(ResourcesUtils.str("ml_hc_notYet"));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialogCallback is set only when the activity implements ShowDialogCallback, so
                // this click does nothing if it does not.
                if (dialogCallback != null) {
                    dialogCallback.onDialogShowing(MLIssue.Status.CLOSE_BY_APP_USER);
                }
            }
        });

        // Choosing "not yet" on a resolved issue hides the prompt and brings back the message
        // tools that onViewCreated hid for this status.
        secondActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissResolvedAction();
                showMsgTools(true);
            }
        });

    }

    /**
     * Same container and buttons as the resolved prompt; the primary button asks the activity to
     * move the issue back to IN_PROGRESS.
     */
    public void showReopendAction() {
        actionContainer.setVisibility(View.VISIBLE);
        actionHintView.setText(ResourcesUtils.str("ml_hc_msg_isReopened"));
        actionButton.setText(ResourcesUtils.str("ml_hc_reopen"));
        secondActionButton.setText(ResourcesUtils.str("ml_hc_notYet"));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogCallback != null) {
                    dialogCallback.onDialogShowing(MLIssue.Status.IN_PROGRESS);
                }
            }
        });
        // Unlike the resolved prompt, this only hides the prompt and leaves the message tools
        // hidden.
        secondActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissReOpenedAction();
            }
        });
    }

    public void showCreateNewAction() {
        actionContainer.setVisibility(View.VISIBLE);
        actionHintView.setText(ResourcesUtils.str("ml_hc_msg_createNewIssue"));
        actionButton.setText(ResourcesUtils.str("ml_hc_create"));
        secondActionButton.setText(ResourcesUtils.str("ml_hc_notYet"));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (dialogCallback != null) {
                    dialogCallback.onDialogShowing(MLIssue.Status.CREATED);
                }
            }
        });
        // Reuses dismissReOpenedAction because it hides the same shared container.
        secondActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissReOpenedAction();
            }
        });
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentEdit = (EditText) ResourcesUtils.find(view, "ml_input_edContent");
        sendButton = (ImageButton) ResourcesUtils.find(view, "ml_input_btnSend");
        actionContainer = ResourcesUtils.find(view, "ml_actionContainer");
        actionHintView = (TextView) ResourcesUtils.find(view, "ml_tvActionHint");
        actionButton = (Button) ResourcesUtils.find(view, "ml_btnAction01");
        secondActionButton = (Button) ResourcesUtils.find(view, "ml_btnAction02");
        View messageToolsContainer = ResourcesUtils.find(view, "ml_input_registerContainer");
        msgToolsContainer = ResourcesUtils.find(view, "ml_input_msgContainer");

        // Starts hidden so that only the statuses handled in the switch below make a prompt
        // visible.
        actionContainer.setVisibility(View.GONE);

        // The register container is shown only for a new conversation; existing ones keep it
        // hidden.
        if (!newConversation) {
            messageToolsContainer.setVisibility(View.GONE);
        }else {
            showMsgTools(true);
        }

        // Statuses that end the conversation swap the message tools for a prompt, for example
        // REJECTED or CLOSE_BY_SYSTEM hide the tools and offer reopening. IN_PROGRESS and CREATED
        // fall to default and leave the tools as set above.
        switch (issueStatus) {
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

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!validateInput()) {
                    return;
                }

                if (!newConversation) {
                    // Sends the text as typed, not trimmed; the field is cleared only after the
                    // callback returns.
                    sendCallback.onTextMessageSend(contentEdit.getText().toString());
                    contentEdit.setText("");
                }
            }
        });

        albumButton = (ImageButton) ResourcesUtils.find(view, "ml_input_ibAlbum");
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                albumCallback.onClickAlbum();
            }
        });
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the activity does not implement these interfaces,
        // so hosting activities must implement both.
        albumCallback = (AlbumClickCallback) activity;
        sendCallback = (SendMessageCallback) activity;

        // Optional callback: without it the prompt buttons that change status do nothing.
        if (activity instanceof ShowDialogCallback) {
            dialogCallback = (ShowDialogCallback) activity;
        }
    }

    @Override public void onDetach() {
        // Clearing the references stops the fragment from holding on to the detached activity.
        super.onDetach();
        albumCallback = null;
        sendCallback = null;
        dialogCallback = null;
    }

    public interface SendMessageCallback {
        public void onTextMessageSend(String text);
        public void onNewIssueCreated(String title, String content, String contact, String userInfo);
    }

    public interface AlbumClickCallback {
        public void onClickAlbum();
    }

    public interface ShowDialogCallback {
        public void onDialogShowing(MLIssue.Status status);
    }
}
