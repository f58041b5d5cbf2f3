/*
 * A single callback for a confirmed dialog; it receives the dialog so the listener can dismiss it.
 */
package dialog;

import android.content.DialogInterface;

/** Called when the user confirms a dialog (the prompt and the account dialogs). */
public interface OnConfirmListener {
    void onConfirm(DialogInterface dialog);
}
