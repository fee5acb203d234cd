package unnamed;

import com.dalvomex.FindCallback;
import com.dalvomex.MLFaqItem;
import com.dalvomex.MLFaqManager$4;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;

class FaqFirstItemCallback extends FindCallback<MLFaqItem> {
    final MLFaqManager$4 owner;

    FaqFirstItemCallback(MLFaqManager$4 owner) {
        this.owner = owner;
    }

    /**
     * Results reach the consumer only when one is set. An empty list is a not-found error; on
     * success only the first item is delivered and the rest are dropped.
     */
    public void done(List<MLFaqItem> items, MLException e) {
        if(e != null) {
            if(this.owner.val$b != null) {
                this.owner.val$b.internalDone(null, e);
            }

        } else if(this.owner.val$b == null) {
            return;
        } else if(items.isEmpty()) {
            this.owner.val$b.internalDone(null, MLExceptionHandler.notFound());
        } else {
            this.owner.val$b.internalDone(items.get(0), null);
        }
    }
}
