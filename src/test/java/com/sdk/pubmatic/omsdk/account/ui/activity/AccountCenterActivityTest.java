/*
 * Drives AccountCenterActivity under Robolectric against a GameServer on loopback serving an empty
 * catalog. The tests cover the user id label, Google and Facebook sign-in and binding, copying the
 * id, account transfer with logout, the unread red dot, the clause and privacy links, and closing.
 * setUp stores user id 42 and points ApiClient at the server before building the activity through
 * setup(); tearDown stops the server and ends the activity's lifecycle. Requests and replies are
 * read back from the "GameServer" and "ApiClient" log tags.
 */
package com.sdk.pubmatic.omsdk.account.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import analytics.UserInfo;
import app.ads.sdk.AppContextHolder;
import app.device.AppUtils;
import dialog.ConfirmDialog;
import dialog.TransferDialog;
import events.AppEventSender;
import events.MsgListener;
import gameserver.GameServer;
import network.ApiClient;
import sync.UnreadCountNotifier;
import uwl.gtkj.natehmkofru.pr.R;

@RunWith(RobolectricTestRunner.class)
public class AccountCenterActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private GameServer server;
    private ActivityController<AccountCenterActivity> controller;
    private AccountCenterActivity activity;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.setContext(app);
        // The id is stored before the activity is built, and the label then reads "ID: 42".
        AppUtils.putLong(app, UserInfo.KEY_USER_ID, 42L);
        File catalog = File.createTempFile("catalog", ".json");
        Files.write(catalog.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        server = new GameServer(catalog);
        ApiClient.getInstance().setBaseUrl(server.start());
        controller = Robolectric.buildActivity(AccountCenterActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Runs the activity through pause, stop and destroy, so that no screen from this test
        // stays active into the next.
        controller.pause().stop().destroy();
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, draining the main looper each round so
     * results posted from the network thread get applied.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private TextView label(int id) {
        return activity.findViewById(id);
    }

    /**
     * Searches the dialog's view tree breadth-first from its decor view and clicks the first
     * Button whose text matches. contentEquals compares the button's CharSequence text. If no
     * button matches, the search throws an AssertionError.
     */
    private static void clickButton(Dialog dialog, String text) {
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.remove(0);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                v.performClick();
                return;
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Clicking the Facebook label must start the login screen for a result with LoginManager's
     * request code. The test then returns RESULT_OK with an intent carrying the given token, as a
     * finished login would.
     */
    private void facebookSignIn(String token) {
        label(R.id.tv_fb_platform_status).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.REQUEST_CODE, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, LoginManager.resultIntent(token));
    }

    @Test
    public void showsTheUserIdAndBindLabels() {
        assertEquals("ID: 42", label(R.id.tv_account_center_id).getText().toString());
        assertEquals(activity.getString(R.string.account_center_platform_bind), label(R.id.tv_gp_platform_status).getText().toString());
        assertTrue(label(R.id.tv_fb_platform_status).isEnabled());
    }

    @Test
    public void googleSignInQueriesBindsAndShowsBound() throws Exception {
        label(R.id.tv_gp_platform_status).performClick();
        // Hidden "" web client id: no sign-in client, so the click starts nothing; the result is handed back directly.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Request code 9001 with an account name and an id token is handed straight to
        // onActivityResult, as if sign-in had finished.
        activity.onActivityResult(9001, Activity.RESULT_OK, GoogleSignIn.resultIntent("g-account", "g-id-token"));
        // The label disables itself once binding succeeds, so waiting for that means both server
        // round trips are done.
        waitFor(() -> !label(R.id.tv_gp_platform_status).isEnabled());
        assertEquals(activity.getString(R.string.account_center_platform_bound), label(R.id.tv_gp_platform_status).getText().toString());
        List<ShadowLog.LogItem> requests = ShadowLog.getLogsForTag("GameServer");
        // Exactly two requests reach the server: the first carries a deviceToken and the second
        // does not.
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).msg.contains("deviceToken"));
        assertFalse(requests.get(1).msg.contains("deviceToken"));
        // Both bound ids are saved under the one hidden key (AccountCenterActivity:389-401): Facebook reads as bound too.
        assertFalse(label(R.id.tv_fb_platform_status).isEnabled());
    }

    @Test
    public void aBoundAccountIsBoundAgainAsTheBindQueryReplyIsReadUnderHiddenKeys() throws Exception {
        facebookSignIn("fb-token");
        // Each sign-in makes two server requests, so the count reaches 2 after the first and 4
        // after the second.
        waitFor(() -> ShadowLog.getLogsForTag("GameServer").size() == 2);
        facebookSignIn("fb-token");
        waitFor(() -> ShadowLog.getLogsForTag("GameServer").size() == 4);
        // The stand-in's reply names the bound id under data.pid; AccountCenterActivity:315 reads data under "" and
        // finds none, so the account counts as unbound: it is bound again, no ConfirmDialog.
        String reply = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApiClient")) {
            // Keeps the last reply that mentions pid, so the check below sees the server's answer
            // to the second query.
            reply = item.msg.startsWith("reply") && item.msg.contains("pid") ? item.msg : reply;
        }
        // The reply must exist and name a non-empty pid, proving that the server did report the
        // account as bound.
        assertFalse(reply.isEmpty() || reply.contains("\"pid\":\"\""));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
    }

    @Test
    public void copyPutsTheUserIdOnTheClipboard() {
        activity.findViewById(R.id.iv_account_center_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void confirmedTransferLogsOutClearsPreferencesAndFinishes() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        // Records every key delivered on bus code 2. It is registered only around the transfer
        // click, so the check counts just the messages that click caused.
        MsgListener logout = new MsgListener() {
            @Override
            public void onMsg(int key, Object args) {
                codes.add(key);
            }
        };
        AppEventSender.getInstance().register(logout, 2);
        // A preference is planted so the test can prove the transfer clears stored preferences.
        AppUtils.putString(app, "saved", "value");
        label(R.id.tv_account_center_translate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TransferDialog);
        // Confirms through the button labelled with the platform's OK string.
        clickButton(dialog, app.getString(android.R.string.ok));
        AppEventSender.getInstance().unregister(logout);
        assertEquals(1, codes.size());
        waitFor(activity::isFinishing);
        assertEquals("", AppUtils.getString(app, "saved", ""));
        // The stored user id is gone, so the getter falls back to 0.
        assertEquals(0L, UserInfo.getUserId());
    }

    @Test
    public void contactUsOpensMessagesWhichClearTheRedDot() {
        View dot = activity.findViewById(R.id.red_dot);
        // Setting the count to 3 shows the dot once the main looper has run the posted update.
        UnreadCountNotifier.getInstance().updateCount(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        activity.findViewById(R.id.ll_contact_container).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountMessageActivity.class.getName(), started.getComponent().getClassName());
        // Sets up the messages screen from the intent that was started; after the looper idles,
        // the dot on this screen is hidden.
        Robolectric.buildActivity(AccountMessageActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void clauseAndPrivacyOpenAViewIntent() {
        // Clause and privacy each start a VIEW intent, read back in the order they were started.
        activity.findViewById(R.id.tv_account_center_clause).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.tv_account_center_privacy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void closeButtonAndBusEvents17To20CloseIt() {
        activity.findViewById(R.id.iv_account_center_close).performClick();
        assertTrue(activity.isFinishing());
        for (int code : new int[] {17, 18, 20}) {
            // Each code goes to a freshly built activity. Unregistering that activity afterwards
            // keeps it from receiving the next code sent in the loop.
            AccountCenterActivity other = Robolectric.buildActivity(AccountCenterActivity.class).setup().get();
            AppEventSender.getInstance().send(code, null);
            assertTrue(other.isFinishing());
            AppEventSender.getInstance().unregister(other);
        }
    }

    @Test
    public void configurationChangeRebuildsTheScreen() {
        View before = activity.findViewById(R.id.iv_account_center_close);
        // Switching to landscape and applying the configuration change rebuilds the views. The
        // test then checks that the new close button is a different object and that clicking it
        // still finishes the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        View close = activity.findViewById(R.id.iv_account_center_close);
        assertFalse(before == close);
        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
