/*
 * Closes the dialog on any button press; the question list fragment object passed at construction
 * is held but the click doesn't touch it.
 */
package unnamed;

import android.content.DialogInterface;

import com.dalvomex.MLQuestionListFragment$2;

class QuestionListDismissListener implements DialogInterface.OnClickListener {
    final MLQuestionListFragment$2 owner;

    QuestionListDismissListener(MLQuestionListFragment$2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
