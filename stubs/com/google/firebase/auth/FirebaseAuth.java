/*
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt here (see README). Only the
 * members this project calls. It signs in whoever brings a readable Google ID token: a JWT whose
 * payload (base64url JSON) gives the uid ("sub") and "email". That user stays the current one
 * until signOut or delete.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * An unreadable or empty token gives a failed Task and leaves the current user as it was.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String payload = credential.idToken.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(
                    Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            currentUser = new FirebaseUser(claims.getString("sub"), claims.optString("email", null));
            return Tasks.forResult(new AuthResult());
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("unreadable Google ID token", e));
        }
    }

    public void signOut() {
        currentUser = null;
    }

    void signOut(FirebaseUser user) {
        if (currentUser == user) {
            currentUser = null;
        }
    }
}
