/*
 * Wraps Google Sign-In for an activity and reports each outcome to a LoginCallback. The
 * constructor builds a client that also asks for the account's email. loginByGoogle starts the
 * sign-in screen, and the finished task must then be passed to handleSignInResult, which hands the
 * account or the failure to the callback. googleSingOut signs out and reports the result the same
 * way. Every callback call is skipped when callback is null.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.obvelix.three.callback.LoginCallback;
import com.obvelix.three.utils.HttpUtil;
import com.obvelix.three.utils.ToastUtils;

public class LoginManager{
    private LoginCallback callback;
    private GoogleSignInClient client;
    private Activity activity;

    public LoginManager(Activity activity,LoginCallback callback){

        this.activity=activity;
        this.callback=callback;
        //google login
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The client is tied to this activity, which also receives the sign-in result.
        client = GoogleSignIn.getClient(activity, gso);

    }

    public void loginByGoogle(int req_code) {
        Intent signInIntent = client.getSignInIntent();
        // The result comes back to the activity's onActivityResult under req_code, so the caller
        // must match that code there and pass the sign-in task on.
        activity.startActivityForResult(signInIntent, req_code);
    }

    public void googleSingOut() {
        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        client.signOut().addOnCompleteListener(activity, task -> {
            if (callback==null){
                return;
            }
            if (task.isSuccessful()) {
                callback.onGoogleLogout();
            } else {
                // A failed task with no exception reports nothing to the callback.
                if (task.getException()!=null) {
                    callback.onException(task.getException().toString(), 4, 213);
                    callback.onLogoutFail(4, HttpUtil.getErrorMsg(task.getException()));
                }
            }
        });
    }

    public void facebookLogout() {
    }

    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the task failed, so all failures go to the catch
            // block.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (callback!=null){
                callback.onGoogleLogin(account);
            }
        } catch (ApiException e) {
            // Failures show an alert, then the callback hears of the cancel or error. Codes 7 and
            // 10 get their own text, and any other code shows the exception message.
            if (e.getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
                ToastUtils.showAlert1(activity, "did not take the ladder(failed code=7)");
            } else if (e.getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR) {
                ToastUtils.showAlert1(activity, "SHA1 certificate recompile(failed code=10)");
            } else{
                ToastUtils.showAlert1(activity, "signInResult:failed code=" + e.getMessage());
            }
            if (callback!=null){
                if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    callback.onCancel(1);
                } else {
                    callback.onGoogleError(e.getMessage());
                }
            }
        }
    }
}
