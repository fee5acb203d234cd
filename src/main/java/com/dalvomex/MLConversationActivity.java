/*
 * Runs a help-center conversation screen. On creation it checks for a stored issue id: with none
 * it shows a new-message form; otherwise it shows a placeholder while the issue loads, then a
 * message list and input tools. The fragments call back through the implemented interfaces to send
 * text, attach an image, create an issue, change status or open an image bubble. Outgoing messages
 * are shown at once with a sending flag, then uploaded in the background, after which the flag is
 * cleared and the list refreshed. Sending and status changes read currentIssue, which is set only
 * once the messages fragment reports a found issue through onIssueFind.
 */
package com.dalvomex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ResourcesUtils;

import java.util.List;

public class MLConversationActivity extends MLActivity
        implements MLInputToolsFragment.AlbumClickCallback,
        MLMessagesFragment.FindIssueCallback,
        MLInputToolsFragment.SendMessageCallback,
        MLInputToolsFragment.ShowDialogCallback,
        MLDialogFragment.DialogActionCallback,
        MLMessagesFragment.ClickChatBubbleCallback {
    /**
     * Tag passed to MLLog.e for every error logged here.
     */
    private static final String TAG = MLConversationActivity.class.getName();
    /**
     * Fragment tags let the show methods find fragments already attached to a recreated activity
     * instead of adding duplicates.
     */
    private static final String FRAGMENT_NEW_MESSAGE = "new_message";
    private static final String FRAGMENT_MESSAGE_LIST = "messages_list";
    private static final String FRAGMENT_EMPTY_LIST = "empty";
    private static final String FRAGMENT_INPUT_TOOL = "input_tools";
    /**
     * Tag of the score request dialog shown when the user closes an issue.
     */
    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Taken from the first element passed to onIssueFind; used as the issue id of outgoing
     * messages and as the issue saved on a status change.
     */
    private MLIssue currentIssue;
    /**
     * Set by showMessagesFragment; stays null in new-conversation mode, which onTextMessageSend
     * checks before sending.
     */
    private MLMessagesFragment messageFragment;
    /**
     * Set by showNewConversationFragment; receives the picked image while no issue exists yet.
     */
    private MLNewMessageFragment newMessageFragment;
    private MLInputToolsFragment inputToolsFragment;

    /**
     * Set by displayUI; onActivityResult uses it to choose between handing the image to the form
     * and sending it as a message.
     */
    private boolean isNewConversation;

    /**
     * Milliseconds of the last accepted image-bubble click; 0 means none yet, which turns off the
     * one-second check for the first click.
     */
    private long lastImageBubbleClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before checkAndFetchIssue because the fragments added from there go into holder
        // views looked up by id.
        setContentView(ResourcesUtils.layout("ml_hc_activity_conversation"));

        checkAndFetchIssue();
    }

    /**
     * Builds the screen for one of two modes in a single transaction: a new issue gets only the
     * form in the first holder, an existing issue gets the message list there and the input tools
     * in the second holder.
     */
    private void displayUI(boolean isNewConversation, MLIssue.Status status, String lastIssueId, String issueLangCode) {
        // Also reached from the background fetch callback, so it stops if the activity is already
        // finishing by then.
        if (isFinishing()) {
            return;
        }
        this.isNewConversation = isNewConversation;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (isNewConversation) {
            showNewConversationFragment(transaction);
        } else {
            showMessagesFragment(transaction, lastIssueId, issueLangCode);
            // In this branch isNewConversation is always false, so the tools are created for an
            // existing issue with its status.
            showInputToolsFragment(transaction, isNewConversation, status);
        }

        transaction.commit();
    }

    /**
     * Adds the tools only when no fragment with this tag is present, so repeated calls never stack
     * copies. The field is set to the new or the restored fragment.
     */
    private void showInputToolsFragment(FragmentTransaction transaction, boolean isNewConversation, MLIssue.Status status) {
        Fragment inputFrag = getSupportFragmentManager().findFragmentByTag(FRAGMENT_INPUT_TOOL);
        if (inputFrag == null) {
            inputToolsFragment = MLInputToolsFragment.newInstance(isNewConversation, status);
            transaction.add(ResourcesUtils.id("ml_fragment_holder2"), inputToolsFragment, FRAGMENT_INPUT_TOOL);
        } else {
            inputToolsFragment = (MLInputToolsFragment) inputFrag;
        }
    }

    /**
     * Reuses the list already attached under its tag, so the field points at the live fragment
     * after recreation; otherwise creates one for the issue id and language code.
     */
    private void showMessagesFragment(FragmentTransaction transaction, String issueId, String issueLangCode) {
        Fragment messagesFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_MESSAGE_LIST);
        if (messagesFragment == null) {
            messageFragment = MLMessagesFragment.newInstance(issueId, issueLangCode);
            transaction.add(ResourcesUtils.id("ml_fragment_holder1"), messageFragment, FRAGMENT_MESSAGE_LIST);
        } else {
            messageFragment = (MLMessagesFragment) messagesFragment;
        }
    }

    /**
     * Skips the add if the form is already present under its tag. The field then points at that
     * restored form.
     */
    private void showNewConversationFragment(FragmentTransaction transaction) {
        Fragment newMessageFrag = getSupportFragmentManager().findFragmentByTag(FRAGMENT_NEW_MESSAGE);
        if (newMessageFrag == null) {
            newMessageFragment = new MLNewMessageFragment();
            transaction.add(ResourcesUtils.id("ml_fragment_holder1"), newMessageFragment, FRAGMENT_NEW_MESSAGE);
        } else {
            newMessageFragment = (MLNewMessageFragment) newMessageFrag;
        }

    }

    /**
     * Placeholder shown while the stored issue loads; it is added without a tag check, so each
     * call adds another copy.
     */
    private void showEmptyFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(ResourcesUtils.id("ml_fragment_holder1"), new MLEmptyFragment(), FRAGMENT_EMPTY_LIST);
        transaction.commit();
    }

    /**
     * Looks the placeholder up by tag and removes it; does nothing if it is not attached.
     */
    private void dismissEmptyFragment() {
        Fragment emptyFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_EMPTY_LIST);
        if (emptyFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(emptyFragment);
            transaction.commit();
        }
    }

    /**
     * check if there is a history Issue.
     */
    private void checkAndFetchIssue() {
        final String localIssueId = MLHelpCenter.getLastIssueId();
        // A null id means no stored issue, so the form is shown right away without a fetch.
        if (localIssueId == null) {
            displayUI(true, null, null, null);
        } else {
            showEmptyFragment();
            // For example, with a stored id the placeholder shows, the fetch runs, and on success
            // displayUI(false, status, id, lang) builds the list and tools. An error with code 101
            // clears the stored issue and shows the form; other error codes are only logged.
            MLIssueManager.getInBackground(localIssueId, new GetCallback<MLIssue>() {
                @Override
                public void done(MLIssue issue, MLException e) {
                    dismissEmptyFragment();
                    if (e != null) {
                        MLLog.e(TAG, e);
                        // hit a problem
                        if (e.getCode() == 101) {
                            // remove the local cache and start a new conversation
                            MLHelpCenter.saveCurrentIssue(null);
                            displayUI(true, null, null, null);
                        }
                    } else {
                        // set up the message list and input components
                        displayUI(false, issue.getStatus(), localIssueId, issue.getLangCode());
                    }
                }
            });
        }
    }

    @Override
    public void onClickAlbum() {
        // The picked image comes back to onActivityResult under REQUEST_ATTACHMENT, with its file
        // name in the MLDrawingActivity.EXTRA_FILE_NAME extra.
        Intent it = new Intent();
        it.setClass(this, MLAlbumActivity.class);
        startActivityForResult(it, MLDrawingActivity.REQUEST_ATTACHMENT);
    }

    @Override
    public void onIssueFind(List<MLIssue> issue) {
        // A null or empty list leaves currentIssue as it was; otherwise the first issue becomes
        // current.
        if (issue == null || issue.size() <= 0) {
            return;
        }
        currentIssue = issue.get(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so a cancelled pick does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case MLDrawingActivity.REQUEST_ATTACHMENT:
                    if (isNewConversation) {
                        final String fileName = data.getStringExtra(MLDrawingActivity.EXTRA_FILE_NAME);
                        // With no issue yet the image stays on the form and is uploaded only when
                        // the issue is created.
                        newMessageFragment.updateImage(fileName);
                    } else {
                        final String fileName = data.getStringExtra(MLDrawingActivity.EXTRA_FILE_NAME);
                        // Loads the bytes that MLDrawingActivity.onAttachmentSend cached under
                        // this same name.
                        byte[] cache = MLHelpCenter.loadCache(fileName);
                        final MLMessage mlMessage = new MLMessage();
                        mlMessage.setIssueId(currentIssue.getObjectId());
                        mlMessage.fromSelf = true;
                        mlMessage.isSending = true;
                        mlMessage.setLocalCachedFileName(fileName);
                        // Offline, the message is shown with sending cleared and no upload starts;
                        // break leaves the switch.
                        if (!DeviceInfo.isNetworkAvailable(this)) {
                            mlMessage.isSending = false;
                            messageFragment.updateUI(mlMessage);
                            break;
                        }
                        // Shown before the upload so the bubble appears at once with its sending
                        // flag set.
                        messageFragment.updateUI(mlMessage);
                        final MLFile file = new MLFile(fileName, cache);
                        // Two steps in order: the file is uploaded first, and only its resulting
                        // URL is set as the message attachment before the message itself is added
                        // to the issue.
                        MLFileManager.saveInBackground(file, new SaveCallback() {
                            @Override
                            public void done(MLException exception) {
                                // The callback can arrive after the activity has begun finishing,
                                // so the list is not touched then.
                                if (isFinishing()) {
                                    return;
                                }
                                if (exception != null) {
                                    MLLog.e(TAG, exception);
                                    // A failed upload clears the flag and refreshes the list, and
                                    // the message is never added.
                                    mlMessage.isSending = false;
                                    messageFragment.updateList();
                                    return;
                                }

                                mlMessage.setAttachment(file.getUrl());
                                MLIssueManager.addMessageInBackground(mlMessage, new SaveCallback() {
                                    @Override
                                    public void done(MLException exception) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        // Cleared on both success and failure, so the refreshed
                                        // list no longer shows the message as sending.
                                        mlMessage.isSending = false;
                                        messageFragment.updateList();
                                        if (exception != null) {
                                            MLLog.e(TAG, exception);
                                            return;
                                        }
                                    }
                                });
                            }
                        });
                        // Upload the attachment file, then send message
                    }
                    break;
            }
        }
    }

    @Override
    public void onTextMessageSend(String msg) {
        // No message list exists in new-conversation mode, so text sent then is dropped.
        if (messageFragment == null) {
            return;
        }

        final MLMessage mlMessage = new MLMessage();
        mlMessage.setIssueId(currentIssue.getObjectId());
        mlMessage.setContent(msg);
        mlMessage.fromSelf = true;
        mlMessage.isSending = true;
        // Same offline rule as for image messages: shown with sending cleared and not uploaded.
        if (!DeviceInfo.isNetworkAvailable(this)) {
            mlMessage.isSending = false;
            messageFragment.updateUI(mlMessage);
            return;
        }
        messageFragment.updateUI(mlMessage);
        MLIssueManager.addMessageInBackground(mlMessage, new SaveCallback() {
            @Override
            public void done(MLException exception) {
                if (isFinishing()) {
                    return;
                }
                mlMessage.isSending = false;
                messageFragment.updateList();
                if (exception != null) {
                    MLLog.e(TAG, exception);
                    return;
                }
            }
        });
    }

    /**
     * Shows a spinner straight away and returns it so each save path can dismiss it when its
     * callback runs; if the dialog is cancelled, its listener also cancels MLFileManager work.
     */
    private ProgressDialog createProgressDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgress(0);
        progressDialog.setMessage("Load...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MLFileManager.cancel();
                dialog.cancel();
            }
        });
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public void onNewIssueCreated(String username, String email, String title, final String fileName) {
        final MLIssue issue = new MLIssue();
        issue.setTitle(title);
        issue.setContent(title);
        issue.setUserInfo(username, email);
        final ProgressDialog progressDialog = createProgressDialog();
        // With no attachment the issue is saved directly; both paths dismiss the dialog once their
        // last save finishes.
        if (TextUtils.isEmpty(fileName)) {
            progressDialog.show();

            MLIssueManager.saveInBackground(issue, new SaveCallback() {
                @Override
                public void done(MLException exception) {
                    if (isFinishing()) {
                        return;
                    }
                    progressDialog.dismiss();
                    if (exception != null) {
                        MLLog.e(TAG, exception);
                    } else {
                        // On success the issue is stored as current and the activity restarts
                        // itself, so onCreate runs checkAndFetchIssue again.
                        MLHelpCenter.saveCurrentIssue(issue);
                        Intent it = new Intent();
                        it.setClass(MLConversationActivity.this, MLConversationActivity.class);
                        startActivity(it);
                        finish();
                    }

                }
            });
        } else {
            progressDialog.show();

            // With an attachment the cached bytes are uploaded first and the issue is saved only
            // after the file URL has been added to it.
            byte[] cache = MLHelpCenter.loadCache(fileName);
            final MLFile file = new MLFile(fileName, cache);
            MLFileManager.saveInBackground(file, new SaveCallback() {

                @Override
                public void done(MLException exception) {
                    if (isFinishing()) {
                        return;
                    }
                    // A failed upload dismisses the dialog and logs the error; the issue is not
                    // saved and the form stays shown.
                    if (exception != null) {
                        progressDialog.dismiss();
                        MLLog.e(TAG, exception);
                    } else {
                        issue.addAttach(file.getUrl());
                        MLIssueManager.saveInBackground(issue, new SaveCallback() {
                            @Override
                            public void done(MLException exception) {
                                if(isFinishing()) {
                                    return;
                                }
                                progressDialog.dismiss();
                                if (exception != null) {
                                    MLLog.e(TAG, exception);
                                } else {
                                    MLHelpCenter.saveCurrentIssue(issue);
                                    Intent it = new Intent();
                                    it.setClass(MLConversationActivity.this, MLConversationActivity.class);
                                    startActivity(it);
                                    finish();
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    @Override
    public void onDialogShowing(MLIssue.Status status) {
        switch (status) {
            // Reopening updates the status locally, hides the resolved action, shows the message
            // tools again, and saves in the background with errors only logged.
            case IN_PROGRESS:
                currentIssue.changeStatus(status);
                inputToolsFragment.dismissResolvedAction();
                inputToolsFragment.showMsgTools(true);

                MLIssueManager.saveInBackground(currentIssue, new SaveCallback() {
                    @Override
                    public void done(MLException exception) {
                        if (exception != null) {
                            MLLog.e(TAG, exception);
                        }
                    }
                });
                break;
            // Closing saves the status, hides the message tools, asks for a score and then offers
            // to start a new issue.
            case CLOSE_BY_APP_USER:
                currentIssue.changeStatus(status);
                inputToolsFragment.dismissResolvedAction();

                MLIssueManager.saveInBackground(currentIssue, new SaveCallback() {
                    @Override
                    public void done(MLException exception) {
                        if (exception != null) {
                            MLLog.e(TAG, exception);
                        }
                    }
                });
                inputToolsFragment.showMsgTools(false);
                // Button clicks on this dialog arrive in onDialogLeftButtonClicked and
                // onDialogRightButtonClicked.
                MLDialogFragment fragment = MLDialogFragment.newInstance(ResourcesUtils.str("ml_hc_msg_requestScore"), ResourcesUtils.str("ml_hc_later"), ResourcesUtils.str("ml_hc_score"));
                fragment.show(this.getSupportFragmentManager(), FRAGMENT_DIALOG);
                inputToolsFragment.showCreateNewAction();
                break;
            case CREATED:
                // user select the start new
                MLHelpCenter.saveCurrentIssue(null);
                Intent it = new Intent();
                it.setClass(MLConversationActivity.this, MLConversationActivity.class);
                startActivity(it);
                finish();
                break;
        }
    }

    @Override
    public void onDialogLeftButtonClicked(Dialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onDialogRightButtonClicked(Dialog dialog) {
        // The right button dismisses like the left one, then runs the score callback registered
        // with MLHelpCenter, if any.
        onDialogLeftButtonClicked(dialog);
        if (MLHelpCenter.getOnScoreClickedCallback() != null) {
            MLHelpCenter.getOnScoreClickedCallback().onScoreClicked();
        }
    }

    @Override
    public void onClickImageBubble(MLMessage message) {
        // Ignore clicks within a second of the previous one
        long currentImageClick = System.currentTimeMillis();
        // Example: clicks at 5000 and 5600 ms; the second is ignored since 600 < 1000 and does not
        // update the timestamp, so a click at 6100 ms is measured from 5000, giving 1100, and is
        // accepted.
        if (lastImageBubbleClickTime != 0) {
            long interval = currentImageClick - lastImageBubbleClickTime;
            if (interval < 1000) {
                return;
            }
        }
        lastImageBubbleClickTime = currentImageClick ;

        Intent it = new Intent();
        it.setClass(this, MLImageDialogActivity.class);
        // A locally cached file is preferred over the remote URL; if neither applies, the viewer
        // starts with no image extra.
        if (message.isCached()) {
            it.putExtra("cachedName", message.getLocalCachedFileName());
        } else if (message.isVolleyCached()) {
            it.putExtra("url", message.attachment);
        }
        startActivity(it);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
