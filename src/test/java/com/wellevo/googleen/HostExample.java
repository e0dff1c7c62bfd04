package com.wellevo.googleen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's part, and no more: starts MainActivity and hands it each request of a file, one JSON
 * a line (-Drequests=FILE). A line with "idToken" (and "id", "email") is the Google sign-in
 * screen's answer to the pending request 18. After each line it prints what came back.
 * Run by the README's start command; the default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private int results;
    private int toasts;

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        print("start");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject json = new JSONObject(line);
            ShadowActivity.IntentForResult signIn;
            if (!json.has("idToken")) {
                activity.receiveParam(line);
            } else if ((signIn = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, MainActivityTest.signInAnswer(
                        json.getString("id"), json.getString("idToken"), json.getString("email")));
            } else {
                System.out.println("> " + line + "\n  (no sign-in screen is waiting)");
                continue;
            }
            settle();
            print(line);
        }
    }

    /** Lets the app run: its own delays (type 12 waits 2 s), then network replies for 2 s at most. */
    private static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(2100));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(200);
            looper.idle();
        }
    }

    private void print(String sent) {
        System.out.println("> " + sent);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
        for (; results < logs.size(); results++) {
            System.out.println("  result: " + logs.get(results).msg);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast:  " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                StringBuilder texts = new StringBuilder();
                texts(dialogs.get(i).getWindow().getDecorView(), texts);
                System.out.println("  dialog on top:" + texts);
                break;
            }
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
