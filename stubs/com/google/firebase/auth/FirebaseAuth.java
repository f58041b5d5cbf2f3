/*
 * Stand-in for Firebase Auth's FirebaseAuth (firebase-auth). Plain: a credential with a token signs in a user whose id
 * comes from that credential (the same provider and token always give the same id); one without a token fails. The
 * returned Task is complete; its listeners run on the main looper.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Log.d(TAG, "signInWithCredential " + credential.provider + " token=" + credential.token);
        if (credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed."));
        }
        String key = credential.provider + ":" + credential.token;
        // The uid is a name-based UUID of provider and token, so it changes when the token
        // changes; Firebase keeps one uid per linked account.
        final FirebaseUser user = new FirebaseUser(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
        currentUser = user;
        Log.d(TAG, "signed in uid=" + user.getUid());
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
