/*
 * Stand-in for Google Sign-In's GoogleSignIn (play-services-auth). Plain: the signed-in account comes only from the
 * data Intent that the sign-in screen hands back to onActivityResult; with none in it, the sign-in was cancelled
 * (status 12501, as the real one reports). resultIntent is the test entry that makes such data.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final String TAG = "GoogleSignIn";
    private static final String EXTRA_ID = "googleSignInAccount.id";
    private static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        Log.d(TAG, "getClient " + activity.getClass().getSimpleName());
        return new GoogleSignInClient(options);
    }

    /**
     * Reads only the extras resultIntent sets; data without an id always fails with 12501, even
     * where the real client would report another status.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        Log.d(TAG, "getSignedInAccountFromIntent account=" + id);
        if (id == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    /** Test entry: the data Intent the sign-in screen hands back for this account id and id token. */
    public static Intent resultIntent(String id, String idToken) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_ID_TOKEN, idToken);
    }
}
