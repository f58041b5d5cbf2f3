/*
 * Builds the dialog's layout in code: a vertical column with the message, the confirm button and
 * the cancel button. The OK and Cancel texts are defaults that subclasses overwrite through the
 * protected fields. Confirm dismisses the dialog before the listener runs. Cancel goes through
 * Dialog.cancel, so any cancel listener fires and the confirm listener does not.
 */
package prompt;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dialog.OnConfirmListener;

/**
 * A message with a confirm and a cancel button, owned by the activity it is shown over (so a caller can
 * tell which activity an open prompt belongs to). Confirm closes it and calls the listener.
 */
public class PromptDialog extends Dialog {
    private OnConfirmListener onConfirmListener;
    protected final TextView messageView;
    protected final Button confirmButton;
    protected final Button cancelButton;

    public PromptDialog(Activity activity) {
        super(activity);
        // Recording the owner is what lets getOwnerActivity report this activity later.
        setOwnerActivity(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels. Example: on a density 2.0 screen, 16 × 2.0 = 32 px; the cast drops any
        // fraction.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        messageView = new TextView(activity);
        // The views carry the standard dialog ids message, button1 and button2, so findViewById
        // finds them under those ids.
        messageView.setId(android.R.id.message);
        confirmButton = new Button(activity);
        confirmButton.setId(android.R.id.button1);
        confirmButton.setText(android.R.string.ok);
        cancelButton = new Button(activity);
        cancelButton.setId(android.R.id.button2);
        cancelButton.setText(android.R.string.cancel);
        root.addView(messageView);
        root.addView(confirmButton);
        root.addView(cancelButton);
        setContentView(root);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is already dismissed when the listener runs. With no listener set,
                // confirm only closes it.
                dismiss();
                if (onConfirmListener != null) {
                    onConfirmListener.onConfirm(PromptDialog.this);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.onConfirmListener = listener;
    }
}
