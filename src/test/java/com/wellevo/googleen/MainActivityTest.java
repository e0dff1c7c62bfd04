/*
 * Drives MainActivity the way the game would. Each test builds a new activity and feeds it JSON
 * requests through receiveParam, then runs the main looper. It then reads what came back from
 * three places. First, results are logged under the MainActivity tag as JSON. Second, analytics
 * events are logged under the FirebaseAnalytics tag. Third, Robolectric records the toasts,
 * dialogs and started activities. Google sign-in is answered by handing the pending request's
 * intent a result whose account carries an ID token built by jwt.
 */
package com.wellevo.googleen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.obvelix.three.utils.PreferenceUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's requests in through MainActivity, the bridge's JSON out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // FirebaseAuth hands out one shared instance whose current user outlives the activity.
        // Without this sign-out, a user signed in by one test would let type 1 in the next test
        // answer at once, with no sign-in screen.
        FirebaseAuth.getInstance().signOut();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A Google ID token as the sign-in screen gives it: a JWT whose payload names the user. */
    public static String jwt(String sub, String email) throws Exception {
        // The FirebaseAuth stub reads only the second dot-separated part, so this JSON is all that
        // decides the uid ("sub") and email. The header and the ".sig" ending only give the token
        // its three-part shape.
        String payload = new JSONObject().put("sub", sub).put("email", email).toString();
        // These are the same flags the stub decodes with. NO_WRAP keeps a long part free of line
        // breaks, which would otherwise end up inside the token.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(payload.getBytes(), flags) + ".sig";
    }

    public static Intent signInAnswer(String id, String idToken, String email) {
        // Builds the account from id, ID token and email, with every other field null, 0 or empty.
        // It is put under the extra the sign-in result is read from.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(id, idToken, email,
                null, null, null, null, 0L, id, new HashSet<>()));
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs everything due by then. idle(0)
        // runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<JSONObject> results() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // Parses every message logged under the MainActivity tag so far. The list keeps growing,
        // so tests compare its size to prove that a request added no result.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            list.add(new JSONObject(item.msg));
        }
        return list;
    }

    static List<String> events() {
        List<String> list = new ArrayList<>();
        // Each message has the form "name bundle", since the analytics stub logs it that way. That
        // is why the tests match events by their name prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            list.add(item.msg);
        }
        return list;
    }

    private void send(String json) {
        activity.receiveParam(json);
        // Runs only work posted with no delay. Requests that answer later, such as type 12, need
        // an explicit idle.
        idle(0);
    }

    private ShadowActivity.IntentForResult nextSignIn() {
        // Takes the next activity started for a result off Robolectric's queue, or returns null if
        // none was started since the last call.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void googleLoginThroughTheSignInScreenThenFromTheCachedUser() throws Exception {
        send("{\"type\":1,\"data\":{}}");
        ShadowActivity.IntentForResult started = nextSignIn();
        // Type 1 with no signed-in user is expected to open the Google sign-in screen under
        // request code 18.
        assertEquals(18, started.requestCode);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                signInAnswer("g1", jwt("uid-1", "one@example.com"), "one@example.com"));
        idle(0);
        JSONObject result = results().get(0);
        assertEquals(8, result.getInt("type"));
        assertEquals(200, result.getInt("status"));
        assertEquals("uid-1", result.getString("account"));
        assertEquals("one@example.com", result.getString("name"));
        assertEquals("uid-1", PreferenceUtil.getString(activity, "account"));
        assertTrue(activity.getSharedPreferences("sdk_preference", Context.MODE_PRIVATE).contains("token"));
        assertTrue(events().get(0).startsWith("login "));

        send("{\"type\":1,\"data\":{}}");
        // Now that the user is signed in, a second type 1 opens no sign-in screen yet still adds a
        // second result.
        assertNull(nextSignIn());
        assertEquals(2, results().size());
    }

    private void answerSignIn(Intent answer) {
        send("{\"type\":1,\"data\":{}}");
        // Each answer comes back as RESULT_CANCELED, yet the third case still reaches token
        // reading, so the outcomes asserted below follow from the intent's extras.
        shadowOf(activity).receiveResult(nextSignIn().intent, Activity.RESULT_CANCELED, answer);
        idle(0);
    }

    @Test
    public void failedOrCancelledSignInShowsTheAlertAndToastAndNoResult() throws Exception {
        answerSignIn(new Intent());
        assertEquals("Google Sign In failed, update UI appropriately",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An intent with neither an account nor a status is expected to end in status code 8,
        // shown as "8: " with an empty message.
        assertEquals("8: ", ShadowToast.getTextOfLatestToast());

        // 12501 is Google Sign-In's status for a sign-in the user cancelled.
        answerSignIn(new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(activity.getString(R.string.cancel_login), ShadowToast.getTextOfLatestToast());

        // "unreadable" has no dot, so the stub's split yields one part and reading part 1 fails.
        // The failed task's message becomes the toast.
        answerSignIn(signInAnswer("g1", "unreadable", "one@example.com"));
        assertEquals("unreadable Google ID token", ShadowToast.getTextOfLatestToast());
        // None of the three failures adds a result.
        assertTrue(results().isEmpty());
    }

    @Test
    public void autoLoginAnswersAfterTwoSeconds() throws Exception {
        send("{\"type\":12,\"data\":{\"name\":\"kim\"}}");
        Dialog ing = ShadowDialog.getLatestDialog();
        assertEquals("kim" + activity.getString(R.string.logging),
                ((TextView) ing.findViewById(R.id.tv_logging)).getText().toString());
        // The answer is due at 2000 ms. At 1900 ms there is none, and the next 100 ms reaches the
        // mark.
        idle(1900);
        assertTrue(results().isEmpty());
        idle(100);
        assertEquals(12, results().get(0).getInt("type"));
        assertEquals(200, results().get(0).getInt("status"));
        assertFalse(ing.isShowing());

        send("{\"type\":12,\"data\":{\"name\":\"lee\"}}");
        // The same dialog object is reused by a second type 12, which only changes its text.
        assertEquals("lee" + activity.getString(R.string.logging),
                ((TextView) ing.findViewById(R.id.tv_logging)).getText().toString());
    }

    @Test
    public void changingAccountDropsTheAutoLoginAndSignsInWithGoogle() throws Exception {
        send("{\"type\":12,\"data\":{\"name\":\"kim\"}}");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_change).performClick();
        idle(0);
        Dialog select = ShadowDialog.getLatestDialog();
        assertTrue(select.isShowing());

        select.findViewById(R.id.rl_gg_login).performClick();
        // Going past the 2 s mark proves that the auto-login answer was dropped once the account
        // change began.
        idle(3000);
        assertEquals(18, nextSignIn().requestCode);
        assertTrue(results().isEmpty());
    }

    @Test
    public void logoutsRemoveTheToken() throws Exception {
        PreferenceUtil.putString(activity, "token", "t1");
        send("{\"type\":4,\"data\":{}}");
        assertEquals(4, results().get(0).getInt("type"));
        assertEquals(200, results().get(0).getInt("status"));
        // A missing key reads back as "", so this shows the token was removed.
        assertEquals("", PreferenceUtil.getString(activity, "token"));

        PreferenceUtil.putString(activity, "token", "t2");
        send("{\"type\":11,\"data\":{}}");
        assertEquals(activity.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceUtil.getString(activity, "token"));

        send("{\"type\":5,\"data\":{}}");
        // Neither type 11 nor type 5 adds a result; only the type 4 result from earlier is
        // counted.
        assertEquals(1, results().size());
    }

    @Test
    public void paymentWithoutGooglePlayIsRefused() throws Exception {
        send("{\"type\":301,\"data\":{}}");
        // Under Robolectric the Google Play billing connection does not come up, so the purchase
        // is refused with status 205.
        send("{\"type\":3,\"data\":{\"sku_id\":\"gems\",\"out_trade_no\":\"o1\"}}");
        JSONObject result = results().get(0);
        assertEquals(3, result.getInt("type"));
        assertEquals(205, result.getInt("status"));
        assertEquals("google payment connection error", result.getString("msg"));

        send("{\"type\":303,\"data\":{}}");
        assertEquals(1, results().size());

        send("{\"type\":302,\"data\":{\"name\":\"ptoken\",\"sku_id\":\"gems\",\"price\":0.99}}");
        assertTrue(events().get(0).startsWith("purchase "));
        // Type 302 logs a purchase event but adds no result.
        assertEquals(1, results().size());
    }

    @Test
    public void analyticsEvents() {
        // Server 2 logs nothing, while server 1 logs sign_up.
        send("{\"type\":1001,\"data\":{\"server\":2}}");
        assertTrue(events().isEmpty());
        send("{\"type\":1001,\"data\":{\"server\":1}}");
        send("{\"type\":13,\"data\":{\"through\":\"3\"}}");
        send("{\"type\":14,\"data\":{\"level\":\"5\"}}");
        // A level that is not a whole number throws straight out of receiveParam and adds no
        // event, which is why the count below is 5.
        assertThrows(NumberFormatException.class, () -> send("{\"type\":14,\"data\":{\"level\":\"5.5\"}}"));
        send("{\"type\":15,\"data\":{\"item_name\":\"sword\",\"coin\":\"50\",\"diamond\":\"0\"}}");
        send("{\"type\":16,\"data\":{\"coin\":\"0\",\"diamond\":\"7\"}}");

        List<String> events = events();
        assertEquals(5, events.size());
        assertTrue(events.get(0).startsWith("sign_up "));
        assertTrue(events.get(1).startsWith("level_end ") && events.get(1).contains("Level_3"));
        assertTrue(events.get(2).startsWith("level_up "));
        // With coin 50 and diamond 0 the spend is named Coin. With coin 0 and diamond 7 the earn
        // is named Gems.
        assertTrue(events.get(3).startsWith("spend_virtual_currency ") && events.get(3).contains("Coin"));
        assertTrue(events.get(4).startsWith("earn_virtual_currency ") && events.get(4).contains("Gems"));
    }

    @Test
    public void openLinkStartsTheBrowser() {
        send("{\"type\":21,\"data\":{\"gourl\":\"https://example.com/news\"}}");
        // The URL is handed to an ACTION_VIEW intent as its data, unchanged.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }
}
