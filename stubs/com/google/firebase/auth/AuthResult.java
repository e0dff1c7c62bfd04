/*
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt here (see README). Only the
 * members this project calls.
 */
package com.google.firebase.auth;

/**
 * What a successful sign-in gives; the project reads nothing of it.
 */
public class AuthResult {
}
