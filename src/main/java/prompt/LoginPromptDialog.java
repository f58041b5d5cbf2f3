/*
 * Sets the login texts on a PromptDialog; the title and the confirm button use the same string.
 * What confirm does depends on whoever sets the listener.
 */
package prompt;

import android.app.Activity;

import uwl.gtkj.natehmkofru.pr.R;

/** Asks the player to log in; LoginManager2 opens the login screen on confirm. */
public class LoginPromptDialog extends PromptDialog {
    public LoginPromptDialog(Activity activity) {
        super(activity);
        setTitle(R.string.login_prompt_log_in);
        messageView.setText(R.string.login_prompt_message);
        confirmButton.setText(R.string.login_prompt_log_in);
        cancelButton.setText(R.string.login_prompt_later);
    }
}
