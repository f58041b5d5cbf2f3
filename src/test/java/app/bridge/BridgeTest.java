/*
 * Tests the bridge between the SDK and the host app. LogSink holds events until a callback is set,
 * LoginManager2.initialize attaches the host callback, and ActivityMessenger parses JSON messages
 * and routes them by code to listeners registered on AppEventSender, delivering them only when the
 * main looper runs. LoginManager2 also shows a login prompt on resume while a stored flag is set.
 * setUp detaches the callback and clears LogSink, which is shared between tests.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.sdk.pubmatic.omsdk.account.ui.activity.AccountLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.device.AppUtils;
import events.AppEventSender;
import events.MsgListener;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final List<String> hostGot = new ArrayList<>();
    /**
     * Records only the message text, ignores the name, and reports every event as handled.
     */
    private final BaseEventCallback host = new BaseEventCallback() {
        @Override
        protected boolean dispatch(String name, String message) {
            hostGot.add(message);
            return true;
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogSink.getInstance().setCallback(null);
        LogSink.getInstance().clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostCallbackReceivesSdkEventsIncludingThoseSentBeforeInitialize() {
        LogSink.getInstance().sendOwnedPurchases("[{\"id\":\"1\"}]");
        LoginManager2.getInstance().initialize(activity, host);
        LogSink.getInstance().sendProducts("[{\"sku\":\"gems\"}]");
        LogSink.getInstance().error("no fill");
        // The event sent before initialize arrives first, so held events keep their order ahead of
        // later ones.
        assertEquals("[[{\"id\":\"1\"}], [{\"sku\":\"gems\"}], no fill]", hostGot.toString());
    }

    @Test
    public void clearDropsEventsTheHostHasNotYetReceived() {
        LogSink.getInstance().sendPurchaseUpdates("[1]");
        // The event is held while no callback is set, and clear discards it, so attaching the host
        // afterwards delivers nothing.
        LogSink.getInstance().clear();
        LogSink.getInstance().setCallback(host);
        assertTrue(hostGot.isEmpty());
    }

    @Test
    public void gameMessageReachesTheListenerOfItsCode() {
        LoginManager2.getInstance().initialize(activity, host);
        final List<Object> got = new ArrayList<>();
        MsgListener listener = (key, args) -> got.add(args);
        AppEventSender.getInstance().register(listener, 5);
        assertTrue(ActivityMessenger.sendMessage(activity, "{\"code\":5,\"data\":37}"));
        // sendMessage returns true as soon as a listener for code 5 exists, but delivery is
        // posted, so nothing arrives until idle.
        assertTrue(got.isEmpty());
        idle();
        // The "data" value reaches the listener as its args, here the Integer 37.
        assertEquals(37, got.get(0));
        ActivityMessenger.postMessage(activity, "{\"code\":5,\"action\":\"a\",\"body\":\"{}\"}");
        idle();
        // A message with action and body reaches the listener as a protocol.Response that carries
        // the body string.
        assertEquals("{}", ((protocol.Response) got.get(1)).body);
        AppEventSender.getInstance().unregister(listener);
    }

    @Test
    public void messageWithoutListenerOrUnreadableIsRefused() {
        // Both a code with no listener and text that is not JSON return false rather than
        // throwing.
        assertFalse(ActivityMessenger.sendMessage(activity, "{\"code\":99}"));
        assertFalse(ActivityMessenger.sendMessage(activity, "not json"));
    }

    @Test
    public void loginPromptShowsOnceAndConfirmOpensLoginScreen() {
        // The same decoded key LoginManager2 reads for its prompt flag.
        String flag = LookupStrings.StringDecoder.decode("", "");
        LoginManager2 manager = LoginManager2.getInstance();
        manager.initialize(activity, host);
        AppUtils.putBoolean(activity, flag, true);
        manager.onResume(activity);
        manager.onResume(activity);
        idle();
        // Two resumes with the flag set still give only one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity, dialog.getOwnerActivity());
        // Clicking the positive button starts AccountLoginActivity, dismisses the dialog and
        // clears the flag, so the later resume adds no second dialog.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(dialog.isShowing());
        assertFalse(AppUtils.getBoolean(activity, flag, Boolean.FALSE));
        manager.onResume(activity);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loginPromptShowsOnTheActivityThatResumes() {
        LoginManager2.getInstance().initialize(activity, host);
        AppUtils.putBoolean(activity, LookupStrings.StringDecoder.decode("", ""), true);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager2.getInstance().onResume(next);
        idle();
        // The dialog belongs to the Activity passed to onResume, not the one given to initialize.
        assertEquals(next, ShadowDialog.getLatestDialog().getOwnerActivity());
    }

    @Test
    public void withoutTheFlagNoPrompt() {
        LoginManager2.getInstance().initialize(activity, host);
        LoginManager2.getInstance().onResume(activity);
        idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void showLoginUsesTheActivityNowInFront() {
        LoginManager2.getInstance().initialize(activity, host);
        Activity front = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager2.getInstance().showLogin();
        idle();
        // The front Activity is built after initialize, and showLogin takes no Activity, so it
        // uses the one most recently brought to the front.
        assertEquals(front, ShadowDialog.getLatestDialog().getOwnerActivity());
    }
}
