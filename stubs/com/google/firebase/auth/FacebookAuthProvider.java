/* Stand-in for Firebase Auth's FacebookAuthProvider: turns a Facebook access token into a credential. */
package com.google.firebase.auth;

import android.util.Log;

public final class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        Log.d("FacebookAuthProvider", "getCredential accessToken=" + accessToken);
        return new AuthCredential("facebook.com", accessToken);
    }
}
