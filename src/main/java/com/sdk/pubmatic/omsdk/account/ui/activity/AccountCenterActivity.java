/*
 * Lets a signed-in user bind a Google or Facebook identity to their app account, copy their user
 * id, transfer (log out) the account, and open the contact, terms and privacy screens. A provider
 * sign-in result reaches onActivityResult and is exchanged for a Firebase credential. The Firebase
 * uid then goes to a bound-check request, and bindAction binds it only when the server does not
 * report it as already bound. A successful bind stores the id locally and refreshes both provider
 * buttons through updateUI. initUi must run before initViewClick and initOther because they use
 * the view fields it assigns, and onConfigurationChanged reruns them in that order.
 */
package com.sdk.pubmatic.omsdk.account.ui.activity;

import socket.ResponseCallback;

import analytics.upload.Logger;
import analytics.upload.MainHandler;
import analytics.upload.Tracker;
import analytics.UserInfo;

import events.AppEventSender;
import events.MsgListener;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import attribution.SecureStore;

import sync.UnreadCountNotifier;

import config.AppContext;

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

import app.device.AppUtils;

import app.bridge.LogSink;

import network.ApiClient;

import protocol.Response;

import display.ConfigurationHelper;

import strings.StringDecoder;

import java.util.Arrays;

import org.json.JSONObject;

import request.BindRequest;
import request.LogoutRequest;

import uwl.gtkj.natehmkofru.pr.R;

import dialog.ConfirmDialog;
import dialog.OnConfirmListener;
import dialog.TransferDialog;

/**
 * The screen also acts as a MsgListener so that the app event bus can close it (see onMsg).
 */
