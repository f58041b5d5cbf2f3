/*
 * Reuses PromptDialog with the already-bound message and with its cancel button hidden, leaving
 * only the confirm button.
 */
package dialog;

import android.app.Activity;
import android.view.View;

import prompt.PromptDialog;

import uwl.gtkj.natehmkofru.pr.R;

/** Tells the user that the signed-in third-party account is already bound; OK closes it. */
public class ConfirmDialog extends PromptDialog {
    public ConfirmDialog(Activity activity) {
        super(activity);
        messageView.setText(R.string.account_already_bound);
        cancelButton.setVisibility(View.GONE);
    }
}
