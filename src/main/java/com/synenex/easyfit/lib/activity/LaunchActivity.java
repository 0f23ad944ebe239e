/*
 * Routes the app at start-up and never stays on screen: each resume picks a target from MainApp's
 * state and then finishes. If data is not loaded yet, it shows the splash with true and starts an
 * async load. If data is loaded and the level changed, it shows the splash with false; otherwise
 * it opens TabActivity. It registers with MainApp from creation to destruction and holds flag 64
 * while resumed.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;

public class LaunchActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApp.instance.setLaunchActivity(this);
        if (MainApp.instance.isLogging()) {
            DebugLog.log("Launch created");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApp.instance.setFlag(64, true);
        if (MainApp.instance.isLoaded()) {
            if (!MainApp.instance.getSettings().hasLevelChange()) {
                if (MainApp.instance.isLogging()) {
                    DebugLog.log("Launch: show gui");
                }
                Intent intent = new Intent(this, TabActivity.class);
                // The intent carries FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                if (MainApp.instance.isLogging()) {
                    DebugLog.log("Launch: ranking changed & show splash");
                }
                MainApp.instance.showSplash(false);
            }
        } else {
            if (MainApp.instance.isLogging()) {
                DebugLog.log("Launch: load & show splash");
            }
            MainApp.instance.showSplash(true);
            MainApp.instance.startAsyncLoad(true);
        }
        // Reached from all three branches, so this activity closes right after routing.
        finish();
    }

    @Override
    public void onPause() {
        MainApp.instance.setFlag(64, false);
        super.onPause();
    }

    @Override
    public void onStop() {
        MainApp.instance.setFlag(64, false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MainApp.instance.setFlag(64, false);
        MainApp.instance.setLaunchActivity(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back only finishes. Other keys go to the superclass and are reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            super.onKeyDown(keyCode, event);
            handled = false;
        }
        return handled;
    }
}
