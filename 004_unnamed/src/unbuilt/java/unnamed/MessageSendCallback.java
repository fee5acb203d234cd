/*
 * Ends a message send for the messages fragment. It clears the sending flag of val$a and
 * invalidates the adapter before checking the result, so the list refreshes either way. It then
 * logs the error or a success line.
 */
package unnamed;

import com.dalvomex.MLLog;
import com.dalvomex.MLMessagesFragment;
import com.dalvomex.MLMessagesFragment$4;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;

class MessageSendCallback extends SaveCallback {
    final MLMessagesFragment$4 owner;

    MessageSendCallback(MLMessagesFragment$4 owner) {
        this.owner = owner;
    }

    public void done(MLException e) {
        this.owner.val$a.isSending = false;
        MLMessagesFragment.getAdapter(this.owner.val$c.this$0).notifyDataSetInvalidated();
        if(e != null) {
            MLLog.e(MLMessagesFragment.getLogTag(this.owner.val$c.this$0), e);
        } else {
            MLLog.i(MLMessagesFragment.getLogTag(this.owner.val$c.this$0), "send message successfully");
        }

    }
}
