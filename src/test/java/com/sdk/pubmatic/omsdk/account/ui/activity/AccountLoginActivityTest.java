/*
 * Drives AccountLoginActivity under Robolectric by clicking its login views and feeding it sign-in
 * results, then checks four things: the messages a listener receives on AppEventSender, the toasts
 * shown, the activities started and whether the screen finishes. setUp fills the app context,
 * registers the listener and builds a fresh activity through create and resume, so every test
 * starts from the shown login screen. The listener stores each message's argument as a Bundle, and
 * onlyValue reads the single entry of such a bundle. Tests that expect a login to go through tick
 * the agreement box first, and after each result they idle the main looper so the work it posted
 * has run.
 */
package com.sdk.pubmatic.omsdk.account.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.ads.sdk.AppContextHolder;
import app.client.main.res.R;
import events.AppEventSender;
import events.MsgListener;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty every time.
     */
    private final List<Bundle> loginEvents = new ArrayList<>();
    private final MsgListener listener = new MsgListener() {
        @Override
        public void onMsg(int key, Object args) {
            // The key is not checked here, and an argument that is not a Bundle would throw
            // ClassCastException inside onMsg.
            loginEvents.add((Bundle) args);
        }
    };
    private ActivityController<AccountLoginActivity> controller;
    private AccountLoginActivity activity;

    @Before
    public void setUp() {
        // Filled before setup() runs onCreate, so anything the activity reads through
        // AppContextHolder while it is created finds the test application.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        // Registered before the activity is built, so an event posted during creation is also
        // caught; tearDown removes it, because the sender instance outlives each test object.
        AppEventSender.getInstance().register(listener, 17);
        // setup() runs create, start, postCreate, resume and makes the window visible, so views
        // can be clicked at once.
        controller = Robolectric.buildActivity(AccountLoginActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        AppEventSender.getInstance().unregister(listener);
    }

    /**
     * Only the tests that expect a login to go through call this before clicking.
     */
    private void agree() {
        ((CheckBox) activity.findViewById(R.id.ck_login_agree)).setChecked(true);
    }

    /** The one value of a login bundle (its key is a hidden string). */
    static Object onlyValue(Bundle bundle) {
        // Requiring exactly one entry makes the first key the only one, so the value can be read
        // without naming its key.
        assertEquals(1, bundle.size());
        return bundle.get(bundle.keySet().iterator().next());
    }

    @Test
    public void everyLoginWaitsForTheAgreement() {
        activity.findViewById(R.id.iv_login_gp).performClick();
        activity.findViewById(R.id.ll_login_fb).performClick();
        activity.findViewById(R.id.iv_login_guest).performClick();
        // Each of the three refused clicks adds one toast, so the count is 3.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.login_privacy_tip), ShadowToast.getTextOfLatestToast());
        // Returns null when nothing was started; it also removes an intent that was started, so
        // each call sees the next one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(loginEvents.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void guestLoginPostsEvent17AndFinishes() {
        agree();
        activity.findViewById(R.id.iv_login_guest).performClick();
        // A guest login posts Boolean true; get(0) throws IndexOutOfBoundsException if nothing was
        // posted, which fails the test.
        assertEquals(true, onlyValue(loginEvents.get(0)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleSignInResultPostsTheFirebaseUser() {
        agree();
        activity.findViewById(R.id.iv_login_gp).performClick();
        // The web client id is a hidden "" string: initGpAuth makes no sign-in client, so the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Because the click started nothing, the result is fed straight in with request code 9002
        // and an intent carrying an account name and an id token.
        activity.onActivityResult(9002, Activity.RESULT_OK, GoogleSignIn.resultIntent("g-account", "g-id-token"));
        // Runs what the result handling posted to the main looper, so the event and finish() have
        // happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The posted value must be the uid of FirebaseAuth's current user after the sign-in.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), onlyValue(loginEvents.get(0)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledGoogleSignInKeepsTheScreen() {
        // No agreement is needed here, because the cancelled result is delivered directly without
        // a click.
        activity.onActivityResult(9002, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginEvents.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void facebookLoginResultPostsTheFirebaseUser() {
        agree();
        activity.findViewById(R.id.ll_login_fb).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The click must start the Facebook login with LoginManager.REQUEST_CODE, so receiveResult
        // below routes the reply back through onActivityResult under that code.
        assertEquals(LoginManager.REQUEST_CODE, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, LoginManager.resultIntent("fb-token"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), onlyValue(loginEvents.get(0)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledFacebookLoginKeepsTheScreen() {
        agree();
        activity.findViewById(R.id.ll_login_fb).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with null data must leave no event and keep the screen open.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginEvents.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void agreementLinksOpenAViewIntent() {
        TextView agree = activity.findViewById(R.id.tv_login_agree);
        Spanned text = (Spanned) agree.getText();
        String lead = activity.getString(R.string.account_center_login_agree);
        // Index lead.length() - 1 of the shown text must be a space; with a lead of 10 characters,
        // that is index 9.
        assertEquals(' ', text.charAt(lead.length() - 1));
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            // Each pass takes the next started intent, so every link must start its own
            // ACTION_VIEW intent.
            link.onClick(agree);
            // The terms and privacy URLs are hidden "" strings: the intent carries an empty URI.
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void backKeyIsBlocked() {
        // Both the down and the up event of the back key are sent; neither may finish the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void configurationChangeRebuildsTheScreen() {
        View before = activity.findViewById(R.id.iv_login_guest);
        // The added land qualifier makes configurationChange deliver a real orientation change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        View guest = activity.findViewById(R.id.iv_login_guest);
        // activity is still the instance built in setUp, so this check needs its findViewById to
        // return a new view object after the change.
        assertNotSame(before, guest);
        // Ticks the box in the current layout, so the guest click on the new view posts exactly
        // one event.
        agree();
        guest.performClick();
        assertEquals(1, loginEvents.size());
    }
}
