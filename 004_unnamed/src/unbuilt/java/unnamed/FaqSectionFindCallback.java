/*
 * Prepares a section query result for the consumer in val$a. A non-empty result is sorted with
 * MLFaqManager.sortItems and passed with no error. An empty result becomes a not-found error, and
 * a failed query keeps its own error; both pass null sections.
 */
package unnamed;

import com.dalvomex.FindCallback;
import com.dalvomex.MLFaqManager;
import com.dalvomex.MLFaqManager$2;
import com.dalvomex.MLFaqSection;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;

class FaqSectionFindCallback extends FindCallback<MLFaqSection> {
    final MLFaqManager$2 owner;

    FaqSectionFindCallback(MLFaqManager$2 owner) {
        this.owner = owner;
    }

    public void done(List<MLFaqSection> sections, MLException e) {
        if(e == null) {
            if (sections.isEmpty()) {
                e = MLExceptionHandler.notFound();
                sections = null;
            } else {
                MLFaqManager.sortItems(sections);
            }
        } else {
            sections = null;
        }

        this.owner.val$a.internalDone(sections, e);
    }
}
