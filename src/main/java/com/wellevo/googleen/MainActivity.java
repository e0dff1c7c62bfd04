package com.wellevo.googleen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvelix.three.callback.BridgeCallback;
import com.obvelix.three.manager.BridgeManager;

/**
 * The game's activity. The game, an engine inside it that is not rebuilt here, sends its requests
 * to receiveParam and gets each result through bridgeResult.
 */
public class MainActivity extends Activity implements BridgeCallback {
    private static final String TAG = "MainActivity";
    private BridgeManager bridgeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelcomeWin welcomeWin = new WelcomeWin(this);
        welcomeWin.show();
        welcomeWin.dorender(0);

        bridgeManager = new BridgeManager(this, BuildConfig.APPLICATION_ID);
        bridgeManager.setCallback(this);
        bridgeManager.checkUpdate();
    }

    public void receiveParam(String json) {
        bridgeManager.receiveParam(json, null);
    }

    /**
     * With no engine here, each result is written to the log under this activity's tag.
     */
    @Override
    public void bridgeResult(String json) {
        Log.i(TAG, json);
    }

    @Override
    protected void onDestroy() {
        bridgeManager.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google sign-in screen's answer goes to AppFirebase, which checks no codes.
        if (requestCode == BridgeManager.GOOGLE_LOGIN) {
            bridgeManager.handleFacebookResult(requestCode, resultCode, data);
        }
    }
}
