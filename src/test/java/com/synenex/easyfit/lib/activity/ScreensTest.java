/*
 * Walks the app's screens through Robolectric: the day, week and all tabs, Settings with its
 * confirm and first-launch dialogs, Info, About, Calibration and the debug screen. Most tests
 * first store days straight into a CalorieDatabase, then launch the app through Host and reach a
 * screen from the tab menu. They act on views by id, then check preferences, the newest stored
 * Rank or toasts. Delayed work, such as saving after Back, only runs when idleFor moves the main
 * looper's clock forward. That is why several asserts wait first.
 */
package com.synenex.easyfit.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.synenex.easyfit.Host;
import com.synenex.easyfit.R;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.data.CalorieDatabase;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.Sample;
import com.synenex.easyfit.lib.main.MainApp;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application. Preferences and databases written through it are what the
     * launched app reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task posted to the main looper that falls due within this many milliseconds of
     * simulated time. The 2100 ms waits below let the delayed save after Back finish.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A stored day the given number of days back, with one recorded quarter hour. */
    private void storeDayBefore(int days, int level) {
        // Opens its own database before the app is launched, so the stored day is already there
        // when the app loads its data.
        CalorieDatabase database = new CalorieDatabase(app);
        database.open();
        GregorianCalendar day = CalendarUtils.now();
        day.add(Calendar.DAY_OF_YEAR, -days);
        // The level is passed through. The other fields are kept equal to those the other tests
        // use.
        Rank past = new Rank(day.get(Calendar.YEAR), day.get(Calendar.DAY_OF_YEAR), level, 0, 0, 2000, "1.2;1.4;1.55;1.75;");
        database.addRank(past);
        // Quarter-hour index 1, with 45 in the third movement count. It is marked valid before it
        // is added, and DataTest counts only valid samples.
        Sample sample = new Sample(1, 0, 0, 45, 0, 0);
        sample.markValid();
        database.addSample(past, sample);
        // Closed here so that the launched app opens the database itself.
        database.closeDatabase();
    }

    private void notFirstLaunch() {
        // Settings reads this flag. Leaving it unset runs the first-launch flow checked in
        // firstLaunchSettingsOpenInfoAndTheResetDialog.
        app.getSharedPreferences("USER_SETTING", 0).edit().putBoolean("FirstLaunch", false).commit();
    }

    /** Opens a screen from the tab screen's options menu. */
    private static <T extends Activity> T fromMenu(TabActivity tabs, int item, Class<T> screen) throws Exception {
        // The assert fails at once if the menu did not handle the item. Otherwise the next started
        // intent would be missing.
        assertTrue(shadowOf(tabs).clickMenuItem(item));
        // The intent the menu click started is handed to Host.follow, which gives back the screen
        // typed as the requested class.
        return Host.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), screen);
    }

    @Test
    public void tabsShowTheStoredDayWeekAndLevel() throws Exception {
        TabActivity tabs = Host.launch();
        DayActivity day = MainApp.instance.getDayActivity();
        Rank today = MainApp.instance.getCacheData().getNewestDay();
        assertEquals("Today", text(day, ViewIds.day_date));
        // The target is rounded with Math.round. A target of 2037.6 would have to appear as " of
        // 2038 kcal".
        assertTrue(text(day, ViewIds.day_calories).endsWith(" of " + Math.round(today.getTarget()) + " kcal"));

        tabs.findViewById(ViewIds.weekTab).performClick();
        WeekActivity week = MainApp.instance.getWeekActivity();
        assertEquals("This week", text(week, ViewIds.weekTitle));
        // Layout has to run before widths mean anything. Before that, both widths would read zero.
        Host.idle();
        assertEquals(tabs.findViewById(ViewIds.tabContent).getWidth(), week.getWindow().getDecorView().getWidth());
        assertEquals(MainApp.instance.getCacheData().getWeekPercent() + "%", text(week, ViewIds.burnPercent));
        int[] bars = { ViewIds.dayBar0, ViewIds.dayBar1, ViewIds.dayBar2, ViewIds.dayBar3, ViewIds.dayBar4, ViewIds.dayBar5, ViewIds.dayBar6 };
        // Only today's bar is checked for visibility. DataTest shows that dayOfWeekIndex puts
        // Sunday at 6, so Monday is at 0.
        assertEquals(View.VISIBLE, week.findViewById(bars[CalendarUtils.dayOfWeekIndex(CalendarUtils.now())]).getVisibility());
        assertEquals(0xFFB0BEC5, ((TextView) week.findViewById(ViewIds.headerLabel0)).getCurrentTextColor());

        tabs.findViewById(ViewIds.allTab).performClick();
        AllActivity all = MainApp.instance.getAllActivity();
        assertEquals("Level   Active", text(all, ViewIds.levelTitle));
        assertEquals(app.getColor(R.color.textColor), ((TextView) all.findViewById(ViewIds.headerText)).getCurrentTextColor());
        // getCreatedFromResId names the drawable resource that was loaded. The fresh data has no
        // streak, so the no-streak icon shows.
        assertEquals(R.drawable.no_streak, shadowOf(((ImageView) all.findViewById(ViewIds.streakIcon)).getDrawable()).getCreatedFromResId());
        // The selected tab shows its selected icon, while the other tabs keep their plain ones.
        assertEquals(R.drawable.tab_all_selected, shadowOf(((ImageView) tabs.findViewById(ViewIds.allTab)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.tab_day, shadowOf(((ImageView) tabs.findViewById(ViewIds.dayTab)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dayScreenMovesByDayStopsAtTheFreeLimitAndShowsTheSampleGrid() throws Exception {
        // The stored day lies two days beyond the free limit. The stop at the limit therefore
        // cannot come from running out of stored days.
        storeDayBefore(16, 2);
        Host.launch();
        DayActivity day = MainApp.instance.getDayActivity();
        Button previous = day.findViewById(ViewIds.prev_button);

        // Trace: this click goes to one day back, and the thirteen in the loop reach fourteen days
        // back without a toast. The next click is refused with a toast, and Next then returns to
        // thirteen days back.
        previous.performClick();
        assertEquals("Yesterday", text(day, ViewIds.day_date));
        for (int i = 0; i < 13; i++) {
            previous.performClick();
        }
        // Robolectric resets its toast record for each test, so no toast at all means no limit was
        // hit along the way.
        assertNull(ShadowToast.getTextOfLatestToast());
        previous.performClick();
        assertEquals("No more days", ShadowToast.getTextOfLatestToast());
        day.findViewById(ViewIds.next_button).performClick();
        assertEquals(13, CalendarUtils.daysBetween(MainApp.instance.getCacheData().getCurrentDate(), CalendarUtils.now()));
        Host.idle();
        View gauge = day.findViewById(ViewIds.day_gauge);
        double percent = Integer.parseInt(text(day, ViewIds.day_gauge_percent).replace("%", ""));
        // The gauge's share of its parent's width matches the percent label to within 0.02. At
        // 40%, the gauge would be 0.4 of the parent's width.
        assertEquals(percent / 100, gauge.getWidth() / (double) ((View) gauge.getParent()).getWidth(), 0.02);

        day.findViewById(ViewIds.day_menu_button).performClick();
        PopupWindow grid = shadowOf(app).getLatestPopupWindow();
        assertTrue(grid.isShowing());
        ViewGroup rows = (ViewGroup) grid.getContentView();
        // The popup's last row shows category 5 as its name, three spaces, then its value.
        String total = MainApp.instance.getCacheData().getCategoryNames()[5] + "   " + MainApp.instance.getCacheData().getCategoryValues()[5];
        assertEquals(total, ((TextView) rows.getChildAt(rows.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void weekScreenMovesToThePreviousWeekAndTheFullAppChartsTheWeeks() throws Exception {
        storeDayBefore(16, 2);
        TabActivity tabs = Host.launch();
        // Set after launch and before the tab switch, so the week and all screens are built as the
        // full app.
        MainApp.instance.setFullApp(true);
        tabs.findViewById(ViewIds.weekTab).performClick();
        WeekActivity week = MainApp.instance.getWeekActivity();

        week.findViewById(ViewIds.weekPrevButton).performClick();

        // The expected title is worked out from today minus one week with the same calendar, so it
        // holds across a year end.
        GregorianCalendar before = CalendarUtils.now();
        before.add(Calendar.WEEK_OF_YEAR, -1);
        assertEquals("Week " + before.get(Calendar.WEEK_OF_YEAR), text(week, ViewIds.weekTitle));

        tabs.findViewById(ViewIds.allTab).performClick();
        AllActivity all = MainApp.instance.getAllActivity();
        // A height above zero shows that the first bar was drawn from stored data.
        assertTrue(all.findViewById(ViewIds.firstHourBar).getLayoutParams().height > 0);
        GregorianCalendar first = MainApp.instance.getCacheData().getFirstDay().getCalendar();
        // In the full app this label carries the week number of the first stored day.
        assertEquals(Integer.parseInt(text(all, ViewIds.hourLabel1)), first.get(Calendar.WEEK_OF_YEAR));
    }

    @Test
    public void settingsBackSavesTheProfileAndTheNewLevel() throws Exception {
        notFirstLaunch();
        TabActivity tabs = Host.launch();
        SettingsActivity settings = fromMenu(tabs, ViewIds.menuSettings, SettingsActivity.class);
        // The asserts below show what these steps store: optionOneButton stores Gender as false,
        // optionTwoButton stores Unit as false, and the text field stores Weight. The same field
        // takes the code that opens the debug screen.
        settings.findViewById(ViewIds.optionOneButton).performClick();
        settings.findViewById(ViewIds.optionTwoButton).performClick();
        ((EditText) settings.findViewById(ViewIds.debugCodeInput)).setText("90");
        settings.findViewById(ViewIds.levelCheckBox4).performClick();

        // Back is sent straight to onKeyDown, because the screen saves and confirms from its Back
        // handling.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Ticking a different level makes Back ask for confirmation before anything is saved.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Change level", ((TextView) ask.findViewById(ViewIds.dialogTitle)).getText().toString());
        ask.findViewById(ViewIds.confirmButton).performClick();
        // The save runs after a delay, so the clock is moved past it before preferences are read.
        idleFor(2100);

        SharedPreferences stored = app.getSharedPreferences("USER_SETTING", 0);
        assertFalse(stored.getBoolean("Gender", true));
        assertFalse(stored.getBoolean("Unit", true));
        assertEquals(90, stored.getInt("Weight", 0));
        Rank today = MainApp.instance.getDatabase().getNewestRank(true);
        assertEquals(4, today.getLevel());
        assertTrue(today.hasFlag(16 | 4));
        // The new rank takes its bmr from the settings just saved. DataTest shows that this rate
        // is worked out from gender, units and weight.
        assertEquals(MainApp.instance.getSettings().getMetabolicRate(), today.getBmr(), 0.001);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void emptyWeightShowsTheSaveFailedToastAndChangesNothing() throws Exception {
        notFirstLaunch();
        TabActivity tabs = Host.launch();
        SettingsActivity settings = fromMenu(tabs, ViewIds.menuSettings, SettingsActivity.class);
        // Mode one is ticked by default. openDebug relies on this mode.
        assertTrue(((CheckBox) settings.findViewById(ViewIds.modeOneBox)).isChecked());
        // This click would store female if a save went through. The isMale check below therefore
        // shows that nothing was applied.
        settings.findViewById(ViewIds.optionOneButton).performClick();
        ((EditText) settings.findViewById(ViewIds.debugCodeInput)).setText("");

        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(2100);

        assertEquals("Weight must be a whole number", ShadowToast.getTextOfLatestToast());
        SharedPreferences stored = app.getSharedPreferences("USER_SETTING", 0);
        // Not even a default weight is written when the save fails.
        assertFalse(stored.contains("Weight"));
        assertTrue(MainApp.instance.getSettings().isMale());
    }

    @Test
    public void firstLaunchSettingsOpenInfoAndTheResetDialog() throws Exception {
        // FirstLaunch is left unset here, so Settings runs its first-launch flow.
        TabActivity tabs = Host.launch();
        fromMenu(tabs, ViewIds.menuSettings, SettingsActivity.class);
        // The first-launch dialog appears after a delay, so the clock is moved past it.
        idleFor(1100);

        boolean reset = false;
        // More than one dialog can be shown at once. Each is read as an AlertDialog for its title,
        // and |= keeps the flag once any title matches.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            reset |= "Settings".equals(shadowOf((android.app.AlertDialog) shown).getTitle().toString());
        }
        assertTrue(reset);
        assertNotNull(MainApp.instance.getInfoActivity());
        // The flag is cleared after the flow has run, so later launches skip it.
        assertFalse(app.getSharedPreferences("USER_SETTING", 0).getBoolean("FirstLaunch", true));
    }

    @Test
    public void infoShowsItsTexts() throws Exception {
        notFirstLaunch();
        InfoActivity info = fromMenu(Host.launch(), ViewIds.menuInfo, InfoActivity.class);

        assertEquals("Info 1", text(info, ViewIds.infoText1));
        assertEquals("Info 27", text(info, ViewIds.infoText27));
        assertEquals("The free version shows two weeks.", text(info, ViewIds.freeVersionText1));
    }

    @Test
    public void aboutShowsVersionAndTicketAndOpensItsLinks() throws Exception {
        AboutActivity about = fromMenu(Host.launch(), ViewIds.menuAbout, AboutActivity.class);

        assertEquals("EasyFit 1.0 Lite", text(about, ViewIds.aboutHeader));
        assertEquals("No ticket", text(about, ViewIds.statusText));
        about.findViewById(ViewIds.licenseButton).performClick();
        // The license button starts the licensing screen. The intent is read from the About
        // activity's own shadow.
        assertEquals(LicensingActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(ViewIds.siteLink).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        // The site link starts a view intent carrying a web address.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://example.com/", site.getDataString());
        about.findViewById(ViewIds.aboutIcon).performClick();
        // The dialog opens after a delay. Close then has to hide it at once, with no further
        // idling.
        idleFor(1100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(ViewIds.closeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void calibrationListsTheFileAndBackAppliesTheChosenLimits() throws Exception {
        // Each line holds semicolon-separated fields: manufacturer, model, an empty field, then
        // four limits. The first line has no model, and the second names the model the test
        // selects, with its limits.
        Host.storageCalibration("acme;;;0.15;0.90;4.10;7.50;\nacme;rocket;;0.12;0.70;3.80;7.00;\n");
        // The app reads its calibration when it starts; the file is written after that here.
        MainApp.instance.getCalibrationManager().loadCalibration(app);
        Host.launch();
        // The full app leaves the bars free to move.
        MainApp.instance.setFullApp(true);
        Intent entry = new Intent(Intent.ACTION_MAIN).setClassName(app, CalibrationActivity.class.getName());
        // The limits are taken before the screen starts, so the assert below can show that opening
        // the screen does not overwrite them.
        String saved = MainApp.instance.getCalibrationManager().getSavedLimits();
        CalibrationActivity calibration = (CalibrationActivity) Host.start(entry);
        // The screen is given window focus by hand before its state is checked.
        calibration.onWindowFocusChanged(true);
        // Opening the screen keeps the saved limits.
        assertEquals(saved, MainApp.instance.getCalibrationManager().getSavedLimits());
        Spinner manufacturers = calibration.findViewById(ViewIds.manufacturer_spinner);
        Spinner models = calibration.findViewById(ViewIds.model_spinner);
        // Index 0 is taken by another entry, so the file's manufacturer is at index 1.
        assertEquals("acme", manufacturers.getAdapter().getItem(1));

        manufacturers.setSelection(1);
        // Spinner selection callbacks run from the main looper, so the clock is moved forward
        // before their effect is read.
        idleFor(100);
        assertEquals("rocket", models.getAdapter().getItem(1));
        models.setSelection(1);
        idleFor(100);
        // The bars show the chosen model's limits without rounding them to their steps.
        assertEquals("0.12;0.70;3.80;7.00;", MainApp.instance.getCalibrationManager().getSavedLimits());
        SeekBar lastBar = calibration.findViewById(ViewIds.sensor4_bar);
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each right press moves the last bar one step. Two presses take 7.00 to 8.00, so each
        // step there is 0.50.
        lastBar.onKeyDown(right.getKeyCode(), right);
        lastBar.onKeyDown(right.getKeyCode(), right);
        calibration.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The calibration is saved after a delay following Back.
        idleFor(600);

        SharedPreferences stored = app.getSharedPreferences("CALIBRATION", 0);
        assertEquals("rocket", stored.getString("Model", ""));
        // On save, the first limit is snapped to its step, 0.12 becoming 0.10. The last limit
        // carries the two presses, 7.00 becoming 8.00. The middle two limits stay as they were.
        assertEquals("0.10;0.70;3.80;8.00;", stored.getString("Limits", ""));
        // The live limit values also take the saved last limit, as a number.
        assertEquals(8.0, MainApp.instance.getCalibrationManager().getLimitValues()[3], 0.001);
    }

    /** Opens the debug screen the way Settings does: mode one and the code 978 on Back. */
    private DebugActivity openDebug() throws Exception {
        notFirstLaunch();
        SettingsActivity settings = fromMenu(Host.launch(), ViewIds.menuSettings, SettingsActivity.class);
        ((EditText) settings.findViewById(ViewIds.debugCodeInput)).setText("978");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With this code, Back starts the debug screen instead of saving a weight. That intent is
        // read from the Settings shadow.
        return Host.follow(shadowOf(settings).getNextStartedActivity(), DebugActivity.class);
    }

    @Test
    public void debugSavesCalibrationAndRaisesTheLevel() throws Exception {
        DebugActivity debug = openDebug();
        String[] limits = { "0.30", "1.00", "4.50", "8.00" };
        String[] ratios = { "1.3", "1.5", "1.6", "1.8" };
        int[] limitIds = { ViewIds.debug_limit_edit_0, ViewIds.debug_limit_edit_1, ViewIds.debug_limit_edit_2, ViewIds.debug_limit_edit_3 };
        int[] ratioIds = { ViewIds.debug_ratio_edit_0, ViewIds.debug_ratio_edit_1, ViewIds.debug_ratio_edit_2, ViewIds.debug_ratio_edit_3 };
        for (int i = 0; i < 4; i++) {
            ((EditText) debug.findViewById(limitIds[i])).setText(limits[i]);
            ((EditText) debug.findViewById(ratioIds[i])).setText(ratios[i]);
        }
        debug.findViewById(ViewIds.debug_level_up_button).performClick();
        // Done applies everything typed above and closes the screen, as the isFinishing check
        // shows.
        debug.findViewById(ViewIds.debug_done_button).performClick();

        // The limits are stored as a semicolon-terminated string with two decimals each.
        assertEquals("0.30;1.00;4.50;8.00;", MainApp.instance.getCalibrationManager().getSavedLimits());
        Rank today = MainApp.instance.getDatabase().getNewestRank(true);
        // The ratios are stored on the newest rank with two decimals, so 1.3 is stored as 1.30.
        assertEquals("1.30;1.50;1.60;1.80;", today.getCalibration());
        assertEquals(3, today.getLevel());
        // Level 3 of a new user takes the second coefficient.
        assertEquals(1.5 * today.getBmr(), today.getTarget(), 0.01);
        // Both flags stay set after the level-up, ready for later screens to read.
        assertTrue(MainApp.instance.getSettings().isLevelUp());
        assertTrue(MainApp.instance.getSettings().isNewLevelPending());
        assertTrue(debug.isFinishing());
    }

    @Test
    public void debugAddsDaysChecksTheDatabaseAndTogglesTheFullApp() throws Exception {
        DebugActivity debug = openDebug();
        CalorieDatabase database = MainApp.instance.getDatabase();

        ((EditText) debug.findViewById(ViewIds.debug_offset_days_edit)).setText("-20");
        ((EditText) debug.findViewById(ViewIds.debug_offset_points_edit)).setText("10");
        // An offset of -20 days with 10 points stores a valid level-1 day twenty days back. That
        // day holds one sample at quarter index 10.
        debug.findViewById(ViewIds.debug_add_days_button).performClick();
        GregorianCalendar added = CalendarUtils.now();
        added.add(Calendar.DAY_OF_YEAR, -20);
        Rank rank = database.findRank(added.get(Calendar.YEAR), added.get(Calendar.DAY_OF_YEAR));
        assertTrue(rank.isValid());
        assertEquals(1, rank.getLevel());
        Sample[] samples = database.getDaySamples(rank.getYear(), rank.getDayOfYear());
        assertEquals(1, samples.length);
        assertEquals(10, samples[0].getIndex());

        debug.findViewById(ViewIds.debug_check_db_button).performClick();
        // The database check shows its result in an alert dialog, found by its title.
        assertEquals("Check DB", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        debug.findViewById(ViewIds.debug_full_app_button).performClick();
        assertTrue(MainApp.instance.isFullApp());
        // The button flips the flag and reports the new state in a toast.
        assertEquals("FullApp: true", ShadowToast.getTextOfLatestToast());
    }
}
