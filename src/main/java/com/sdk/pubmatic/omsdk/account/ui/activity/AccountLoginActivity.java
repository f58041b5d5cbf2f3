/*
 * Presents a sign-in screen offering Google, Facebook and guest entry, each allowed only while the
 * agreement checkbox is ticked. Google and Facebook sign-ins are started through their SDKs, come
 * back through onActivityResult, and are exchanged for a Firebase credential. When Firebase
 * returns a user, the screen sends event 17 with the user id and closes. Guest entry skips
 * Firebase: it sets the static guest flag, sends event 17 with a boolean, and closes. A
 * configuration change reinflates the layout and reruns the whole setup sequence.
 */
package com.sdk.pubmatic.omsdk.account.ui.activity;

import analytics.upload.Logger;

import analytics.upload.Tracker;

import events.AppEventSender;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.sdk.pubmatic.omsdk.account.widgets.ScreenAdapterLinearLayout;

import display.ConfigurationHelper;

import LookupStrings.StringDecoder;

import java.util.Arrays;

import app.client.main.res.R;

public class AccountLoginActivity extends AccountBaseActivity {
    private static final String TAG = StringDecoder.decode("", "");
    /**
     * Request code passed to startActivityForResult for the Google intent, so onActivityResult can
     * tell that result apart from the Facebook one.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9002;
    /**
     * Static, so it outlives this activity; the guest tap is the only place in this class that
     * writes it, and nothing here resets it to false.
     */
    public static boolean isClickGuest = false;
    private ImageView ivLoginGp;
    private ImageView ivLoginGuest;
    private ScreenAdapterLinearLayout llLoginFb;
    private TextView tvLoginAgree;
    private CheckBox checkBox;
    private FirebaseAuth firebaseAuth;
    private GoogleSignInClient mGoogleSignInClient;
    private CallbackManager mCallbackManager;

