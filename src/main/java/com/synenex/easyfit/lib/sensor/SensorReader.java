/*
 * Samples the accelerometer on its own thread. onSensorChanged stores the newest reading, low-pass
 * filtered when smoothSamples is set, in latestSample. run wakes at each interval boundary, copies
 * that reading under its lock, adds its magnitude to a running sum, and compares the clock with
 * the last tick to set sendMode. A nonzero sendMode moves the sum into batchSum and batchCount and
 * posts a SampleSubmitRunnable. After 120 still samples the interval goes from 500 ms to 20 s, and
 * a stronger sample restores it. load must return true before start.
 */
package com.synenex.easyfit.lib.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.synenex.easyfit.lib.calibration.CalibrationManager;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.CalendarUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public final class SensorReader extends Thread implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean running;
    private Handler mainHandler;
    private Handler callbackHandler;
    private long waitMillis;
    /**
     * Time between samples: 500 ms when active, 20000 ms in low power. wake and sleep change it
     * from other threads, and unload uses it for its join timeout.
     */
    private int intervalMs;
    private boolean active;
    /**
     * Counts low-power ticks since the last postGoToSleep, so that call repeats on the ninth tick.
     */
    private int sleepCounter;
    private long lastTime;
    private long timestamp;
    private GregorianCalendar calendar;
    /**
     * Filter state passed to ActivityCalculator.updateLowPassFilter with each sensor event.
     */
    private double[] gravity;
    /**
     * Shared by the sensor callback and run, and also the lock both take, so run always copies all
     * three axes from a single event.
     */
    private double[] latestSample;
    private double sampleSum;
    private int sampleCount;
    /**
     * Consecutive samples whose magnitude is below the calibration threshold.
     */
    private int stillCount;
    /**
     * Previous tick's 20-second slot, quarter-hour, day and year, set by savePreviousTime and
     * compared against the current values to choose sendMode.
     */
    private int prevSlot;
    private int slotOfDay;
    private int prevQuarter;
    private int quarterOfDay;
    private int prevDayOfYear;
    private int dayOfYear;
    private int prevYear;
    private int year;
    /**
     * Package-private so SampleSubmitRunnable can read the finished batch on the main thread.
     */
    int batchCount;
    double batchSum;
    int sendMode;

    private static boolean smoothSamples = true;

    @Override
    public void run() {
        if (MainApp.instance.isDebugMode()) {
            DebugLog.log("SensorReader thread start");
        }

        CalibrationManager cm = MainApp.instance.getCalibrationManager();
        SampleTracker data = MainApp.instance.getSensorData();
        double[] sample = new double[3];
        double magnitude;
        // The threshold is read once when the thread starts, so calibration changes made later do
        // not reach a loop that is already running.
        double levelThreshold = cm.getLimitValues()[0];
        boolean exportSamples = MainApp.instance.isDebugExportEnabled();
        data = MainApp.instance.getSensorData();

        calendar.setTime(new Date());
        lastTime = calendar.getTimeInMillis();
        timestamp = lastTime;

        readCalendarFields();
        // Saving the start time as previous makes the first tick compare against the moment the
        // thread began.
        savePreviousTime();
        data.setTimeSlot(quarterOfDay);

        stillCount = 0;

        while (running) {

            // Wait until the next interval boundary
            lastTime = timestamp;
            calendar.setTime(new Date());
            long now = calendar.getTimeInMillis();
            // Aligns wakeups to multiples of the interval: with intervalMs 500 and now % 500 equal
            // to 120, the wait is 380 ms.
            waitMillis = intervalMs - (now % intervalMs);

            long localWait = waitMillis;
            try {
                // The 10 ms floor keeps the wait from being near zero when the clock is right at a
                // boundary.
                if (localWait < 10)
                    localWait = 10; // wait at least 10 milliseconds

                synchronized (this) {
                    // Waiting on this lets wake's notify end a long low-power wait early.
                    wait(localWait);
                }
                calendar.setTime(new Date());
            } catch (InterruptedException ex) {
                DebugLog.log("SensorReader forceWait interrupted: " + ex.getMessage());
                ex.printStackTrace();
            }

            timestamp = calendar.getTimeInMillis();
            readCalendarFields();

            /*
             * Compare the current time slot, quarter, day and year with the previous ones to pick the send mode.
             */
            boolean sameOrEarlierDay = dayOfYear <= prevDayOfYear && year <= prevYear;
            // True when the clock moved backwards: an earlier slot, quarter, day or year than the
            // last tick.
            boolean timeWentBack = (slotOfDay < prevSlot && quarterOfDay <= prevQuarter && sameOrEarlierDay)
                    || (quarterOfDay < prevQuarter && sameOrEarlierDay)
                    || (dayOfYear < prevDayOfYear && year == prevYear)
                    || (year < prevYear);

            // Example: the last tick at 10:14:50 is slot 1845, quarter 41, and a tick at 10:15:10
            // is slot 1846, quarter 42. That is the next quarter on the same day, so sendMode is
            // 4. A later slot in the same quarter gives 1, the same slot gives 0, and an unrelated
            // jump gives 3.
            if (timeWentBack)
                sendMode = 2;
            else if (quarterOfDay == prevQuarter)
                sendMode = dayOfYear == prevDayOfYear && year == prevYear ? (slotOfDay == prevSlot ? 0 : (slotOfDay > prevSlot ? 1 : 2)) : 3;
            else if (quarterOfDay == prevQuarter + 1)
                sendMode = dayOfYear == prevDayOfYear && year == prevYear ? 4 : 3;
            else if (quarterOfDay == 1 && prevQuarter == 96)
                sendMode = dayOfYear == prevDayOfYear + 1 && year == prevYear ? weekBoundaryMode() : (dayOfYear == 1 && prevDayOfYear >= 365 && year == prevYear + 1) ? weekBoundaryMode() : 3;
            else
                sendMode = 3;

            // Saved after sendMode is chosen, so the next tick compares against this one.
            savePreviousTime();

            synchronized (latestSample) {
                sample[0] = latestSample[0];
                sample[1] = latestSample[1];
                sample[2] = latestSample[2];
            }

            if (exportSamples)
                data.updateDebugExport(sample);

            magnitude = ActivityCalculator.vectorMagnitude(sample);
            sampleSum += magnitude;
            ++sampleCount;

            // sendMode stays 0 only while the 20-second slot is unchanged on the same day; every
            // other result ends the batch, this tick's sample included.
            if (sendMode > 0) {
                // The batch values are copied before the running totals reset, because
                // SampleSubmitRunnable reads them later on the main thread.
                batchSum = sampleSum;
                batchCount = sampleCount;

                sampleSum = 0;
                sampleCount = 0;

                mainHandler.post(new SampleSubmitRunnable(this));
            }

            if (magnitude < levelThreshold) {
                ++stillCount;
            } else {
                stillCount = 0;
            }

            // Switch to low-power mode after 120 consecutive samples below the threshold
            if (stillCount >= 120) {
                if (active) {
                    active = false;
                    sleepCounter = 0;
                    intervalMs = 20000;

                    if (callbackHandler != null) {
                        Runnable action = new InactivityModeRunnable(this);
                        callbackHandler.post(action);
                    }

                    // Posts ReleaseWakeLockRunnable after a short pause, unless unload has cleared
                    // the handler.
                    postGoToSleep();
                } else {
                    sleepCounter++;
                    // Repeat the delayed post every ninth low-power interval
                    if (sleepCounter >= 9) {
                        sleepCounter = 0;
                        intervalMs = 20000;

                        postGoToSleep();
                    }
                }
            } else if (!active) {
                active = true;
                intervalMs = 500;

                if (callbackHandler != null) {
                    Runnable action = new ActiveModeRunnable(this);
                    callbackHandler.post(action);
                }
            }
        }

        if (MainApp.instance.isDebugMode()) {
            DebugLog.log("SensorReader thread exit");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events arriving after unload has cleared running are ignored.
        if (!running)
            return;

        synchronized (latestSample) {
            if (smoothSamples) {
                ActivityCalculator.updateLowPassFilter(latestSample, event.values, gravity);
            } else {
                latestSample[0] = event.values[0];
                latestSample[1] = event.values[1];
                latestSample[2] = event.values[2];
            }
        }
    }

    public boolean load() {
        // Fails if the thread is already started, since start cannot be called twice on one
        // Thread.
        if (isAlive()) {
            return false;
        }

        if (!MainApp.instance.isLoaded()) {
            return false;
        }

        sensorManager = (SensorManager) MainApp.instance.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (list.size() <= 0) {
            DebugLog.log("SensorReader no accelerometer sensor detected!");
            return false;
        }

        accelerometer = list.get(0);
        // SENSOR_DELAY_UI delivers events often enough that latestSample is fresh at each 500 ms
        // tick.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

        latestSample = new double[3];
        gravity = new double[3];

        // The no-argument Handler binds to the looper of the thread calling load, so callbacks run
        // there and that thread must have a Looper.
        callbackHandler = new Handler();
        running = true;
        active = true;
        sleepCounter = 0;
        mainHandler = new Handler(Looper.getMainLooper());

        calendar = CalendarUtils.now();
        intervalMs = 500;

        // Name, priority and daemon flag must be set before start; as a daemon the thread does not
        // keep the process alive.
        setName("Synenex Thread");
        setPriority(Thread.MAX_PRIORITY);
        setDaemon(true);

        if (MainApp.instance.isDebugMode()) {
            DebugLog.log("SensorReader loaded");
        }

        return true;
    }

    public void unload() {
        if (!isAlive())
            return;

        if (MainApp.instance.isDebugMode()) {
            DebugLog.log("SensorReader unloading");
        }

        // Clearing running ends the loop after its current wait; the null handler also stops
        // postGoToSleep from posting.
        running = false;
        callbackHandler = null;

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
            accelerometer = null;
        }

        try {
            // Wait for thread to finish (i.e. graceful shutdown)
            join(intervalMs + 1000);
        } catch (Exception ex) {
            DebugLog.log("SensorReader waiting thread to close interrupted: " + ex.getMessage());
            ex.printStackTrace();
        }

        // These are cleared only after the join, so the loop does not lose them mid-tick unless
        // the join timed out.
        calendar = null;
        mainHandler = null;
        gravity = null;
        latestSample = null;

        if (MainApp.instance.isDebugMode()) {
            DebugLog.log("SensorReader unloaded");
        }
    }

    /**
     * Re-registers the sensor, and notify cuts short run's current wait so the next tick uses the
     * 500 ms interval.
     */
    public void wake() {
        if (sensorManager != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }

        intervalMs = 500;

        synchronized (this) {
            notify();
        }
    }

    /**
     * With the listener removed, run keeps reading the last value stored in latestSample until
     * wake.
     */
    public void sleep() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        intervalMs = 20000;
    }

    private void readCalendarFields() {
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int mins = calendar.get(Calendar.MINUTE);
        int secs = calendar.get(Calendar.SECOND);
        // Example: 10:15:45 gives slot 1 + 1800 + 45 + 2 = 1848 out of 4320, and quarter 1 + 40 +
        // 1 = 42 out of 96.
        slotOfDay = 1 + (hours * 180) + (3 * mins) + (secs / 20);
        quarterOfDay = 1 + (hours * 4) + (mins / 15);
        dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        year = calendar.get(Calendar.YEAR);

    }

    private void savePreviousTime() {
        prevSlot = slotOfDay;
        prevQuarter = quarterOfDay;
        prevDayOfYear = dayOfYear;
        prevYear = year;
    }

    /**
     * Uses a fresh calendar for the current time and returns 6 when today is the locale's first
     * day of the week, otherwise 5.
     */
    private static int weekBoundaryMode() {

        GregorianCalendar calendar = CalendarUtils.now();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int startOfWeek = calendar.getFirstDayOfWeek();
        return dayOfWeek == startOfWeek ? 6 : 5;
    }

    private void postGoToSleep() {
        if (callbackHandler == null)
            return;

        try {
            synchronized (this) {
                // A 25 ms pause on this monitor before the post; a notify from wake ends it early.
                wait(25);
            }
        } catch (InterruptedException ex) {
            DebugLog.log("SensorReader postGoToSleep interrupted: " + ex.getMessage());
            ex.printStackTrace();
        }

        // unload may have cleared the handler during the wait.
        Handler handler = callbackHandler;
        Runnable action = new ReleaseWakeLockRunnable(this);
        if (handler != null)
            handler.post(action);
    }
}
