/*
 * Handles the end of a message save for the conversation activity, unless that activity is
 * finishing. It clears the sending flag on val$a and refreshes the messages list whether or not
 * the save failed, then logs any error.
 */
package unnamed;

import com.dalvomex.MLConversationActivity;
import com.dalvomex.MLConversationActivity$2;
import com.dalvomex.MLLog;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;

class ConversationSaveCallback extends SaveCallback {
    final MLConversationActivity$2 owner;

    ConversationSaveCallback(MLConversationActivity$2 owner) {
        this.owner = owner;
    }

    public void done(MLException e) {
        if(!this.owner.this$0.isFinishing()) {
            this.owner.val$a.isSending = false;
            MLConversationActivity.getMessagesFragment(this.owner.this$0).updateList();
            if(e != null) {
                MLLog.e(MLConversationActivity.getLogTag(), e);
            }

        }
    }
}
