/*
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt here (see README). Only the
 * members this project calls.
 */
package com.google.firebase.auth;

/**
 * A Google ID token on its way to FirebaseAuth.signInWithCredential.
 */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
