/*
 * Relays a save result to val$b with no value. On failure it passes the error unchanged. On
 * success it first copies the updatedAt of val$a into its issue-updated time.
 */
package unnamed;

import com.dalvomex.MLIssueManager$5;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;

class IssueUpdateCallback extends SaveCallback {
    final MLIssueManager$5 owner;

    IssueUpdateCallback(MLIssueManager$5 owner) {
        this.owner = owner;
    }

    public void done(MLException e) {
        if(e != null) {
            this.owner.val$b.internalDone(null, e);
        } else {
            this.owner.val$a.setIssueUpdatedAt(this.owner.val$a.getUpdatedAt());
            this.owner.val$b.internalDone(null, null);
        }
    }
}
