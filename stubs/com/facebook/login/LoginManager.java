/*
 * Stand-in for the Facebook SDK's LoginManager (facebook-login). Plain: logInWithReadPermissions starts the SDK's login
 * screen for a result; the login outcome comes only from the data Intent that screen hands back (through the Activity's
 * onActivityResult and its CallbackManager): cancelled -> onCancel, a token -> onSuccess, no token -> onError.
 * resultIntent is the test entry that makes such data.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final String TAG = "LoginManager";
    /** The SDK's login request code (0xface). */
    public static final int REQUEST_CODE = 0xface;
    private static final String EXTRA_TOKEN = "com.facebook.LoginManager.token";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        Log.d(TAG, "registerCallback");
        ((CallbackManager.Registry) callbackManager).registerCallback(REQUEST_CODE, new CallbackManager.Registry.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                // The outcome is read only from the token extra that resultIntent sets.
                String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                Log.d(TAG, "login result=" + resultCode + " token=" + token);
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (token == null) {
                    callback.onError(new FacebookException("login result without an access token"));
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(token)));
                }
                return true;
            }
        });
    }

    /**
     * The permissions are only logged, not put into the login request.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d(TAG, "logInWithReadPermissions " + permissions);
        Intent intent = new Intent().setClassName(activity, "com.facebook.FacebookActivity");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Test entry: the data Intent the login screen hands back for a login that gave this access token. */
    public static Intent resultIntent(String accessToken) {
        return new Intent().putExtra(EXTRA_TOKEN, accessToken);
    }
}
