/*
 * Shows a full-screen loading dialog whose label counts a percentage upward. dorender sets the
 * starting value and starts one countdown timer; each 300 ms tick adds one percent, capped at 100,
 * and rewrites the label. The timer ends after 30 seconds or when the dialog leaves its window.
 */
package com.wellevo.googleen;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class WelcomeWin extends Dialog {
    private final View contentView;
    private int percent = 0;
    private CountDownTimer cdt;

    public WelcomeWin(Context context) {
        super(context, R.style.Theme_welcom);
        contentView = LayoutInflater.from(context).inflate(R.layout.activity_welcome, null);
        setContentView(contentView);

        Window window = getWindow();
        if(window != null){
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.TOP;
            window.setAttributes(lp);
        }
    }
    public void dorender(int startPercent){
        this.percent = startPercent;

        // A repeat call while the timer runs only resets the percent and starts no second timer.
        if(cdt != null) return;
        // With 30000 ms at 300 ms ticks there are roughly 100 ticks, so starting from 0 the label
        // nears 100% as the timer ends.
        cdt = new CountDownTimer(30000, 300) {
            @Override
            public void onTick(long millisUntilFinished) {
                percent += 1;
                // The cap keeps a high starting value from showing more than 100%.
                if(percent > 100 ) percent = 100;

                TextView txt = findViewById(R.id.txtloading);
                txt.setText("Loading...("+percent+"%)" );

            }

            @Override
            public void onFinish() {
                Log.e("定时时间到执行动作", "end");
                // Clearing the field lets a later dorender call start a new timer.
                cdt = null;

            }
        };
        cdt.start();

    }

    /**
     * Dismissing the dialog, or its activity's end, stops the timer so it no longer holds them.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cdt != null) {
            cdt.cancel();
            cdt = null;
        }
    }
}
