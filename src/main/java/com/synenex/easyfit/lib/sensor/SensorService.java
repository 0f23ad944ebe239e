package com.synenex.easyfit.lib.sensor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.synenex.easyfit.lib.DrawableIds;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.activity.TabActivity;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.BroadcastManager;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.CalendarUtils;

import java.util.GregorianCalendar;

/**
 * The service that is responsible for accelerometer and WakeLock management in the background.
 */
public class SensorService extends Service {
    /**
     * The broadcast action of the 20-second interval alarm.
     */
    public static String alarmAction;

    /**
     * The active service instance.
     */
    public static SensorService instance = null;

    /**
     * A wake lock object that holds the device awake for the purpose of reading the accelerometer.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * A field that refers to the code of the alarm intent created by the service.
     */
    private int requestCode;

    /**
     * A sensor reader that the service utilizes to obtain sensor events.
     */
    private SensorReader sensorReader;

    /**
     * An alarm value that awakens the device for the purpose of reading the accelerometer.
     */
    private PendingIntent alarmIntent;

    /**
     * A flag that indicates that the service is being shut down.
     */
    private boolean shutdown;

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        // When the app is not loaded, no fields are set and instance stays null. The null checks
        // in onDestroy and awaitWakeLockRelease cover the resulting null wake lock and reader.
        if (!MainApp.instance.isLoaded()) {
            DebugLog.log("SensorService not created because app not running");
        }
        else {
            // Create service
            shutdown = false;
            // Set only on the loaded path, so instance is non-null only while a fully set-up
            // service exists. onDestroy clears it first.
            instance = this;

            // Store entities
            alarmAction = MainApp.instance.getString(StringIds.alarm_action);
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScreenOff");
            sensorReader = new SensorReader();

            // Init values
            alarmIntent = null;
            requestCode = 0;

            // Hold service for transition into active mode
            wakeLock.setReferenceCounted(false);
            // Reference counting is off, so repeated acquire calls do not stack and a single
            // release frees the lock. The lock stays held from creation until inactivity mode
            // releases it.
            wakeLock.acquire();
            if (MainApp.instance.isLogging())
                DebugLog.log("SensorService created");
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service.
     * The intent given to the method is the one from startService().
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (!MainApp.instance.isLoaded()) {
            DebugLog.log("SensorService not started because app not running");
            stopSelf();
        }
        else {
            // Set as foreground service
            Intent notificationIntent = new Intent(this, TabActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(MainApp.instance, 0, notificationIntent, 0);
            Notification notification = new Notification.Builder(this).setSmallIcon(DrawableIds.notification_icon)
                    .setTicker(getText(StringIds.notification_ticker)).setWhen(System.currentTimeMillis())
                    .setContentTitle(getText(StringIds.notification_title)).setContentText(getText(StringIds.notification_text))
                    .setContentIntent(pendingIntent).build();
            // Foreground status keeps the background service running while the notification with
            // id 1 is shown. stopForeground(true) in onDestroy removes it.
            startForeground(1, notification);

            // Create and load sensor reader if not yet present
            if(null == sensorReader)
                sensorReader = new SensorReader();
            // On failure the reader is never started and the service stops itself. onDestroy then
            // halts the reader and releases the wake lock taken in onCreate.
            if (!sensorReader.load()) {
                DebugLog.log("SensorService not started because loading SensorReader failed");
                stopSelf();
            } else {
                // Start sensor reader
                sensorReader.start();
                if (MainApp.instance.isLogging())
                    DebugLog.log("SensorService started");
            }
        }
    }

    /**
     * Called by the system when a client binds to the service. Binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public synchronized void onDestroy() {
        // Cancel activation alarm, if set
        instance = null;
        // alarmIntent is non-null only while in inactivity mode. startActiveMode clears it.
        if (null != alarmIntent) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
        }

        // Free current thread and release all resources
        stopForeground(true);
        if (null != sensorReader) {
            sensorReader.unload();
            sensorReader = null;
        }
        // Sets shutdown, so any later acquireWakeLock or releaseWakeLock call is skipped.
        awaitWakeLockRelease();
        if (MainApp.instance.isLogging())
            DebugLog.log("SensorService exited");
    }

    /**
     * Sets the service to inactivity mode, in which a repeating alarm wakes the device at set
     * intervals to read the sensors.
     */
    public final void startInactivityMode() {
        if (!shutdown) {
            // Note inactivity mode
            if (MainApp.instance.isLogging())
                DebugLog.log("SensorService inactivity mode");

            // Set alarm
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            Intent alarmTargetIntent = new Intent(MainApp.instance, BroadcastManager.class);
            alarmTargetIntent.setAction(alarmAction);
            // The request code grows on every call, so each call builds a distinct PendingIntent
            // instead of matching the previous one.
            alarmIntent = PendingIntent.getBroadcast(MainApp.instance, requestCode, alarmTargetIntent, 0);
            requestCode++;

            // Set repeat interval into 20 s and first fire up to end at XX:XX:16, XX:XX:36 and XX:XX:56
            int prepSeconds = CalendarUtils.now().get(GregorianCalendar.SECOND) % 20;
            // Delay until the next second 16, 36 or 56 of the minute. At :43, 43 % 20 = 3 gives 13
            // s and fires at :56. At :18 it gives 16 + 2 = 18 s and fires at :36. At :16 it stays
            // 0 and fires at once.
            if (prepSeconds < 16)
                prepSeconds = 16 - prepSeconds;
            else if (prepSeconds > 16)
                prepSeconds = 16 + (20 - prepSeconds);
            // Elapsed realtime ignores wall-clock changes. The phase is aligned once from the wall
            // clock and is not realigned if the clock is set later.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + prepSeconds * 1000, 20 * 1000, alarmIntent);
        }
    }

    /**
     * Sets the service to active mode, in which the sensors are read continuously.
     */
    public final void startActiveMode() {
        if (!shutdown) {
            // Cancel alarm
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            // A null alarmIntent marks active mode. From here, unforced acquires and all releases
            // are skipped, so the wake lock stays held.
            alarmIntent = null;

            // Acquire wakelock
            acquireWakeLock(true);

            if (MainApp.instance.isLogging())
                DebugLog.log("SensorService active mode");
        }
    }

    /**
     * Acquires the wake lock and readies the sensor reader. Unless forced, this is done only in
     * inactivity mode; nothing is done after the service has been shut down.
     *
     * @param forced if True, the wakelock is acquired also in active mode.
     */
    public final synchronized void acquireWakeLock(boolean forced) {
        // Without force, the lock is taken only in inactivity mode, i.e. while an alarm is set.
        // After shutdown it is never taken.
        if ((!forced && alarmIntent == null) || shutdown) {
            if (MainApp.instance.isLogging())
                DebugLog.log("SensorService partial wakelock acquire skipped");
        }
        else {
            // Acquire wake lock and prepare sensor reader
            if (null != wakeLock)
                wakeLock.acquire();
            if (null != sensorReader)
                sensorReader.wake();
        }
    }

    /**
     * Releases the wake lock and puts the sensor reader to sleep, only in inactivity mode and
     * only while the service has not been shut down.
     */
    public final synchronized void releaseWakeLock() {
        // Skipped in active mode so continuous reading keeps the device awake.
        if (alarmIntent == null || shutdown) {
            if (MainApp.instance.isLogging())
                DebugLog.log("SensorService partial wakelock release skipped");
        }
        else {
            // Put sensor reader to sleep and release wake lock
            if (null != sensorReader)
                sensorReader.sleep();
            if (null != wakeLock)
                wakeLock.release();
        }
    }

    /**
     * Cancels the notification with given identity.
     *
     * @param id is the notification identity.
     */
    public static void cancelNotification(int id) {
        // Uses the application context, so it works without a live service instance.
        NotificationManager notificationManager = (NotificationManager)MainApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Shuts down this service with emphasis on waiting for wake lock release.
     */
    public final synchronized void awaitWakeLockRelease() {
        // Wait on wake lock to release, in at most 10 steps of 500 ms
        shutdown = true;
        // shutdown is set inside this synchronized method. Any acquire or release that runs after
        // it, including during the waits below, sees the flag and does nothing.
        if (null != wakeLock) {
            // With reference counting off, this one release frees the lock regardless of how many
            // acquires happened.
            wakeLock.release();

            try {
                int waitTime = 0;

                // Wait while the wake lock is still held
                while ((waitTime < 10) && wakeLock.isHeld()) {
                    if (MainApp.instance.isLogging())
                        DebugLog.log("SensorService wait 500ms ("+Integer.toString(waitTime)+")");
                    // wait() releases this object's monitor for up to 500 ms. The total wait is at
                    // most 10 × 500 ms = 5 s.
                    wait(500);
                    waitTime++;
                }
                // Reached only if no exception was thrown. After an interruption the lock object
                // stays referenced.
                wakeLock = null;
            }
            catch (Exception ie) {
                DebugLog.log("SensorService final wait interrupted: " + ie.toString());
            }
        }
    }
}