public class AccountCenterActivity extends AccountBaseActivity implements MsgListener {
    /**
     * Log tag passed to Logger on the Google sign-in path.
     */
    private static final String TAG=StringDecoder.decode("","");
    private ImageView closeIv;
    /**
     * Stays null when the web client id is empty or building the client throws, which makes the
     * Google button do nothing.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth firebaseAuth;
    private TextView googleLoginTv;
    /**
     * Request code that ties the Google sign-in intent started on click to its result in
     * onActivityResult; the Google branch ignores any other code.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    private TextView facebookLoginTv;
    private TextView transferTv,clauseTv,privacyTv;
    private ImageView copyIv;
    private View dotRed;
    /**
     * Origin flags passed to queryBoundAction only to choose which tracker value is recorded; any
     * value other than FACEBOOK_LOGIN is reported as the Google variant.
     */
    private static final int FACEBOOK_LOGIN = 0;
    private static final int GOOGLE_LOGIN = 1;
    private View llContactUs;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_center_layout;
    }

    @Override
    protected void initUi() {
        // Records that the screen was opened.
        Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
        TextView tvAccountCenterId=findViewById(R.id.tv_account_center_id);
        // A non-positive id leaves the label with its layout text, e.g. 0 shows no id while 12345
        // fills the account_center_id format with "12345".
        long user=UserInfo.getUserId();
        if(user> 0){
            tvAccountCenterId.setText(getString(R.string.account_center_id,String.valueOf(user)));
        }
        facebookLoginTv=findViewById(R.id.tv_fb_platform_status);
        googleLoginTv=findViewById(R.id.tv_gp_platform_status);
        closeIv=findViewById(R.id.iv_account_center_close);
        copyIv=findViewById(R.id.iv_account_center_copy);
        transferTv=findViewById(R.id.tv_account_center_translate);
        llContactUs=findViewById(R.id.ll_contact_container);
        clauseTv=findViewById(R.id.tv_account_center_clause);
        privacyTv=findViewById(R.id.tv_account_center_privacy);
        dotRed=findViewById(R.id.red_dot);
    }

    @Override
    protected void initViewClick() {
        // Starts the Google flow; its outcome comes back through onActivityResult with
        // RC_GOOGLE_SIGN_IN.
        googleLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                // Guard for the case where initGpAuth did not build a client.
                if(mGoogleSignInClient!=null) {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
                }
            }
        });
        facebookLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                // The outcome reaches the callback registered in initFacebookAuth only after
                // onActivityResult forwards the result to mCallbackManager.
                LoginManager.getInstance().logInWithReadPermissions(AccountCenterActivity.this, Arrays.asList(StringDecoder.decode("","")));
            }
        });
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        copyIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the raw numeric id, even when it is 0 or negative and the label was not
                // set.
                AppUtils.copyToClipboard(String.valueOf(UserInfo.getUserId()));
            }
        });
        transferTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                // The transfer dialog leads to logoutAction only when the user confirms;
                // dismissing it does nothing further.
                TransferDialog dialog=new TransferDialog(AccountCenterActivity.this);
                dialog.setOnConfirmListener(new OnConfirmListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        logoutAction();
                    }
                });
                dialog.show();
            }
        });
        llContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                startActivity(new Intent(AccountCenterActivity.this, AccountMessageActivity.class));
            }
        });
        clauseTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = StringDecoder.decode("","");
                // Opens the terms page in a Custom Tab with default styling; the privacy handler
                // below does the same for its own address.
                CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
                intent.launchUrl(AccountCenterActivity.this, Uri.parse(url));
            }
        });
        privacyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = StringDecoder.decode("","");
                CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
                intent.launchUrl(AccountCenterActivity.this, Uri.parse(url));
            }
        });
    }

    @Override
    protected void initOther() {
        // Order matters: both auth setups must exist before the user can click, and updateUI then
        // reads the saved bind state to set the buttons.
        initGpAuth();
        initFacebookAuth();
        updateUI();
    }
    private void initGpAuth(){
        // Assigned before the web id check, so the Facebook exchange has an instance even when the
        // Google setup returns early.
        firebaseAuth = FirebaseAuth.getInstance();
        try{
            String webId= StringDecoder.decode("","");
            // With no web client id there is no id token to request, so Google binding stays off
            // by leaving mGoogleSignInClient null.
            if(TextUtils.isEmpty(webId)){
                return;
            }
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(webId).requestEmail().build();
            // Build a GoogleSignInClient with the options specified by gso.
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        }catch (Exception e){
            // A failure while building the client is only printed; the screen keeps working
            // without Google binding.
            e.printStackTrace();
        }
    }
    private void initFacebookAuth(){
        // Created on every call; onActivityResult must forward results to it or none of these
        // callbacks fire.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Logger.info(StringDecoder.decode("",""), StringDecoder.decode("","") + loginResult);
                // Success hands the token to the Firebase exchange; cancel and error only record
                // and log.
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                Logger.info(StringDecoder.decode("",""),StringDecoder.decode("",""));
            }

            @Override
            public void onError(FacebookException error) {
                Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                Logger.warn(StringDecoder.decode("",""),StringDecoder.decode("",""),error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook manager first, then the Google branch checks for its
        // own request code.
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the activity result back to the Facebook SDK
        if(mCallbackManager!=null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try{
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e){
                Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                Logger.error(TAG, StringDecoder.decode("",""), e);
            }
        }
    }
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Logger.info(TAG, StringDecoder.decode("","") + acct.getId());
        // Only the Google id token is used; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Logger.info(StringDecoder.decode("",""), StringDecoder.decode("",""));
                            // The user is read again from firebaseAuth rather than from the task
                            // result; a null user ends the flow with only a tracking record.
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            if(user!=null) {
                                final Bundle bundle = new Bundle();
                                // The Firebase uid, not the Google account id, is what gets
                                // checked and bound.
                                bundle.putString(StringDecoder.decode("",""), user.getUid());
                                queryBoundAction(bundle,GOOGLE_LOGIN);
                            }else{
                                Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                            }
                        } else {
                            Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                            Logger.error(StringDecoder.decode("",""), StringDecoder.decode("",""),task.getException());
                        }
                    }
                });
    }
    private void handleFacebookAccessToken(AccessToken token) {
        // Same exchange as the Google path but with the Facebook access token; both paths meet at
        // queryBoundAction with a bundle holding the uid.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Logger.info(StringDecoder.decode("",""), StringDecoder.decode("",""));
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            if(user!=null){
                                final Bundle bundle = new Bundle();
                                bundle.putString(StringDecoder.decode("",""), user.getUid());
                                queryBoundAction(bundle,FACEBOOK_LOGIN);
                            }else{
                                Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                            }
                        } else {
                            Logger.warn(StringDecoder.decode("",""), StringDecoder.decode("",""), task.getException());
                            Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), StringDecoder.decode("",""));
                        }
                    }
                });
    }

    /**
     * First of two server calls: it asks whether the identity is already bound, calls bindAction
     * only when it is not, and shows a ConfirmDialog when it is.
     */
    private void queryBoundAction(Bundle bundle,int typeLoginFrom){
        BindRequest bReq=new BindRequest();
        final String primaryId=bundle.getString(StringDecoder.decode("",""));
        final String secondaryId=bundle.getString(StringDecoder.decode("",""));
        // At most one id goes into the request: the primary one wins when both are present, and if
        // both are empty neither field is set.
        if(!TextUtils.isEmpty(primaryId)){
            bReq.primaryId=primaryId;
        }else if(!TextUtils.isEmpty(secondaryId)){
            bReq.secondaryId=secondaryId;
        }
        // Falls back to an empty string when no device token is stored.
        bReq.deviceToken=SecureStore.getValue(AppContext.getContext(),StringDecoder.decode("",""),"");

        ApiClient.getInstance().request(StringDecoder.decode("",""), bReq, new ResponseCallback(){
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject jb = new JSONObject(response.body);
                    long code = jb.optLong(StringDecoder.decode("",""));
                    // A non-zero code, or a body that fails to parse, ends the flow silently with
                    // nothing bound and no UI change.
                    if (code == 0) {
                        JSONObject result=jb.optJSONObject(StringDecoder.decode("",""));
                        // bound when either returned id matches the signed-in one
                        boolean isBound=false;
                        if(result!=null){
                            String pid=result.optString(StringDecoder.decode("",""));
                            // equalsIgnoreCase returns false for a null argument, so a missing
                            // primaryId cannot match; a missing result object leaves isBound false
                            // and leads to a bind.
                            isBound=pid.equalsIgnoreCase(primaryId);
                            String sid=result.optString(StringDecoder.decode("",""));
                            // Either match is enough, e.g. a returned primary "abc" against a
                            // signed-in "ABC" counts as bound even if the secondary ids differ.
                            if(sid.equalsIgnoreCase(secondaryId)){
                                isBound=true;
                            }
                        }
                        if(!isBound){
                            // The same bundle is passed on, so bindAction picks the same single id
                            // with the same precedence.
                            bindAction(bundle);
                            Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), typeLoginFrom==FACEBOOK_LOGIN?StringDecoder.decode("",""):StringDecoder.decode("",""));
                        }else{
                            Tracker.trackKeyValue(StringDecoder.decode("",""), StringDecoder.decode("",""), typeLoginFrom==FACEBOOK_LOGIN?StringDecoder.decode("",""):StringDecoder.decode("",""));
                            final ConfirmDialog dialog=new ConfirmDialog(AccountCenterActivity.this);
                            dialog.show();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        },false);
    }

    private void bindAction(Bundle bundle){
        // Builds the request with the same primary-over-secondary rule as queryBoundAction, but
        // without a device token.
        BindRequest bReq=new BindRequest();
        final String primaryId=bundle.getString(StringDecoder.decode("",""));
        final String secondaryId=bundle.getString(StringDecoder.decode("",""));
        if(!TextUtils.isEmpty(primaryId)){
            bReq.primaryId=primaryId;
        }else if(!TextUtils.isEmpty(secondaryId)){
            bReq.secondaryId=secondaryId;
        }

        ApiClient.getInstance().request(StringDecoder.decode("",""), bReq, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject jb = new JSONObject(response.body);
                    long code = jb.optLong(StringDecoder.decode("",""));
                    if (code == 0) {
                        // Local state is written only after the server confirms the bind; the
                        // buttons are then refreshed from saved state.
                        updateThirdLoginInfo(primaryId,secondaryId);
                        updateUI();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        },false);
    }
    private void updateUI(){
        // A non-empty saved value disables the button and labels it bound; an empty one re-enables
        // it for binding.
        String facebookCache = AppUtils.getSavedText();
        if(!TextUtils.isEmpty(facebookCache)) {
            facebookLoginTv.setEnabled(false);
            facebookLoginTv.setText(getString(R.string.account_center_platform_bound));
        }else{
            facebookLoginTv.setEnabled(true);
            facebookLoginTv.setText(getString(R.string.account_center_platform_bind));
        }
        String googleCache = AppUtils.getSavedString();
        if(!TextUtils.isEmpty(googleCache)) {
            googleLoginTv.setEnabled(false);
            googleLoginTv.setText(getString(R.string.account_center_platform_bound));
        }else{
            googleLoginTv.setEnabled(true);
            googleLoginTv.setText(getString(R.string.account_center_platform_bind));
        }
    }
    /**
     * Stores whichever id was bound under its own key, with the primary id taking precedence; the
     * write is skipped only when the stored value already matches ignoring case, e.g. a stored
     * "abc" with a new "ABC" keeps "abc".
     */
    private void updateThirdLoginInfo(String primaryId, String secondaryId) {
        if(!TextUtils.isEmpty(primaryId)){
            String id= AppUtils.getString(this,StringDecoder.decode("",""),"");
            if(!TextUtils.isEmpty(id)){
                if(!id.equalsIgnoreCase(primaryId)){
                    AppUtils.putString(this,StringDecoder.decode("",""),primaryId);
                }
            }else{
                AppUtils.putString(this,StringDecoder.decode("",""),primaryId);
            }
        }else if(!TextUtils.isEmpty(secondaryId)){
            String id= AppUtils.getString(this,StringDecoder.decode("",""),"");
            if(!TextUtils.isEmpty(id)){
                if(!id.equalsIgnoreCase(secondaryId)){
                    AppUtils.putString(this,StringDecoder.decode("",""),secondaryId);
                }
            }else{
                AppUtils.putString(this,StringDecoder.decode("",""),secondaryId);
            }
        }
    }
    /**
     * Set in initFacebookAuth and read in onActivityResult; it is null until initOther has run,
     * which the forwarding code checks.
     */
    private CallbackManager mCallbackManager;
    @Override
    protected void eventBus() {
        // onMsg handles each of these three keys by closing the screen.
        AppEventSender.getInstance().register(this, 18);
        AppEventSender.getInstance().register(this, 17);
        AppEventSender.getInstance().register(this, 20);
    }
    private void logoutAction(){
        // The event is sent before the request, so listeners hear it even if the server call later
        // fails.
        AppEventSender.getInstance().send(2, null);
        LogoutRequest req=new LogoutRequest();
        ApiClient.getInstance().request(StringDecoder.decode("",""), req, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject jb = new JSONObject(response.body);
                    long code = jb.optLong(StringDecoder.decode("",""));
                    // Local data is cleared and the screen closed only on a zero code; otherwise
                    // the user stays signed in here.
                    if (code == 0) {
                        LogSink.getInstance().clear();
                        AppUtils.initDefaults();
                        AppUtils.clearPrefs();
                        AccountCenterActivity.this.finish();

                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        },false);
    }
    @Override
    public void onMsg(int key, Object args) {
        // All three registered keys close the screen; other keys are ignored.
        if(key==18){
            AccountCenterActivity.this.finish();
        }else if(key==17){
            AccountCenterActivity.this.finish();
        }else if(key==20){
            AccountCenterActivity.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both unregistrations are needed so that neither the event sender nor the notifier calls
        // back into a destroyed activity.
        AppEventSender.getInstance().unregister(this);
        UnreadCountNotifier.getInstance().unregisterCallback(redDotCallback);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ConfigurationHelper.getInstance(this).refresh();

        // Re-inflating replaces every view, so the held references are stale until initUi
        // reassigns them; the calls that follow must keep this order because the click and auth
        // setup use those fields.
        setContentView(R.layout.activity_account_center_layout);
        initUi();
        initViewClick();
        eventBus();
        initOther();
        // Re-evaluates the red dot against the new view and moves the notifier callback to it.
        updateRedDot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the dot each time the screen returns to the foreground, since the saved count
        // may have changed in the meantime.
        updateRedDot();
    }

    /**
     * Holds the callback currently registered with the notifier so it can be removed before a new
     * one replaces it, or when the activity is destroyed.
     */
    private UnreadCountNotifier.Callback redDotCallback;
    private void updateRedDot() {
        if(dotRed!=null){
            // Saved count with a default of 0; zero or negative hides the dot, while e.g. 3 shows
            // it.
            int count= AppUtils.getInt(this, StringDecoder.decode("",""),0);
            dotRed.setVisibility(count<=0?View.GONE:View.VISIBLE);
            // Removing the previous callback first means repeated calls from onResume or
            // configuration changes replace the registration instead of adding another.
            UnreadCountNotifier.getInstance().unregisterCallback(redDotCallback);
            UnreadCountNotifier.getInstance().registerCallback(redDotCallback = new UnreadCountNotifier.Callback() {
                @Override
                public void onCount(final int count) {
                    // The visibility change is posted through MainHandler instead of being made in
                    // onCount, so it runs on that handler's thread whatever thread the notifier
                    // calls from.
                    MainHandler.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dotRed.setVisibility(count>0?View.VISIBLE:View.GONE);
                        }
                    });
                }
            });
        }
    }
}
