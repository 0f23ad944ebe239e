/*
 * Drives the licence screen end to end under Robolectric against a local HTTP server from
 * LicenceServerStub, whose address reaches the app through the easyfit.licenseUrl system property.
 * Before each test, serverAndPhone starts that server, sets the property, grants READ_PHONE_STATE
 * and gives the phone a device id; stopServer undoes the property and stops the server afterwards.
 * openLicensing walks from the tab screen through the About screen to LicensingActivity, activate
 * fills and submits the form, and awaitAnswer waits for the toast that a network answer produces.
 * The last test checks instead the scheduled check that follows an activated ticket.
 */
package com.synenex.easyfit.lib.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.synenex.easyfit.Host;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.activity.AboutActivity;
import com.synenex.easyfit.lib.activity.LicensingActivity;
import com.synenex.easyfit.lib.activity.TabActivity;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.stubs.LicenceServerStub;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void serverAndPhone() throws Exception {
        // Port 0 makes start bind a free loopback port, and url reads the chosen port back into
        // the address.
        server = LicenceServerStub.start(0);
        // The unreachable-server test overwrites this value before opening the screen, and
        // stopServer clears it so no later test sees a stopped port.
        System.setProperty("easyfit.licenseUrl", LicenceServerStub.url(server));
        // Without the permission a device-id lookup would throw a SecurityException, so both the
        // grant and the fixed id are in place before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    @After
    public void stopServer() {
        System.clearProperty("easyfit.licenseUrl");
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * getNextStartedActivity hands out started intents in order, so each click must come before
     * the follow that reads the screen it started: the About menu item opens AboutActivity, whose
     * licence button opens LicensingActivity.
     */
    private LicensingActivity openLicensing() throws Exception {
        TabActivity tabs = Host.launch();
        assertTrue(shadowOf(tabs).clickMenuItem(ViewIds.menuAbout));
        AboutActivity about = Host.follow(shadowOf(app).getNextStartedActivity(), AboutActivity.class);
        about.findViewById(ViewIds.licenseButton).performClick();
        return Host.follow(shadowOf(about).getNextStartedActivity(), LicensingActivity.class);
    }

    /**
     * Invalid input is answered at once by a toast, while valid input is answered only after the
     * server replies, which is why the network tests call awaitAnswer after this.
     */
    private static void activate(LicensingActivity screen, String user, String ticket, String password, String again) {
        ((EditText) screen.findViewById(ViewIds.usernameInput)).setText(user);
        ((EditText) screen.findViewById(ViewIds.ticketInput)).setText(ticket);
        ((EditText) screen.findViewById(ViewIds.passwordInput)).setText(password);
        ((EditText) screen.findViewById(ViewIds.confirmPasswordInput)).setText(again);
        screen.findViewById(ViewIds.activateButton).performClick();
    }

    /** Runs the main looper until the fetcher's answer has shown. */
    private static String awaitAnswer() throws Exception {
        // Polls at most 200 times, 50 ms apart, about 10 s in all: the answer arrives in real
        // time, and idling the main looper then runs the posted work that shows the toast. Returns
        // null if none appeared in time.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void invalidInputShowsWhyAndSendsNothing() throws Exception {
        LicensingActivity screen = openLicensing();

        activate(screen, "ab", "abcdefgh", "secret", "secret");
        // Each call breaks one rule and keeps the rest valid, so the toast names that rule: "ab"
        // is a two-letter user, "abcd1234" a ticket with digits, "abc" a three-letter password,
        // and "secreT" differs from "secret" only in case.
        assertEquals("Username too short or contains illegal chars", ShadowToast.getTextOfLatestToast());
        activate(screen, "walker", "abcd1234", "secret", "secret");
        assertEquals("Invalid Ticket code", ShadowToast.getTextOfLatestToast());
        activate(screen, "walker", "abcdefgh", "abc", "abc");
        assertEquals("Password too short", ShadowToast.getTextOfLatestToast());
        activate(screen, "walker", "abcdefgh", "secret", "secreT");
        assertEquals("Passwords don't match", ShadowToast.getTextOfLatestToast());
        // No dialog at all means the screen never started waiting on a request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverRefusalShowsAndTheScreenStaysOpen() throws Exception {
        LicensingActivity screen = openLicensing();

        activate(screen, "walker", "abcdefgh", "secret", "secret");

        // A complete form with a matching checksum gets status 403 from the local server, which
        // the screen must show as this message.
        assertEquals("Ticket expired", awaitAnswer());
        // A refusal must leave the screen open for another try and must neither activate the
        // ticket nor unlock the full app.
        assertFalse(screen.isFinishing());
        assertFalse(MainApp.instance.getSettings().isTicketActive());
        assertFalse(MainApp.instance.isFullApp());
    }

    @Test
    public void unreachableServerShowsTheUnknownHostMessage() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so the lookup fails
        // without depending on any network; it is set before the screen opens.
        System.setProperty("easyfit.licenseUrl", "http://licence.invalid/license.php");
        LicensingActivity screen = openLicensing();

        activate(screen, "walker", "abcdefgh", "secret", "secret");

        assertEquals("The server cannot be reached", awaitAnswer());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void scheduledCheckLeavesTheTicketAsTheServerSays() throws Exception {
        Host.launch();
        MainApp.instance.getSettings().activateTicket(true, "ABCDEFGH", "walker", "5ebe2294ecd0e0f08eab7690d2a6ee69");
        assertTrue(MainApp.instance.getLicenser().isRunning());

        // Advancing the looper clock five minutes runs the licenser's scheduled check; its request
        // reaches the local server, which answers only 403 or 400, so the ticket is expected to be
        // switched off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The answer comes back in real time, so this waits up to 10 s for the flag to drop.
        for (int i = 0; i < 200 && MainApp.instance.getSettings().isTicketActive(); i++) {
            Thread.sleep(50);
        }

        assertFalse(MainApp.instance.getSettings().isTicketActive());
        // Reading with default true makes a missing key fail the test, so the deactivation must be
        // stored, not only held in memory.
        assertFalse(app.getSharedPreferences("USER_SETTING", 0).getBoolean("TicketActive", true));
    }
}
