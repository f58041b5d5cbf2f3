/* Stand-in for Firebase Auth's GoogleAuthProvider: turns a Google id token (or access token) into a credential. */
package com.google.firebase.auth;

import android.util.Log;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        Log.d("GoogleAuthProvider", "getCredential idToken=" + idToken + " accessToken=" + accessToken);
        if (idToken == null && accessToken == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        // Keeps only one token, the id token when both are given, while Firebase's
        // GoogleAuthCredential keeps both.
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken);
    }
}
