/*
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt here (see README). Only the
 * members this project calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A signed-in user: uid and email from the Google ID token, no phone number.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return null;
    }

    /**
     * Deletes the account, which signs this user out.
     */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().signOut(this);
        return Tasks.forResult(null);
    }
}
