/*
 * Checks that recorded sensor snapshots are written out as a JSON export cache, either on demand
 * from the debug screen or on a timer after launch. Both tests launch with an active user and log
 * the same three snapshots. They then read the file back through ExportCache.readInternalJson,
 * using export number 1. The export also empties the snapshot history. It raises a
 * failed-transmission count, which a freshly loaded UserSettings reads from storage.
 */
package com.synenex.easyfit.lib.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.synenex.easyfit.Host;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.activity.DebugActivity;
import com.synenex.easyfit.lib.activity.SettingsActivity;
import com.synenex.easyfit.lib.activity.TabActivity;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.ExportCache;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.lib.sensor.SampleTracker;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the app with an active ticket and three snapshots logged. */
    private TabActivity loggedSnapshots() throws Exception {
        app.getSharedPreferences("USER_SETTING", 0).edit().putBoolean("FirstLaunch", false).commit();
        TabActivity tabs = Host.launch();
        MainApp.instance.getSettings().activateTicket(true, "ABCDEFGH", "walker", "");
        SampleTracker tracker = MainApp.instance.getSensorData();
        // A reading of 0.1 is logged as class 0 and each 8.0 as class 4, which gives the events
        // [0,4,4] checked below.
        tracker.recordSnapshot(0.1);
        tracker.recordSnapshot(8.0);
        tracker.recordSnapshot(8.0);
        return tabs;
    }

    @Test
    public void debugExportWritesTheNextFileAndALaterLoadCountsIt() throws Exception {
        TabActivity tabs = loggedSnapshots();
        assertTrue(shadowOf(tabs).clickMenuItem(ViewIds.menuSettings));
        SettingsActivity settings = Host.follow(shadowOf(app).getNextStartedActivity(), SettingsActivity.class);
        ((EditText) settings.findViewById(ViewIds.debugCodeInput)).setText("978");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        DebugActivity debug = Host.follow(shadowOf(settings).getNextStartedActivity(), DebugActivity.class);

        debug.findViewById(ViewIds.debug_export_button).performClick();

        // Export number 1 is the first file written. The second test shows it is stored as
        // export_cache1 in the app's files directory.
        JSONObject written = ExportCache.readInternalJson(1, app);
        assertEquals("[0,4,4]", written.getJSONArray("events").toString());
        // The timestamp is written with a zero UTC offset.
        assertTrue(written.getString("timestamp").endsWith("+0000"));
        assertTrue(MainApp.instance.getSensorData().getSnapshotHistory().getEvents().isEmpty());
        UserSettings later = new UserSettings();
        later.load();
        // A UserSettings loaded afterwards sees the count, so the export saved it to storage.
        assertEquals(1, later.getFailedTransmissions());
    }

    @Test
    public void scheduledExportWritesAfterItsInterval() throws Exception {
        loggedSnapshots();
        File file = new File(app.getFilesDir(), "export_cache1");

        // Nothing is written within the first 100 seconds. The file exists by 120 seconds, so the
        // export interval falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertFalse(file.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(file.exists());
        assertEquals("[0,4,4]", ExportCache.readInternalJson(1, app).getJSONArray("events").toString());
    }
}
