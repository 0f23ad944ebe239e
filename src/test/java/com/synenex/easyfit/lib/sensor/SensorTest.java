/*
 * Tests the accelerometer path from SensorService down to stored samples, points, widgets and
 * calibration. The Before method gives the Robolectric SensorManager an accelerometer;
 * startService launches the app, builds the service from the intent that launch started and
 * returns the reader registered as the first listener, and the After method destroys that service.
 * submit bypasses the sensor by writing one batch into a reader's fields and running
 * SampleSubmitRunnable, and storedAt counts today's valid samples in one quarter-hour slot. Other
 * tests drive SampleTracker, EngineUpdateTask, Rank and CalibrationManager directly.
 */
package com.synenex.easyfit.lib.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.widget.TextView;

import com.synenex.easyfit.Host;
import com.synenex.easyfit.R;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.calibration.CalibrationManager;
import com.synenex.easyfit.lib.data.CalorieDatabase;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.Sample;
import com.synenex.easyfit.lib.data.Tally;
import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.lib.widget.SynenexWidgetProvider;
import com.synenex.easyfit.lib.widget.SynenexWidgetSmallProvider;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SensorManager sensors;
    private Sensor accelerometer;
    private ServiceController<SensorService> service;

    @Before
    public void phoneHasAnAccelerometer() {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A new shadow sensor is found by the manager only after it is added to it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void stopService() {
        // Only tests that called startService set this field, so the others skip the destroy.
        if (service != null) {
            service.destroy();
        }
    }

    /** Launches the app and runs the service it asks for; returns the registered reader. */
    private SensorReader startService() throws Exception {
        Host.launch();
        // Uses the very intent the launch started, so the service runs with what the app gave it.
        Intent started = shadowOf(app).getNextStartedService();
        // create then startCommand with flags 0 and start id 1 runs onCreate and onStartCommand in
        // the order the system would.
        service = Robolectric.buildService(SensorService.class, started).create().startCommand(0, 1);
        // Index 0 takes the reader to be the only registered listener.
        return (SensorReader) shadowOf(sensors).getListeners().get(0);
    }

    /** Hands the engine one 20-second batch, as the reader does at each slot boundary. */
    private static void submit(SensorReader reader, double magnitude, int mode) {
        // A batch of count 1 makes its sum the magnitude itself; as these tests use sendMode, 1 is
        // an ordinary batch, 4 ends a quarter hour and 5 ends the day.
        reader.batchSum = magnitude;
        reader.batchCount = 1;
        reader.sendMode = mode;
        new SampleSubmitRunnable(reader).run();
        // Idling lets what the runnable posted to the main looper finish before the caller checks
        // the database.
        Host.idle();
    }

    private static int storedAt(int index) {
        // Takes the date of the newest rank and counts that day's valid samples at the given
        // index, so a slot stored twice would give 2.
        Rank today = MainApp.instance.getDatabase().getNewestRank(false);
        int count = 0;
        for (Sample sample : MainApp.instance.getDatabase().getDaySamples(today.getYear(), today.getDayOfYear())) {
            count += sample.isValid() && sample.getIndex() == index ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startedServiceRegistersTheReaderAndShowsTheNotification() throws Exception {
        SensorReader reader = startService();

        assertTrue(shadowOf(sensors).hasListener(reader, accelerometer));
        // The service must run in the foreground with notification id 1 and this title and text.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("EasyFit", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Measuring your activity", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A running service is not started twice.
        MainApp.startSensorServices();
        // startService already took the launch's start off the list, so any second start would
        // show here.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aQuarterHourOfMovementBecomesOneSampleAndRaisesThePoints() throws Exception {
        SensorReader reader = startService();
        ProgressSummary cache = MainApp.instance.getCacheData();
        int points = cache.getCurrentPoints();
        // The slot at the start, where the one stored sample must land.
        int quarter = MainApp.instance.getSensorData().getTimeSlot();

        float[] shake = { 20f, 0f, 0f };
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(shake).build());
        // The reader keeps the acceleration without gravity, which its low-pass filter tracks.
        double[] moved = new double[3];
        // moved receives the filtered result from a zero starting vector, and its length is fed to
        // every batch below.
        ActivityCalculator.updateLowPassFilter(moved, shake, new double[3]);
        double magnitude = ActivityCalculator.vectorMagnitude(moved);
        // Slots 1 to 44 are ordinary batches and the 45th ends the quarter: 45 batches of 20 s
        // make 900 s, one quarter hour, which must give exactly one stored sample.
        for (int slot = 1; slot < 45; slot++) {
            submit(reader, magnitude, 1);
        }
        submit(reader, magnitude, 4);

        assertEquals(1, storedAt(quarter));
        assertTrue(cache.getCurrentPoints() > points);
    }

    @Test
    public void alarmWakesTheSleepingReader() throws Exception {
        SensorReader reader = startService();
        // Puts the service to sleep and lets go of its wake lock, so the alarm alone must bring
        // back both the listener and the lock.
        service.get().startInactivityMode();
        service.get().releaseWakeLock();
        // The most recent lock created is taken as the service's own.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(shadowOf(sensors).hasListener(reader));
        assertFalse(lock.isHeld());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm; idling then runs what its handling posts on the main
        // looper.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Host.idle();

        assertTrue(shadowOf(sensors).hasListener(reader, accelerometer));
        assertTrue(lock.isHeld());
    }

    /**
     * Creates a widget with the given layout and records its provider info, returning the id later
     * used to read its views.
     */
    private static int widget(Class<? extends SynenexWidgetProvider> provider, int layout) {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        info.initialLayout = layout;
        int id = shadowOf(manager).createWidget(provider, layout);
        shadowOf(manager).putWidgetInfo(id, info);
        return id;
    }

    /**
     * Reads one text view of the views last set for that widget.
     */
    private static String text(int widgetId, int viewId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void engineUpdateRefreshesBothWidgets() throws Exception {
        Host.launch();
        int main = widget(SynenexWidgetProvider.class, R.layout.widget_layout);
        int small = widget(SynenexWidgetSmallProvider.class, R.layout.widget_small_layout);
        // Seeds the sample buffer so the engine has data to compute a level from.
        MainApp.instance.getSensorData().getSampleBuffer().add(4, 300);

        EngineUpdateTask update = new EngineUpdateTask();
        update.configure(9.0, 1);
        // execute and then idling run the task and its main-thread work, which must push the new
        // level and points into both widgets, each written as the number followed by %.
        update.execute();
        Host.idle();

        ProgressSummary cache = MainApp.instance.getCacheData();
        assertTrue(cache.getCurrentLevel() > 0);
        for (int id : new int[] { main, small }) {
            assertEquals(cache.getCurrentLevel() + "%", text(id, ViewIds.levelText));
            assertEquals(cache.getCurrentPoints() + "%", text(id, ViewIds.pointsText));
        }
    }

    @Test
    public void snapshotsAreClassedByTheHighestThresholdExceeded() {
        SampleTracker tracker = new SampleTracker();
        // Four thresholds make five classes, 0 to 4, and a value goes to the highest class whose
        // threshold it exceeds, equality not counting: 0.1 and 0.2 go to 0, 0.5 and 0.9 to 1, 3.0
        // to 2, 4.5 and 7.5 to 3, and 8.0 to 4.
        tracker.configure(new double[] { 0.2, 0.9, 4.0, 7.5 }, true);
        for (double value : new double[] { 0.1, 0.2, 0.5, 0.9, 3.0, 4.5, 7.5, 8.0 }) {
            tracker.recordSnapshot(value);
        }
        Tally counts = tracker.getSampleBuffer();
        assertEquals(2, counts.getCount(0));
        assertEquals(2, counts.getCount(1));
        assertEquals(1, counts.getCount(2));
        assertEquals(2, counts.getCount(3));
        assertEquals(1, counts.getCount(4));

        // After clearing, 8.0, which went to class 4 above, lands in class 0 once configured with
        // false.
        tracker.clearSamples();
        tracker.configure(new double[] { 0.2, 0.9, 4.0, 7.5 }, false);
        tracker.recordSnapshot(8.0);
        assertEquals(1, tracker.getSampleBuffer().getCount(0));
    }

    @Test
    public void aQuarterHourIsStoredOnceAndItsIndexFollowsTheClock() throws Exception {
        Host.launch();
        SampleTracker tracker = MainApp.instance.getSensorData();
        // The slot set from the clock must equal ActivityCalculator's quarter-hour index.
        tracker.updateTimeSlot();
        assertEquals(ActivityCalculator.currentQuarterHourIndex(), tracker.getTimeSlot());
        // A fresh reader is enough, since submit writes its fields directly.
        SensorReader reader = new SensorReader();
        submit(reader, 9.0, 4);
        // A second quarter end in the same quarter.
        submit(reader, 9.0, 4);

        assertEquals(1, storedAt(tracker.getTimeSlot()));
        // The second batch found its quarter taken and stays buffered for the next one.
        assertEquals(1, tracker.getSampleCount());
    }

    @Test
    public void midnightStartsTheNextDayAndChecksTheLevel() throws Exception {
        Host.launch();
        CalorieDatabase database = MainApp.instance.getDatabase();
        Rank today = database.getNewestRank(true);
        // A balance of 5000 is expected to earn a level up when the day changes.
        MainApp.instance.getSettings().setDebugSaldo(5000);

        // Mode 5 ends the day.
        submit(new SensorReader(), 0.1, 5);

        Rank next = database.getNewestRank(true);
        assertEquals(1, today.compareDate(next.getYear(), next.getDayOfYear()));
        // The new day keeps the level; the rise is only flagged as LevelUp and NewLevelPending,
        // the state the splash-screen popup answers.
        assertEquals(today.getLevel(), next.getLevel());
        assertTrue(MainApp.instance.getSettings().isLevelUp());
        assertTrue(MainApp.instance.getSettings().isNewLevelPending());

        // Day 365 is the last day of 2023, so nextDay must roll over to day 1 of 2024, and the
        // level-up flag of the old day becomes FLAG_UPGRADED, the only flag on the new one.
        Rank newYear = new Rank(2023, 365, 2, 0, 0, 0, "1.2;1.4;1.55;1.75;");
        newYear.addFlags(Rank.FLAG_LEVEL_UP);
        newYear.nextDay();
        assertEquals(2024, newYear.getYear());
        assertEquals(1, newYear.getDayOfYear());
        assertEquals(Rank.FLAG_UPGRADED, newYear.getFlags());
    }

    @Test
    public void calibrationMatchesTheModelByItsName() throws Exception {
        // Three entries for one maker: its general limits, the rocket model, and rocket on the
        // running Android version; fields four to seven are the four limits.
        Host.storageCalibration("acme;;;0.25;1.00;4.20;7.80;\nacme;rocket;;0.30;1.10;4.40;8.00;\n"
                + "acme;rocket;" + Build.VERSION.RELEASE + ";0.35;1.20;4.40;8.00;\n");
        // "Acme" and "Rocket 2" must reduce to the keys "acme" and "rocket", so matching ignores
        // case and the trailing " 2".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBoard("b1");
        ShadowBuild.setProduct("p1");
        ShadowBuild.setModel("Rocket 2");

        CalibrationManager calibration = new CalibrationManager();
        calibration.loadCalibration(app);

        assertEquals("acme", calibration.getManufacturerKey());
        assertEquals("rocket", calibration.getModelKey());
        // The entry for this Android version wins over the model's own limits.
        assertEquals("0.35;1.20;4.40;8.00;", calibration.getSavedLimits());
        // The fourth limit parses to 8.0 within 0.001.
        assertEquals(8.0, calibration.getLimitValues()[3], 0.001);
    }
}
