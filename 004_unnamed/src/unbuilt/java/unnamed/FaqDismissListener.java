/*
 * Dialog button handler that closes the dialog whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import com.dalvomex.MLFaqListFragment$2;

class FaqDismissListener implements DialogInterface.OnClickListener {
    final MLFaqListFragment$2 owner;

    FaqDismissListener(MLFaqListFragment$2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
