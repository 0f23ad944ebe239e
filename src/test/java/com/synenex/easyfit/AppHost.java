/*
 * Runs the app headless under Robolectric from a plain main method. It starts a local licence
 * server, points the easyfit.licenseUrl property at it, runs the single start test through
 * JUnitCore, and exits with 0 on success or 1 on failure. The test launches the app from its
 * launcher entry and follows every screen the app opens until the tab screen. It then prints each
 * visible, non-empty text on that screen.
 */
package com.synenex.easyfit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.synenex.easyfit.lib.activity.TabActivity;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.stubs.LicenceServerStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric. The licence server stand-in runs on this machine
 * and the app's licence address points at it; the manifest's launcher intent starts the app with
 * its own MainApp; Host starts each activity the app asks for and runs the main looper through the
 * splash and the load until the tab screen shows, then this prints what that screen shows. Not a
 * test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) throws Exception {
        HttpServer server = LicenceServerStub.start(0);
        // The property is set before JUnitCore runs the test, so the app started there sees the
        // local address.
        System.setProperty("easyfit.licenseUrl", LicenceServerStub.url(server));
        System.out.println("Licence server stand-in at " + LicenceServerStub.url(server));
        Result result = JUnitCore.runClasses(AppHost.class);
        // The server stops before the failure traces print, and System.exit ends the JVM even if
        // other threads remain.
        server.stop(0);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.prepare();
        TabActivity tabs = Host.follow(Host.launcherIntent(), TabActivity.class);
        // isLoaded shows whether the background load had finished by the time the tab screen
        // showed.
        System.out.println("Shows " + tabs.getClass().getSimpleName() + (MainApp.instance.isLoaded() ? ", data loaded" : ""));
        print(tabs.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not shown hides its whole subtree, so the walk stops there.
        if (!view.isShown()) {
            return;
        }
        // The walk is depth first, so texts print in the order their views sit in the hierarchy.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
