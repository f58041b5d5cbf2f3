package prompt;

import android.app.Activity;

/** Asks the player to log in; LoginManager2 opens the login screen on confirm. */
public class LoginPromptDialog extends PromptDialog {
    public LoginPromptDialog(Activity activity) {
        super(activity);
        setTitle("Log in");
        messageView.setText("Log in to keep your game progress safe.");
        confirmButton.setText("Log in");
        cancelButton.setText("Later");
    }
}
