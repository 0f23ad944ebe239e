/*
 * Checks how the settings screen shows the subscription state: free after start-up, still free
 * after an unpaid subscribe click, unlocked after a paid one, and unlocked at launch when a
 * purchase was already held. Each test opens Settings from the tab screen's menu, then reads the
 * status label and the subscribe button. The purchase is held through
 * MainApp.instance.billingHelper. Whether that happens before or after the launch decides which
 * path the test takes.
 */
package com.synenex.easyfit.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.synenex.easyfit.Host;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.main.MainApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Runs before every test so Settings skips its first-launch steps, which ScreensTest shows
     * open the info screen and a reset dialog.
     */
    @Before
    public void notFirstLaunch() {
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_SETTING", 0).edit().putBoolean("FirstLaunch", false).commit();
    }

    private static SettingsActivity openSettings() throws Exception {
        TabActivity tabs = Host.launch();
        // clickMenuItem reports whether the menu item was handled. The assert fails here, rather
        // than later when the next started intent is missing.
        assertTrue(shadowOf(tabs).clickMenuItem(ViewIds.menuSettings));
        return Host.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), SettingsActivity.class);
    }

    private static String status(SettingsActivity settings) {
        return ((TextView) settings.findViewById(ViewIds.proStatusText)).getText().toString();
    }

    @Test
    public void startUpCheckLeavesTheFreeVersion() throws Exception {
        SettingsActivity settings = openSettings();

        assertTrue(MainApp.instance.testMode);
        assertFalse(MainApp.instance.isFullApp());
        assertEquals("Free version", status(settings));
        View subscribe = settings.findViewById(ViewIds.subscribeButton);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        assertTrue(subscribe.isEnabled());
    }

    @Test
    public void subscribingUnpaidStaysFreeAndPaidUnlocks() throws Exception {
        SettingsActivity settings = openSettings();
        View subscribe = settings.findViewById(ViewIds.subscribeButton);

        subscribe.performClick();
        assertFalse(MainApp.instance.isFullApp());
        assertEquals("Free version", status(settings));

        // The first click above ran with nothing held and left the app free. Holding the purchase
        // is the only change, so this second click is what unlocks.
        MainApp.instance.billingHelper.holdPurchase("fullsubscription");
        subscribe.performClick();
        assertTrue(MainApp.instance.isFullApp());
        assertEquals("Thank you for subscribing!", ShadowToast.getTextOfLatestToast());
        assertEquals("Subscribed", status(settings));
        assertFalse(subscribe.isEnabled());
    }

    @Test
    public void heldSubscriptionUnlocksAtStartUp() throws Exception {
        // The purchase is held before launch, so the start-up check already finds it. Settings
        // then opens in the full state, with no subscribe button.
        MainApp.instance.billingHelper.holdPurchase("fullsubscription");
        SettingsActivity settings = openSettings();

        assertTrue(MainApp.instance.isFullApp());
        assertEquals("Full version", status(settings));
        assertEquals(View.GONE, settings.findViewById(ViewIds.subscribeButton).getVisibility());
    }
}
