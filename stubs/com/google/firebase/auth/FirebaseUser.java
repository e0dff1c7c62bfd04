/*
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt here (see README). Only the
 * members this project calls.
 */
package com.google.firebase.auth;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A signed-in user: uid and email from the Google ID token, no phone number. Deleting the account
 * needs a sign-in of the last five minutes.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private final long signedInAt = SystemClock.elapsedRealtime();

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
     * Deletes the account, which signs this user out; a sign-in too long ago fails and keeps it.
     */
    public Task<Void> delete() {
        if (SystemClock.elapsedRealtime() - signedInAt > 5 * 60 * 1000) {
            return Tasks.forException(new IllegalStateException("recent login required"));
        }
        FirebaseAuth.getInstance().signOut(this);
        return Tasks.forResult(null);
    }
}
