/*
 * Receives sign-in outcomes for Google and Facebook, covering logins, logouts, errors, cancels and
 * failed logouts; the shared methods take an integer login type to tell the providers apart.
 */
package com.obvelix.three.callback;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;

/**
 * 登录回调接口
 */
public interface LoginCallback {

    void onGoogleLogin(GoogleSignInAccount account);
    void onGoogleLogin(FirebaseUser user, String userToken);
    void onGoogleLogout();
    void onGoogleError(String msg);

    void onFacebookLogin(JSONObject info);
    void onFacebookLogout();
    void onFacebookError(String msg);

    /**
     * The Google sign-in flow passes 1 here when the user cancels the sign-in screen.
     */
    void onCancel(int loginType);

    void onException(String error, int loginType, int status);

    void onLogoutFail(int loginType, String error);
}