    /**
     * Created disabled, so the dispatcher does not route back presses to its empty handler until
     * something enables it; it is registered in initViewClick and removed in onDestroy.
     */
    private final OnBackPressedCallback callback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
        }
    };

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Logger.d(TAG, StringDecoder.decode("", "") + acct.getId());
        // Builds the Firebase credential from the Google ID token alone; the access-token argument
        // is null. The token exists only because initGpAuth requested it.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // Binding the listener to this activity scopes it to the activity's lifecycle, so the
        // callback is dropped if the screen stops before Firebase answers.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Logger.d(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            // A successful task with no current user is tracked but does not
                            // finish the screen, so the user stays here and can try again.
                            if (user != null) {
                                Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                                Bundle bundle = new Bundle();
                                bundle.putString(StringDecoder.decode("", ""), user.getUid());
                                // The bundle carries the Firebase uid; the guest path sends the
                                // same event 17 with a boolean instead.
                                AppEventSender.getInstance().send(17, bundle);
                                finish();
                            } else {
                                Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                            }
                        } else {
                            Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                            Logger.e(StringDecoder.decode("", ""), StringDecoder.decode("", ""), task.getException());
                        }
                    }
                });
    }

    private void handleFacebookAccessToken(AccessToken token) {
        // Only the token string of the Facebook access token is passed to Firebase. The success
        // and failure handling below mirrors the Google path.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Logger.d(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            if (user != null) {
                                Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                                Bundle bundle = new Bundle();
                                bundle.putString(StringDecoder.decode("", ""), user.getUid());
                                AppEventSender.getInstance().send(17, bundle);
                                finish();
                            } else {
                                Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                            }
                        } else {
                            Logger.w(StringDecoder.decode("", ""), StringDecoder.decode("", ""), task.getException());
                            Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                        }
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_login_layout;
    }

    @Override
    protected void initUi() {
        Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        ivLoginGp = findViewById(R.id.iv_login_gp);
        ivLoginGuest = findViewById(R.id.iv_login_guest);
        llLoginFb = findViewById(R.id.ll_login_fb);
        tvLoginAgree = findViewById(R.id.tv_login_agree);
        checkBox = findViewById(R.id.ck_login_agree);
        // Must run after tvLoginAgree is bound above, because it writes the clickable agreement
        // text into that view.
        updateAgreeTvMsg();
    }

    @Override
    protected void initOther() {
        // 初始化Google登录客户端
        initGpAuth();
        // 初始化Facebook登录客户端
        initFacebookAuth();
    }

    private void initFacebookAuth() {
        // 初始化CallbackManager
        mCallbackManager = CallbackManager.Factory.create();
        // 注册回调
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Logger.d(StringDecoder.decode("", ""), StringDecoder.decode("", "") + loginResult);
                        // Hands the token to Firebase; the screen closes only if that exchange
                        // yields a user.
                        handleFacebookAccessToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Logger.d(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                        Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                        Logger.w(StringDecoder.decode("", ""), StringDecoder.decode("", ""), error);
                    }
                });
    }

    private void initGpAuth() {
        // Assigned before the try block, so Firebase stays available even when the Google client
        // setup below returns early or throws.
        firebaseAuth = FirebaseAuth.getInstance();
        try {
            // 启用Google登录
            String defaultWebClientId = StringDecoder.decode("", "");
            // With no client id, mGoogleSignInClient stays null and the Google button's click does
            // nothing.
            if (TextUtils.isEmpty(defaultWebClientId)) {
                return;
            }
            // requestIdToken is what makes acct.getIdToken() usable in firebaseAuthWithGoogle; the
            // email scope is requested as well.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(defaultWebClientId).requestEmail().build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        } catch (Exception e) {
            // Any failure while building the options is only printed, which again leaves the
            // Google client null.
            e.printStackTrace();
        }
    }

    @Override
    protected void initViewClick() {

        ivLoginGp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                // Every login button follows the same gate: unchecked agreement shows the privacy
                // toast and starts nothing.
                if (checkBox.isChecked()) {
                    // 使用Google登录按钮
                    if (mGoogleSignInClient != null) {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
                    }
                } else {
                    showPrivacyMsg();
                }
            }
        });
        ivLoginGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the agreement check, so the flag is true even if the user has not
                // agreed and no login follows.
                isClickGuest = true;
                Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                if (checkBox.isChecked()) {
                    Bundle bundle = new Bundle();
                    // No Firebase round trip for guests; event 17 is sent with a boolean and the
                    // screen closes at once.
                    bundle.putBoolean(StringDecoder.decode("", ""), true);
                    AppEventSender.getInstance().send(17, bundle);
                    finish();
                } else {
                    showPrivacyMsg();
                }
            }
        });
        llLoginFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                if (checkBox.isChecked()) {
                    // Starts the Facebook login for this activity with one requested read
                    // permission. The outcome returns through onActivityResult to
                    // mCallbackManager.
                    LoginManager.getInstance().logInWithReadPermissions(AccountLoginActivity.this, Arrays.asList(StringDecoder.decode("", "")));
                } else {
                    showPrivacyMsg();
                }
            }
        });

        // Adds the disabled callback to the dispatcher. Because onConfigurationChanged reruns this
        // method, the same callback object is added again each time.
        getOnBackPressedDispatcher().addCallback(callback);
    }

    private void showPrivacyMsg() {
        Toast.makeText(this, getString(R.string.login_privacy_tip), Toast.LENGTH_SHORT).show();
    }

    private void updateAgreeTvMsg() {
        String loginAgree = getString(R.string.account_center_login_agree);
        String accountClause = getString(R.string.account_center_clause);
        String loginPrivacy = getString(R.string.account_center_privacy);
        // A separator sits between the clause and privacy texts. The spans below are placed by
        // searching this combined string, not by fixed offsets.
        String agreeStr = loginAgree + accountClause + StringDecoder.decode("", "") + loginPrivacy;
        SpannableString spannableString = new SpannableString(agreeStr);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String userUrl = StringDecoder.decode("", "");
                // Opens the terms page in a Custom Tab rather than a WebView inside this app.
                CustomTabsIntent tabIntent = new CustomTabsIntent.Builder().build();
                tabIntent.launchUrl(AccountLoginActivity.this, Uri.parse(userUrl));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Overrides the default link look: theme color, no underline.
                ds.setColor(ContextCompat.getColor(AccountLoginActivity.this, R.color.theme_color));
                ds.setUnderlineText(false);
            }
        }, agreeStr.indexOf(accountClause), agreeStr.indexOf(accountClause) + accountClause.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String privacyUrl = StringDecoder.decode("", "");
                CustomTabsIntent tabIntent = new CustomTabsIntent.Builder().build();
                tabIntent.launchUrl(AccountLoginActivity.this, Uri.parse(privacyUrl));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(AccountLoginActivity.this, R.color.theme_color));
                ds.setUnderlineText(false);
            }
        }, agreeStr.indexOf(loginPrivacy), agreeStr.indexOf(loginPrivacy) + loginPrivacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvLoginAgree.setText(spannableString);
        // Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpans.
        tvLoginAgree.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            // Called before the request-code check, so Facebook sees every result whatever its
            // code.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when Google sign-in failed or was cancelled; that
                // case is tracked and logged, and the screen stays open.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Tracker.trackKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                Logger.e(TAG, StringDecoder.decode("", ""), e);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConfigurationHelper.getInstance(this).refresh();
        // Replacing the content view discards the old views, so every field and listener must be
        // rebound by the calls that follow. They are rerun in the same order the setup depends on.
        setContentView(R.layout.account_login_layout);
        initUi();
        initViewClick();
        eventBus();
        // Builds a new CallbackManager and registers a new Facebook callback each time the
        // configuration changes.
        initOther();
    }

    /**
     * The body does not call super, so the default back handling, which would close this screen,
     * is skipped.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the back callback from the dispatcher so it is not kept past this activity.
        callback.remove();
    }
}
