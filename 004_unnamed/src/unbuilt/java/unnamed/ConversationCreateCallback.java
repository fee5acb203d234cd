/*
 * Handles the end of a save started from the conversation activity, and does nothing if that
 * activity is finishing. Otherwise it dismisses val$a and logs any error. On success it makes
 * val$b the current issue and replaces the activity with a fresh MLConversationActivity.
 */
package unnamed;

import android.content.Intent;

import com.dalvomex.MLConversationActivity;
import com.dalvomex.MLConversationActivity$6;
import com.dalvomex.MLHelpCenter;
import com.dalvomex.MLLog;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;

class ConversationCreateCallback extends SaveCallback {
    final MLConversationActivity$6 owner;

    ConversationCreateCallback(MLConversationActivity$6 owner) {
        this.owner = owner;
    }

    public void done(MLException e) {
        if(!this.owner.this$0.isFinishing()) {
            this.owner.val$a.dismiss();
            if(e != null) {
                MLLog.e(MLConversationActivity.getLogTag(), e);
            } else {
                MLHelpCenter.setCurrentIssue(this.owner.val$b);
                Intent intent = new Intent();
                intent.setClass(this.owner.this$0, MLConversationActivity.class);
                this.owner.this$0.startActivity(intent);
                // Finishing after startActivity swaps the current screen for the new one instead
                // of stacking it.
                this.owner.this$0.finish();
            }

        }
    }
}
