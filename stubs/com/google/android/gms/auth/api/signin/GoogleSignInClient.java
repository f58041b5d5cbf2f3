/*
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth). getSignInIntent names the sign-in screen of
 * Google Play services; what that screen hands back is read by GoogleSignIn.getSignedInAccountFromIntent.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Log.d("GoogleSignInClient", "getSignInIntent idToken for " + options.serverClientId);
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms")
                .putExtra("serverClientId", options.serverClientId).putExtra("requestEmail", options.email);
    }
}
