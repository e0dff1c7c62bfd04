/*
 * Robolectric tests of BridgeManager, AppFirebase and HttpUtil rules that need no server. Each
 * test gets a fresh activity and bridge whose callback parses every result into a JSONObject, so
 * assertions read fields such as type, status, account and name. Google sign-in is fed through
 * handleGoogleLoginResult with intents built here or by MainActivityTest, and account deletion
 * runs against FirebaseAuth with the main looper driven by hand.
 */
package com.obvelix.three.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.JsonParseException;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;
import com.obvelix.three.utils.HttpUtil;
import com.obvelix.three.utils.PreferenceUtil;
import com.wellevo.googleen.MainActivityTest;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Response;

/**
 * The rules the SDK rests on: sign-in answers, account deletion, the HTTP headers and error texts.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private Activity activity;
    private BridgeManager bridge;
    /**
     * Kept in arrival order, so an index into it counts the results sent so far.
     */
    private final List<JSONObject> results = new ArrayList<>();

    @Before
    public void start() {
        // Signing out first keeps a user from an earlier test out of this one.
        FirebaseAuth.getInstance().signOut();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new BridgeManager(activity, "pkg");
        bridge.setCallback(json -> {
            try {
                results.add(new JSONObject(json));
            } catch (Exception e) {
                // A result that is not JSON is rethrown, so it fails the test instead of being
                // dropped.
                throw new RuntimeException(e);
            }
        });
    }

    private String alertAfterSignIn(int statusCode) {
        // The intent carries only a failed Status, so each code takes the failure path and its
        // alert can be read back.
        bridge.handleGoogleLoginResult(new Intent().putExtra("googleSignInStatus", new Status(statusCode)));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void googleSignInAnswers() throws Exception {
        // A successful answer yields one type 8 result with the account id and email, and stores
        // the id token as the request token.
        bridge.handleGoogleLoginResult(MainActivityTest.signInAnswer("g7", "id-token", "seven@example.com"));
        assertEquals(8, results.get(0).getInt("type"));
        assertEquals("g7", results.get(0).getString("account"));
        assertEquals("seven@example.com", results.get(0).getString("name"));
        assertEquals("id-token", PreferenceUtil.getString(activity, "token"));

        // Code 7 also toasts the code followed by ": " and an empty message.
        assertEquals("did not take the ladder(failed code=7)", alertAfterSignIn(7));
        assertEquals("7: ", ShadowToast.getTextOfLatestToast());
        assertEquals("SHA1 certificate recompile(failed code=10)", alertAfterSignIn(10));
        // 12501 is the user cancelling; only the start of its alert is fixed, and the toast is the
        // cancel_login text.
        assertTrue(alertAfterSignIn(12501).startsWith("signInResult:failed code=12501"));
        assertEquals(activity.getString(com.wellevo.googleen.R.string.cancel_login), ShadowToast.getTextOfLatestToast());
        // Failed sign-ins send nothing to the game, so the success stays the only result.
        assertEquals(1, results.size());
    }

    @Test
    public void deleteAccountSignsOutOnlyARecentlySignedInUser() throws Exception {
        AppFirebase firebase = new AppFirebase(activity, bridge);
        // With nobody signed in, deletion sends no result at all.
        firebase.onDeleteAccount();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());

        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                MainActivityTest.jwt("uid-9", "nine@example.com"), null));
        assertTrue(firebase.checkFirebaseUserAuth());
        // A fresh sign-in is deleted: the user is signed out and a type 4, status 200 result
        // follows.
        firebase.onDeleteAccount();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(firebase.checkFirebaseUserAuth());
        assertEquals(4, results.get(0).getInt("type"));
        assertEquals(200, results.get(0).getInt("status"));

        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                MainActivityTest.jwt("uid-9", "nine@example.com"), null));
        // Six minutes on the main looper's clock make the sign-in too old, so deletion is refused
        // with status 213 and the user stays signed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        firebase.onDeleteAccount();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(firebase.checkFirebaseUserAuth());
        assertEquals(4, results.get(1).getInt("type"));
        assertEquals(213, results.get(1).getInt("status"));
    }

    @Test
    public void headersCarryTokenAndZoneOnlyWhenStored() {
        // With nothing stored, token and zone are left out rather than sent empty, while device is
        // an empty string and localtime uses the yyyy-MM-dd HH:mm:ss shape.
        HashMap<String, String> header = HttpUtil.getHeader(activity, "pkg");
        assertFalse(header.containsKey("token"));
        assertFalse(header.containsKey("zone"));
        assertEquals("pkg", header.get("productcode"));
        assertEquals("", header.get("device"));
        assertTrue(header.get("localtime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        PreferenceUtil.putString(activity, "token", "t1");
        // PreferenceUtil has no int setter, so the server number is written straight into its
        // file; the header carries it as text.
        activity.getSharedPreferences("sdk_preference", Context.MODE_PRIVATE).edit().putInt("server", 3).apply();
        header = HttpUtil.getHeader(activity, "pkg");
        assertEquals("t1", header.get("token"));
        assertEquals("3", header.get("zone"));
    }

    @Test
    public void errorMessagesByGroup() {
        // Each error group maps to a fixed Chinese text: HTTP status failures, JSON parse failures
        // and socket timeouts, and null gets its own text.
        assertEquals("服务端错误", HttpUtil.getErrorMsg(new HttpException(
                Response.error(500, ResponseBody.create(null, "")))));
        assertEquals("解析错误", HttpUtil.getErrorMsg(new JsonParseException("x")));
        assertEquals("网络错误", HttpUtil.getErrorMsg(new SocketTimeoutException()));
        assertEquals("未知错误", HttpUtil.getErrorMsg(null));
        // Any other exception passes its message through, so one without a message yields null.
        assertEquals("other", HttpUtil.getErrorMsg(new IllegalStateException("other")));
        assertNull(HttpUtil.getErrorMsg(new IllegalStateException()));
    }
}
