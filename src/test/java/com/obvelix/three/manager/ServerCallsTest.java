package com.obvelix.three.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.obvelix.three.dialog.UpgradeDialog;
import com.obvelix.three.utils.PreferenceUtil;
import com.wellevo.googleen.MainActivity;
import com.wellevo.googleen.R;
import com.wellevo.googleen.WelcomeWin;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check at start and NetManager's calls, against a server on the base_url setting's
 * port. Rx timers (delay, interval) run on a test clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Nothing timed fires on this clock until triggerActions or advanceTimeBy is called.
     */
    private final TestScheduler clock = new TestScheduler();
    private final List<JSONObject> results = new ArrayList<>();
    private Activity activity;
    private NetManager net;

    @Before
    public void start() throws Exception {
        FirebaseAuth.getInstance().signOut();
        // Set before NetManager exists, so every delay or interval it schedules lands on the test
        // clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BridgeManager bridge = new BridgeManager(activity, "pkg");
        bridge.setCallback(json -> {
            try {
                results.add(new JSONObject(json));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // NetManager reports through the same bridge, so its answers reach the results list.
        net = new NetManager(activity, "pkg", bridge);
        server.start(InetAddress.getByName("127.0.0.1"),
                HttpUrl.get(activity.getString(R.string.base_url)).port());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        // Restores the real schedulers so later tests are not left on this clock.
        RxJavaPlugins.reset();
    }

    private void reply(int code, String body) {
        // Replies are served one per request in the order queued, so each test queues before it
        // calls.
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    private RecordedRequest request() throws InterruptedException {
        // Waits up to 5 s; null would mean the code under test sent nothing.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    /** Lets replies in: the test clock's due actions (login's delay, even of 0 s), then the main thread. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms give a reply about 5 s to arrive.
        for (int i = 0; i < 250; i++) {
            // Due timers run first so a delayed result is posted before the looper is drained.
            clock.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("nothing came back");
    }

    private void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Launching MainActivity runs its onCreate, which shows the welcome window and sends the
     * update check.
     */
    private MainActivity startOffering(String upgradeReply) throws InterruptedException {
        reply(200, upgradeReply);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordedRequest request = request();
        assertEquals("/app/upgrade", request.getPath());
        // The header carries the real application id, not the "pkg" the other tests pass in.
        assertEquals("com.wellevo.googleen", request.getHeader("productcode"));
        // The pause lets the reply come back on the network thread before the looper is drained to
        // show any dialog.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void newerOptionalVersionParksLoginUntilCancelled() throws Exception {
        // Version 16 is offered as newer (15 counts as the same in
        // sameVersionOrNoDataShowsNothing), and is_force 0 keeps the cancel button.
        MainActivity main = startOffering("{\"status\":200,\"data\":{\"version\":16,\"url\":\"u\",\"is_force\":0}}");
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        View cancel = upgrade.findViewById(R.id.tv_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        // A login request made while the dialog is up starts no sign-in activity yet.
        main.receiveParam("{\"type\":1,\"data\":{}}");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        cancel.performClick();
        assertFalse(upgrade.isShowing());
        // Cancelling releases the held login, which starts an activity for result with request
        // code 18.
        assertEquals(18, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void forcedVersionCannotBeCancelledAndOpensTheStore() throws Exception {
        // is_force 1 hides cancel and makes the dialog impossible to close with back.
        MainActivity main = startOffering("{\"status\":200,\"data\":{\"version\":20,\"url\":\"u\",\"is_force\":1}}");
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, upgrade.findViewById(R.id.tv_cancel).getVisibility());
        assertFalse(shadowOf(upgrade).isCancelable());

        // Upgrade opens the store page for the application id; the url from the reply is not what
        // gets opened.
        upgrade.findViewById(R.id.tv_upgrade).performClick();
        assertEquals("market://details?id=com.wellevo.googleen",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameVersionOrNoDataShowsNothing() throws Exception {
        // Both version 15 and a reply with no data leave the welcome window as the latest dialog.
        startOffering("{\"status\":200,\"data\":{\"version\":15,\"url\":\"u\",\"is_force\":0}}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof WelcomeWin);
        startOffering("{\"status\":200}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof WelcomeWin);
    }

    @Test
    public void register() throws Exception {
        reply(200, "{\"status\":200}");
        // The form carries the email and password as given; @ arrives encoded as %40.
        net.doRegister("a@b.co", "pw");
        RecordedRequest request = request();
        assertEquals("/user/register", request.getPath());
        assertEquals("pkg", request.getHeader("productcode"));
        assertEquals(new HashSet<>(List.of("email=a%40b.co", "password=pw")), form(request));

        // A refusal in the body shows the server's msg as a toast.
        reply(200, "{\"status\":400,\"msg\":\"account exists\"}");
        net.doRegister("a@b.co", "pw");
        awaitToast("account exists");

        // An HTTP failure toasts the register_error text followed by the server-error group text.
        reply(500, "");
        net.doRegister("a@b.co", "pw");
        awaitToast(activity.getString(R.string.register_error) + "服务端错误");
    }

    @Test
    public void login() throws Exception {
        // A stored token goes into the login request's header, and a successful reply replaces it.
        PreferenceUtil.putString(activity, "token", "old");
        reply(200, "{\"status\":200,\"token\":\"tk\",\"account\":\"acc9\",\"sandbox\":\"1\"}");
        // Type 1 with email and password; with false here, unlike the cancel test's true, the
        // result needs no clock advance.
        net.doLogin(1, "a@b.co", "pw", null, false);
        RecordedRequest request = request();
        assertEquals("/user/login", request.getPath());
        assertEquals("old", request.getHeader("token"));
        assertEquals(new HashSet<>(List.of("account_type=1", "account=a%40b.co", "password=pw")), form(request));
        await(() -> results.size() == 1);
        // Email login reports type 7 with the server's account and the email as name, and stores
        // both account and token.
        assertEquals(7, results.get(0).getInt("type"));
        assertEquals("acc9", results.get(0).getString("account"));
        assertEquals("a@b.co", results.get(0).getString("name"));
        assertEquals("acc9", PreferenceUtil.getString(activity, "account"));
        assertEquals("tk", PreferenceUtil.getString(activity, "token"));

        reply(200, "{\"status\":200,\"account\":\"v1\"}");
        // Type 4 sends no credentials and reports type 6 with the visitor string as name.
        net.doLogin(4, null, null, null, false);
        await(() -> results.size() == 2);
        assertEquals(6, results.get(1).getInt("type"));
        assertEquals(activity.getString(R.string.visitor), results.get(1).getString("name"));

        // A non-200 status toasts the server's msg.
        reply(200, "{\"status\":401,\"msg\":\"wrong password\"}");
        net.doLogin(1, "a@b.co", "x", null, false);
        awaitToast("wrong password");

        // An HTTP failure toasts the login_error text followed by the error group text.
        reply(500, "");
        net.doLogin(1, "a@b.co", "x", null, false);
        awaitToast(activity.getString(R.string.login_error) + "服务端错误");
    }

    @Test
    public void bannedLoginShowsTheBanDialogThenTheSelectDialog() throws Exception {
        // Status 402 marks a banned account, and the ban dialog shows.
        reply(200, "{\"status\":402}");
        net.doLogin(4, null, null, null, false);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog ban = ShadowDialog.getLatestDialog();
        // Confirming closes it and brings up the sign-in choice dialog, recognised by its Google
        // button.
        ban.findViewById(R.id.tv_sure).performClick();
        assertFalse(ban.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rl_gg_login).isShown());
    }

    @Test
    public void cancelLoginDropsTheDelayedLogin() throws Exception {
        reply(200, "{\"status\":200,\"account\":\"acc1\"}");
        // true adds a delay on the test clock before the result reaches the game.
        net.doLogin(1, "a@b.co", "pw", null, true);
        request();
        await(() -> {
            // Advance 2 s each round until the delayed result arrives.
            clock.advanceTimeBy(2, TimeUnit.SECONDS);
            return results.size() == 1;
        });

        reply(200, "{\"status\":200,\"account\":\"acc2\"}");
        net.doLogin(1, "a@b.co", "pw", null, true);
        request();
        // Gives the reply time to come back and schedule its delay, so the cancel hits the pending
        // timer rather than the request.
        Thread.sleep(200);
        net.cancelLogin();
        // Even once the delay has passed, no second result appears.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    @Test
    public void silentLoginAndPayErrorSendNothingWhenEmpty() throws Exception {
        reply(200, "{\"status\":200}");
        reply(200, "{\"status\":200}");
        // An empty account or order string sends no request; the final count of 2 shows only the
        // non-empty calls reached the server.
        net.silentLogin("");
        net.payError("", 1);
        net.silentLogin("acc1");
        RecordedRequest request = request();
        assertEquals("/user/silentLogin", request.getPath());
        // silentLogin sends the account under the field name token.
        assertEquals(Set.of("token=acc1"), form(request));
        net.payError("o1", 2);
        request = request();
        assertEquals("/pay/payError", request.getPath());
        assertEquals(Set.of("order_sn=o1", "state=2"), form(request));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void createOrder() throws Exception {
        // Built from Play's product JSON so the order form can copy its fields.
        SkuDetails sku = new SkuDetails("{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\",\"description\":\"d\"}");
        reply(200, "{\"status\":200,\"order_sn\":\"S1\"}");
        // The form takes the game's out_trade_no and the product's id and price in micros, with
        // zone 0 because no server is stored, and has no time field.
        net.createOrder(sku, "cp1", "");
        Set<String> form = form(request());
        assertTrue(form.containsAll(List.of("out_trade_no=cp1", "zone=0", "productId=gems", "price_amount_micros=990000")));
        assertFalse(form.toString().contains("time="));

        // A refusal in the body reaches the game as status 203 with the server's msg, not as a
        // toast.
        reply(200, "{\"status\":500,\"msg\":\"no stock\"}");
        net.createOrder(sku, "cp1", "");
        await(() -> results.size() == 1);
        assertEquals(203, results.get(0).getInt("status"));
        assertEquals("no stock", results.get(0).getString("msg"));

        // An HTTP failure also goes to the game as a result, with order_error before the error
        // group text.
        reply(500, "");
        net.createOrder(sku, "cp1", "");
        await(() -> results.size() == 2);
        assertEquals(activity.getString(R.string.order_error) + "服务端错误", results.get(1).getString("msg"));
    }

    @Test
    public void orderCheck() throws Exception {
        // Built from its JSON and a signature; the signature is copied into the form.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseToken\":\"pt\"}", "sig");
        reply(200, "{\"status\":200,\"data\":{\"url\":\"x\"}}");
        net.orderCheck(purchase, "S1");
        Set<String> form = form(request());
        assertTrue(form.containsAll(List.of("order_sn=S1", "signature=sig")));
        await(() -> results.size() == 1);
        assertEquals(200, results.get(0).getInt("status"));
        // A verified order reports status 200 and type 3 and passes the server's data through.
        assertEquals(3, results.get(0).getInt("type"));
        assertEquals("x", results.get(0).getJSONObject("data").getString("url"));

        // Any other status becomes result status 204 with the server's msg.
        reply(200, "{\"status\":400,\"msg\":\"unknown order\"}");
        net.orderCheck(purchase, "S9");
        await(() -> results.size() == 2);
        assertEquals(204, results.get(1).getInt("status"));
        assertEquals("unknown order", results.get(1).getString("msg"));
    }

    @Test
    public void uploadErrorGoesWithoutHeaders() throws Exception {
        reply(200, "");
        // Sent with no header map, so productcode is absent; the fields are content, type and
        // code.
        net.uploadError("boom", 3, 203);
        RecordedRequest request = request();
        assertEquals("/app/uploadError", request.getPath());
        assertNull(request.getHeader("productcode"));
        assertEquals(Set.of("content=boom", "type=3", "code=203"), form(request));
    }

    @Test
    public void trackingPointsNeedAStoredAccount() throws Exception {
        // With no stored account these four calls send nothing; the request count of 3 at the end
        // shows it.
        net.loginPoint("login");
        net.zonePoint(3);
        net.payPoint(99, "USD");
        net.heartPoint();
        PreferenceUtil.putString(activity, "account", "acc1");
        for (int i = 0; i < 3; i++) {
            reply(200, "");
        }
        net.loginPoint("login");
        net.zonePoint(3);
        net.payPoint(99, "USD");
        Set<String> behaviours = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            Set<String> form = form(request());
            // Each point carries the stored account as openid, channel 201 and -1 for both zones,
            // zonePoint(3) included.
            assertTrue(form.containsAll(List.of("openid=acc1", "channel=201", "oldZone=-1", "newZone=-1")));
            // The requests may arrive in any order, so behaviours are compared as a set.
            behaviours.add(form.stream().filter(p -> p.startsWith("behaviour=")).findFirst().get());
        }
        assertEquals(Set.of("behaviour=login", "behaviour=zone", "behaviour=money"), behaviours);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void heartbeatGoesAtOnceThenEveryTenSecondsUntilCancelled() throws Exception {
        PreferenceUtil.putString(activity, "account", "acc1");
        for (int i = 0; i < 3; i++) {
            reply(200, "");
        }
        // The first heartbeat goes at once, without advancing the clock.
        net.heartPoint();
        assertTrue(form(request()).contains("behaviour=heart"));
        // Each 10 s on the test clock sends another heartbeat.
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        request();
        net.cancelHeart();
        // After cancelling, another 10 s brings no request within half a second.
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    /**
     * Order-free and still URL-encoded, which is why expected entries spell @ as %40.
     */
    private static Set<String> form(RecordedRequest request) {
        return new HashSet<>(List.of(request.getBody().readUtf8().split("&")));
    }
}
