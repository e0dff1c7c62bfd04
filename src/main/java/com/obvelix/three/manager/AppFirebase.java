package com.obvelix.three.manager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obvelix.three.callback.LoginCallback;
import com.obvelix.three.utils.HttpUtil;
import com.obvelix.three.utils.ToastUtils;

/**
 * Wraps Google sign-in and Firebase Auth. Results are reported through LoginCallback.
 */
public class AppFirebase {
    private static final String TAG = "[AppFirebase]";

    private String mServerClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    private Activity mActivity;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    private LoginCallback callback;

    /**
     * The client requests an ID token because firebaseAuthWithGoogle exchanges it for a Firebase
     * credential.
     */
    public AppFirebase(Activity context, LoginCallback callback) {
        this.callback = callback;
        mActivity = context;
        mAuth = FirebaseAuth.getInstance();

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(mServerClientId)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);

        initSDK();
    }



    /**
     * 测试代码
     * 获取FCM registration token
     *
     */
    private void getFCMRegisterTokenTest() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.d(TAG, token);
                        Toast.makeText(mActivity, token, Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * 实现登陆接口, 只管发起登陆请求
     *
     * @param loginType google,facebook
     */
    public void onLogin(String loginType) {
        // A cached Firebase user skips the Google UI entirely, whatever loginType is.
        if (checkFirebaseUserAuth()) {
            Log.d(TAG, "auto login!");
            firebaseGetAuthIdToken("login");

            return;
        }

        // Only reached without a cached user, and loginType must be non-null here. Any value other
        // than "google" sends no callback.
        if(loginType.equals("google")) {
            Log.d(TAG, "start google login");
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // 请求码 18：谷歌登录
            mActivity.startActivityForResult(signInIntent, BridgeManager.GOOGLE_LOGIN);
        }
        else if(loginType.equals("facebook")) {
            // facebook 登录暂无处理
        }
    }

    /**
     * 登陆界面返回的结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        // Request and result codes are not checked, so the host must forward only the result of
        // request 18. On failure an alert is shown and LoginCallback hears of the cancel or error.
        try {
            // Google Sign In was successful, authenticate with Firebase
            GoogleSignInAccount account = task.getResult(ApiException.class);
            Log.d(TAG, "firebaseAuthWithGoogle:" + account.getId());
            // The ID token is present only because the sign-in options requested it.
            firebaseAuthWithGoogle(account.getIdToken());
        } catch (ApiException e) {
            e.printStackTrace();
            // Google Sign In failed, update UI appropriately
            ToastUtils.showAlert1(mActivity,"Google Sign In failed, update UI appropriately");
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                callback.onCancel(1);
            } else {
                callback.onGoogleError(e.getMessage());
            }
        }
    }

    /**
     * 用token登陆firebase服务器
     *
     * @param idToken
     */
    private void firebaseAuthWithGoogle(String idToken) {
        // A Google credential needs only the ID token, so the access token is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Success goes through the same path as auto login, so both report the
                        // same way.
                        if (task.isSuccessful()) {
                            // Sign in success, pass the signed-in user on
                            firebaseGetAuthIdToken("login");
                        } else {
                            // If sign in fails, display a message to the user.
                            ToastUtils.showAlert1(mActivity, "signInWithCredential:failure " + task.toString());
                            callback.onGoogleError(HttpUtil.getErrorMsg(task.getException()));
                        }
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Runs alongside the failure branch of the complete listener. Both
                        // listeners are bound to the activity and are dropped when it stops.
                        ToastUtils.showAlert1(mActivity, "?? " + e.getMessage());
                    }
                });
    }

    /**
     * 获取firebase上的用户信息并回调
     *
     * @param action 为什么而请求，login，create等
     */
    private void firebaseGetAuthIdToken(String action) {
        // Reached only after a current user was found or sign-in succeeded. The token passed is
        // always an empty string.
        final FirebaseUser user = mAuth.getCurrentUser();
        callback.onGoogleLogin(user, "");
    }

    /**
     * 检查本地缓存是否存在登陆信息，也就是说自动登陆
     * @return true，自动登陆，false非自动登陆
     */
    public boolean checkFirebaseUserAuth(){
        // Checks only the locally cached session, with no server round trip.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if(currentUser != null)
            return true;
        return false;
    }
    /**
     * 初始化SDK
     */
    private void initSDK() {

    }
    /**
     *
     * 外部调用登陆退出
     */
    public void onLogout(){
        // Both sign-outs are needed so the next onLogin shows the Google chooser instead of auto
        // login. The callback fires without waiting for the Google sign-out task.
        FirebaseAuth.getInstance().signOut();
        mGoogleSignInClient.signOut();
        callback.onGoogleLogout();

    }

    /**
     * 外部删除账号
     */
    public void onDeleteAccount(){
            // With no auth instance or no signed-in user this returns silently, with no callback.
            if(mAuth == null) return;

            final FirebaseUser user = mAuth.getCurrentUser();
            if(user == null) return;
            // If deletion fails, for example because Firebase requires a recent login, the user
            // stays signed in and the callback hears of it as a failed Google logout.
            user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if(task.isSuccessful()){
                        // Success reuses onLogout, so callers see onGoogleLogout and no separate
                        // delete event.
                        onLogout();
                    } else {
                        callback.onLogoutFail(4, HttpUtil.getErrorMsg(task.getException()));
                    }
                }
            });
    }

}
