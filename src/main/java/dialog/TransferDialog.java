/*
 * Reuses PromptDialog with the transfer warning as its message, keeping both of its buttons.
 */
package dialog;

import android.app.Activity;

import prompt.PromptDialog;

import uwl.gtkj.natehmkofru.pr.R;

/** Asks the user to confirm the account transfer, which logs the current account out; confirm calls the listener. */
public class TransferDialog extends PromptDialog {
    public TransferDialog(Activity activity) {
        super(activity);
        messageView.setText(R.string.account_transfer_tip);
    }
}
