package com.synenex.easyfit.lib.sensor;

import com.synenex.easyfit.lib.data.EventTimeLog;
import com.synenex.easyfit.lib.data.Tally;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.CalendarUtils;

import java.util.GregorianCalendar;

/**
 * The interpreter for mapping acceleration values into acceleration snapshots and minisamples
 * needed for statistical calorie calculation model.
 */
public final class SampleTracker {
    /**
     * The tally of minisample data taken from continuous acceleration samples.
     */
    private Tally sampleBuffer;

    /**
     * The borderline values that are used to detect current movement type from acceleration values.
     */
    private double[] thresholds;

    /**
     * If true, the thresholds are used to classify movement. If false, every snapshot is counted
     * into the first class.
     */
    private boolean useThresholds;

    /**
     * The wrapper for the file based sensor debug export.
     */
    private SensorLogWriter debugExport = null;

    /**
     * The log of snapshot classes recorded while the ticket is active.
     */
    private EventTimeLog snapshotHistory;

    /**
     * The one-based 15-minute slot of the current minisample.
     */
    private int timeSlot;

    /**
     * Constructs an empty sample tracker object.
     */
    public SampleTracker() {
        sampleBuffer = new Tally();
        // Slot 1 (00:00–00:14) until updateTimeSlot is called.
        timeSlot = 1;
        // useThresholds starts false, so recordSnapshot does not read the null thresholds before
        // configure.
        thresholds = null;
        snapshotHistory = new EventTimeLog();
    }

    /**
     * Configures the sample tracker to its measurement status.
     *
     * @param thresholdValues sets the threshold values.
     * @param enableThresholds sets thresholding-flag.
     */
    public final void configure(double[] thresholdValues, boolean enableThresholds) {
        // Set the filter values and functionality
        thresholds = thresholdValues;
        // When false, every snapshot goes to class 0 whatever the thresholds hold.
        useThresholds = enableThresholds;

        // Open the actual debug log file if running
        if (MainApp.instance.isDebugExportEnabled()) {
            // A previous export is not closed here. The day change calls stopDebugExport before
            // configure.
            debugExport = new SensorLogWriter();
            debugExport.open();
            debugExport.pruneOldLogs();
        }
    }

    /**
     * Stops exporting sensor log data into a file.
     */
    public final void stopDebugExport() {
        if (null != debugExport) {
            debugExport.close();
            debugExport = null;
        }
    }

    /**
     * Sets the current minisample slot.
     *
     * @param index is the index of sample-slot to set the sample holder to.
     */
    public final void setTimeSlot(int index) {
        timeSlot = index;
    }

    /**
     * Set a new set of threshold values to be based on.
     *
     * @param newThresholds is the new set of values.
     */
    public final void setThresholds(double[] newThresholds) {
        // Only the values change. Whether they are used still depends on the flag set by
        // configure.
        thresholds = newThresholds;
    }

    /**
     * Records a snapshot into current minisample, using multivalued thresholds to indicate
     * the intensity level of current movement data.
     *
     * @param sample is the value to map.
     */
    public final void recordSnapshot(double sample) {
        // Class 0 if no threshold is exceeded, else one above the index of the highest exceeded threshold
        int movementClass = 0;

        // Check which sensor set we're using
        if (useThresholds) {
            // Locate the highest threshold below the value
            for (int i = thresholds.length - 1; i >= 0; --i) {
                // Scans from the highest threshold down, using a strict comparison. A value equal
                // to a threshold does not reach it. With four thresholds the classes span 0 to 4,
                // matching the five counts logged below.
                if (sample > thresholds[i]) {
                    movementClass = i + 1;
                    break;
                }
            }
        }

        // Write into sample tally
        sampleBuffer.increment(movementClass);

        // Add timeline point into prior Events
        DebugLog.logTagged("EXPORT", "Adding snapshot into minisamples");
        // History is kept only while a ticket is active, whereas the tally always counts the
        // snapshot.
        if (MainApp.instance.getSettings().isTicketActive())
            snapshotHistory.logEvent(movementClass);

        //Debug memory dump
        if (MainApp.instance.isLogging()) {
            StringBuilder temp = new StringBuilder(80);
            temp.append("Snapshot ");
            temp.append(sampleBuffer.getCount(0)).append(", ");
            temp.append(sampleBuffer.getCount(1)).append(", ");
            temp.append(sampleBuffer.getCount(2)).append(", ");
            temp.append(sampleBuffer.getCount(3)).append(", ");
            temp.append(sampleBuffer.getCount(4)).append(" && avg acc = ");
            temp.append(sample);
            DebugLog.log(temp.toString());
        }
    }

    /**
     * Returns the whole sample buffer instance that can be used by the application to view the data.
     *
     * @return the sample tally object.
     */
    public final Tally getSampleBuffer() {
        // Returns the field itself, so callers see later increments and clearSamples.
        return sampleBuffer;
    }

    /**
     * Returns the snapshot history log that is used only when ticket is started.
     */
    public final EventTimeLog getSnapshotHistory() {
        return snapshotHistory;
    }

    /**
     * Returns the total sum of snapshots in all groups of snapshots taken during the current
     * sampling interval.
     *
     * @return the amount of all recorded snapshots in current minisample.
     */
    public final int getSampleCount() {
        return sampleBuffer.getTotal();
    }

    /**
     * Returns the log index of current minisample.
     *
     * @return the current minisample number.
     */
    public final int getTimeSlot() {
        return timeSlot;
    }

    /**
     * Clears the snapshot buffer.
     */
    public final void clearSamples() {
        // Current movement samples will be forgotten
        sampleBuffer.clear();
    }

    /**
     * Clears the history records and takes a new start timestamp.
     */
    public final void resetHistory() {
        // Reset the user graph buffer
        snapshotHistory.clearEvents();
        snapshotHistory.refreshTimestamp();
    }

    /**
     * Sets the time slot from the current time.
     */
    public final void updateTimeSlot() {
        // Four 15-minute slots per hour, counted from 1
        GregorianCalendar now = CalendarUtils.now();
        // For example, 13:47 gives 13 × 4 + 3 + 1 = 56. The range is 1 at 00:00 to 96 at
        // 23:45–23:59.
        timeSlot = now.get(GregorianCalendar.HOUR_OF_DAY) * 4 + now.get(GregorianCalendar.MINUTE)/15 + 1;
    }

    /**
     * Writes the given acceleration values into the debug export if it is open.
     *
     * @param sample The acceleration values.
     */
    public final void updateDebugExport(double[] sample) {
        // Does nothing while no export is open, e.g. before configure or after stopDebugExport.
        if (debugExport != null)
            debugExport.writeSample(sample);
    }
}
