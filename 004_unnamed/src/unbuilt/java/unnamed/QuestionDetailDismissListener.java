/*
 * Closes the dialog on whichever button is pressed, without calling back into the question detail
 * fragment object it was built with.
 */
package unnamed;

import android.content.DialogInterface;

import com.dalvomex.MLQuestionDetailFragment$2;

class QuestionDetailDismissListener implements DialogInterface.OnClickListener {
    final MLQuestionDetailFragment$2 owner;

    QuestionDetailDismissListener(MLQuestionDetailFragment$2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
