/*
 * Shows the message screen with a close button that finishes the activity, and sets the unread
 * count to 0 whenever the screen is created.
 */
package com.sdk.pubmatic.omsdk.account.ui.activity;

import android.view.View;

import sync.UnreadCountNotifier;

import uwl.gtkj.natehmkofru.pr.R;

/** The contact-us / messages screen of the account center. Opening it reads the messages, so the unread count drops to 0. */
public class AccountMessageActivity extends AccountBaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_message_layout;
    }

    @Override
    protected void initUi() {
    }

    @Override
    protected void initViewClick() {
        // The close view must exist in this layout, since a null from findViewById would throw
        // here.
        findViewById(R.id.iv_account_message_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initOther() {
        // Runs on every creation, including a re-creation after a configuration change, so the
        // count is zeroed again each time.
        UnreadCountNotifier.getInstance().updateCount(0);
    }
}
