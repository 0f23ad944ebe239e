/*
 * Checks the application's start-up paths under Robolectric: a normal launch to the tab screen,
 * the level-up popup on the splash screen, quit and relaunch, loading on boot without a screen,
 * and the clock-error dialog. Each test seeds state in the USER_SETTING shared preferences or the
 * CalorieDatabase before launching, then checks it through MainApp.instance and the same
 * preferences. Host launches and follows the activities, while prefs, today and idleFor keep the
 * set-up and checks short.
 */
package com.synenex.easyfit.lib.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synenex.easyfit.Host;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.activity.TabActivity;
import com.synenex.easyfit.lib.activity.SplashScreenActivity;
import com.synenex.easyfit.lib.activity.TimeDialogActivity;
import com.synenex.easyfit.lib.data.CalorieDatabase;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.sensor.SensorService;
import com.synenex.easyfit.util.CalendarUtils;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns a fresh editor on each call; the caller must commit it before the app reads the
     * values.
     */
    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("USER_SETTING", 0).edit();
    }

    /**
     * Looks today's rank up by the year and day of year of CalendarUtils.now, so it follows
     * whatever clock that returns.
     */
    private static Rank today(CalorieDatabase database) {
        GregorianCalendar now = CalendarUtils.now();
        return database.findRank(now.get(Calendar.YEAR), now.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Advances the main looper's clock, running every main-thread post that falls due within the
     * given time.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchEndsOnTabScreenWithTodayLoaded() throws Exception {
        TabActivity tabs = Host.launch();

        assertTrue(MainApp.instance.isLoaded());
        assertTrue(today(MainApp.instance.getDatabase()).isValid());
        // A compareTo of 0 means the cached newest day is the same day as today's stored rank.
        assertEquals(0, MainApp.instance.getCacheData().getNewestDay().compareTo(today(MainApp.instance.getDatabase())));
        String calories = ((TextView) MainApp.instance.getDayActivity().findViewById(ViewIds.day_calories)).getText().toString();
        // Only the suffix is checked, so the calories shown before " of " may be any value.
        assertTrue(calories, calories.endsWith(" of " + MainApp.instance.getCacheData().getDisplayedTarget() + " kcal"));
        // Launching must also start the sensor service.
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(tabs);
    }

    private void answerLevelPopup(boolean accept) throws Exception {
        // Seeds a pending level-up with a balance of 300; commit writes at once, so the values are
        // in place when the launch reads them.
        prefs().putBoolean("LevelUp", true).putBoolean("NewLevelPending", true).putInt("DebugSaldo", 300).commit();
        SplashScreenActivity splash = Host.follow(Host.launcherIntent(), SplashScreenActivity.class);
        // 300 ms on the looper clock is enough for the popup to show; the 600 ms after confirming
        // lets it close and the splash screen finish.
        idleFor(300);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Level up", ((TextView) popup.findViewById(ViewIds.dialogTitle)).getText().toString());
        ((RadioButton) popup.findViewById(accept ? ViewIds.optionFirst : ViewIds.optionSecond)).setChecked(true);
        // optionFirst accepts and optionSecond declines; the choice is read on confirm, so it must
        // be checked first.
        popup.findViewById(ViewIds.confirmButton).performClick();
        idleFor(600);
        assertFalse(popup.isShowing());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void acceptedLevelUpRaisesTheStoredDay() throws Exception {
        answerLevelPopup(true);

        // Accepting moves today from level 2, which declinedLevelUpKeepsTheLevel shows is the
        // starting level, to 3, resets the correction, spends the balance from 300 to 0 and clears
        // both flags, and the cached day follows.
        assertEquals(3, today(MainApp.instance.getDatabase()).getLevel());
        assertEquals(0, today(MainApp.instance.getDatabase()).getCorrection());
        SharedPreferences stored = app.getSharedPreferences("USER_SETTING", 0);
        assertFalse(stored.getBoolean("LevelUp", true));
        assertFalse(stored.getBoolean("NewLevelPending", true));
        assertEquals(0, stored.getInt("DebugSaldo", -1));
        assertEquals(3, MainApp.instance.getCacheData().getNewestDay().getLevel());
    }

    @Test
    public void declinedLevelUpKeepsTheLevel() throws Exception {
        answerLevelPopup(false);

        // Declining keeps level 2 and the balance of 300, yet still clears LevelUp and records the
        // level as not accepted.
        assertEquals(2, today(MainApp.instance.getDatabase()).getLevel());
        SharedPreferences stored = app.getSharedPreferences("USER_SETTING", 0);
        assertFalse(stored.getBoolean("LevelUp", true));
        assertEquals(300, stored.getInt("DebugSaldo", -1));
        assertFalse(MainApp.instance.getSettings().isLevelAccepted());
    }

    @Test
    public void quitFlagsTheDayAndTheNextLaunchLoadsAgain() throws Exception {
        TabActivity tabs = Host.launch();
        shadowOf(app).clearStartedServices();

        // Quitting must unload the data, drop the tab screen and stop the sensor service.
        assertTrue(shadowOf(tabs).clickMenuItem(ViewIds.menuQuit));
        assertFalse(MainApp.instance.isLoaded());
        assertNull(MainApp.instance.getTabActivity());
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        assertNotNull(Host.follow(Host.launcherIntent(), TabActivity.class));
        assertTrue(MainApp.instance.isLoaded());
        // The relaunch must find today's rank carrying flag 128, set by the quit.
        assertTrue(today(MainApp.instance.getDatabase()).hasFlag(128));
    }

    @Test
    public void bootLoadsWithoutAScreen() throws Exception {
        // Only Host.prepare runs before the broadcast, so the boot broadcast alone must load the
        // data and start the sensor service.
        Host.prepare();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();

        assertTrue(MainApp.instance.isLoaded());
        // Boot must start no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void clockErrorAsksFirstAndIgnoringKeepsTheProfile() throws Exception {
        // The newest full day lies ahead of the clock, as after setting it back.
        CalorieDatabase database = new CalorieDatabase(app);
        database.open();
        GregorianCalendar ahead = CalendarUtils.now();
        ahead.add(Calendar.DAY_OF_YEAR, 2);
        Rank future = new Rank(ahead.get(Calendar.YEAR), ahead.get(Calendar.DAY_OF_YEAR), 2, 0, 0, 2000, "1.2;1.4;1.55;1.75;");
        database.addRank(future);
        database.updateLastFullRank(future);
        database.closeDatabase();
        // Weight 88 is the profile value that must survive choosing to ignore the error.
        prefs().putInt("Weight", 88).commit();

        TimeDialogActivity dialog = Host.follow(Host.launcherIntent(), TimeDialogActivity.class);
        assertNotNull(dialog);
        // While the dialog is up nothing is loaded yet: the app asks before loading.
        assertFalse(MainApp.instance.isLoaded());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Date and time", shadowOf(alert).getTitle().toString());
        // The negative button is the ignore choice: it must store IgnoreBootErrors, keep the
        // profile, then go on to load and open the tab screen.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();

        SharedPreferences stored = app.getSharedPreferences("USER_SETTING", 0);
        assertTrue(stored.getBoolean("IgnoreBootErrors", false));
        assertEquals(88, stored.getInt("Weight", 0));
        assertNotNull(Host.follow(shadowOf(app).getNextStartedActivity(), TabActivity.class));
        assertTrue(MainApp.instance.isLoaded());
    }
}
