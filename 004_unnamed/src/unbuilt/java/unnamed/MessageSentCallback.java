/*
 * Finishes the send that MessageAttachmentCallback starts once the attachment is stored, reaching
 * the message and fragment through that parent. It clears the sending flag, invalidates the
 * adapter and logs any error.
 */
package unnamed;

import com.dalvomex.MLLog;
import com.dalvomex.MLMessagesFragment;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;

class MessageSentCallback extends SaveCallback {
    final MessageAttachmentCallback parent;

    MessageSentCallback(MessageAttachmentCallback parent) {
        this.parent = parent;
    }

    public void done(MLException e) {
        this.parent.owner.val$a.isSending = false;
        MLMessagesFragment.getAdapter(this.parent.owner.val$c.this$0).notifyDataSetInvalidated();
        if(e != null) {
            MLLog.e(MLMessagesFragment.getLogTag(this.parent.owner.val$c.this$0), e);
        }

    }
}
