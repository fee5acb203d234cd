/*
 * Passes FAQ item results to the owner's val$b, either as a sorted list with no error or as a null
 * list with an error. An empty successful result is turned into a not-found error, so the consumer
 * never receives an empty list.
 */
package unnamed;

import com.dalvomex.FindCallback;
import com.dalvomex.MLFaqItem;
import com.dalvomex.MLFaqManager;
import com.dalvomex.MLFaqManager$5;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;

class FaqItemListCallback extends FindCallback<MLFaqItem> {
    final MLFaqManager$5 owner;

    FaqItemListCallback(MLFaqManager$5 owner) {
        this.owner = owner;
    }

    public void done(List<MLFaqItem> items, MLException e) {
        if(e == null) {
            if (items.isEmpty()) {
                e = MLExceptionHandler.notFound();
                items = null;
            } else {
                MLFaqManager.sortItems(items);
            }
        } else {
            items = null;
        }
        this.owner.val$b.internalDone(items, e);
    }
}
