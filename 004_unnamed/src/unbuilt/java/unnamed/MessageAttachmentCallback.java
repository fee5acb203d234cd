/*
 * Runs after the attachment file for the message in val$a is saved. On failure it logs the error,
 * clears the message's sending flag and invalidates the list adapter. On success it sets the file
 * URL as the message's attachment and then sends the message, and MessageSentCallback handles that
 * result.
 */
package unnamed;

import com.dalvomex.MLFile;
import com.dalvomex.MLIssueManager;
import com.dalvomex.MLLog;
import com.dalvomex.MLMessagesFragment;
import com.dalvomex.MLMessagesFragment$4;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;

class MessageAttachmentCallback extends SaveCallback {
    final MLMessagesFragment$4 owner;
    final MLFile file;

    MessageAttachmentCallback(MLMessagesFragment$4 owner, MLFile file) {
        this.owner = owner;
        this.file = file;
    }

    public void done(MLException e) {
        if(e != null) {
            MLLog.e(MLMessagesFragment.getLogTag(this.owner.val$c.this$0), e);
            this.owner.val$a.isSending = false;
            MLMessagesFragment.getAdapter(this.owner.val$c.this$0).notifyDataSetInvalidated();
        } else {
            this.owner.val$a.setAttachment(this.file.getUrl());
            MLIssueManager.addMessageInBackground(this.owner.val$a, new MessageSentCallback(this));
        }

    }
}
