/*
 * Checks WelcomeWin's loading percentage on a plain Activity. dorender sets the current value, and
 * each 300 ms tick of its one timer adds one before the text is shown.
 */
package com.wellevo.googleen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeWinTest {

    @Test
    public void countsUpFromTheGivenValueWithOneTimer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WelcomeWin win = new WelcomeWin(activity);
        win.show();
        assertTrue(win.isShowing());
        TextView txt = win.findViewById(R.id.txtloading);

        win.dorender(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Starting from 0, one tick gives 0 + 1 = 1.
        assertEquals("Loading...(1%)", txt.getText().toString());

        // A second call only moves the value: one timer still ticks once per 300 ms.
        win.dorender(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Starting from 50, one tick gives 51, not 52, which shows that no second timer was
        // started.
        assertEquals("Loading...(51%)", txt.getText().toString());
    }
}
