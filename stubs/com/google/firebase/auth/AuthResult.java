/*
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt here (see README). Only the
 * members this project calls.
 */
package com.google.firebase.auth;

/**
 * What a successful sign-in gives: the user it signed in.
 */
public class AuthResult {
    final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }
}
