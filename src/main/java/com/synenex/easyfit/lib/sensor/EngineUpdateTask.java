package com.synenex.easyfit.lib.sensor;

import android.os.AsyncTask;

import com.synenex.easyfit.lib.calc.DoseCalculator;
import com.synenex.easyfit.lib.data.CalorieDatabase;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.Sample;
import com.synenex.easyfit.lib.data.Tally;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.lib.main.WidgetUpdater;
import com.synenex.easyfit.util.CalendarUtils;

import java.util.GregorianCalendar;

/**
 * Runs the engine update in the background.
 */
public final class EngineUpdateTask extends AsyncTask {
    /**
     * The database to manage.
     */
    private CalorieDatabase database;

    /**
     * The current sensor data snapshot.
     */
    private SampleTracker sampleTracker;

    /**
     * The user settings to manage.
     */
    private UserSettings userProfile;

    /**
     * The last existing rank to manage.
     */
    private Rank currentRank;

    /**
     * The mode of execution:
     * 1 = only record the snapshot
     * 2 = also adjust the data after the time was set into the past
     * 3 = also adjust the data after the time was set into the future
     * 4 = also store the finished sample and update the rank
     * 5 = also move to the next day and run maintenance
     */
    private int mode;

    /**
     * The acceleration sample data snapshot to process.
     */
    private double sampleValue;

    /**
     * The base daily rate per level for a non-negative difference.
     */
    private static double[] baseRates = { 60.0, 35.0, 20.0, 15.0, 12.0 };

    /**
     * The divisor per level for a non-negative difference.
     */
    private static double[] scaleRates = { 5.0, 6.0, 7.0, 8.0, 8.0 };

    /**
     * The divisor per level for a negative difference.
     */
    private static double[] offsetRates = { 6.0, 5.0, 5.0, 5.0, 5.0 };

    /**
     * Overriding methods that does background processing.
     *
     * @param params a set of parameters for doInBackground
     * @return the result of task as a Boolean value
     */
    @Override
    protected final Object doInBackground(Object... params) {
        // Steps 2 and 3 run only on an exact mode match. Steps 1, 4 and 5 run for every mode at or
        // above their number, so mode 5 also runs step 4 but never the time adjustments.
        boolean result = true;

        // Proceed if
        // - the application is running and
        // - engine update has an update mode set
        if ((null == MainApp.instance) || !MainApp.instance.isLoaded() || (mode <= 0)) {
            // MainApp.instance may be null here, so it is checked again before logging.
            if ((null != MainApp.instance) && MainApp.instance.isLogging())
                DebugLog.log("Halting engine task execution");
            // A false result makes onPostExecute skip the view refresh.
            result = false;
        }
        else {
            // Store
            database = MainApp.instance.getDatabase();
            sampleTracker = MainApp.instance.getSensorData();
            userProfile = MainApp.instance.getSettings();

            // Create temporary interval object for the latest existing rank in the database
            currentRank = database.getNewestRank(false);

            // Record the snapshot
            if (mode > 0) {
                // Record up-to-date activity tally to minisample view
                sampleTracker.recordSnapshot(sampleValue);

                // Update trophies
                if (userProfile.isLevelAccepted()) {
                    // DEBUG
                    DebugLog.log("Debug pts logic check");
                    // Cleared before the check runs, so one request triggers one check.
                    userProfile.acceptLevel(false);

                    updateLevelAndTrophies();
                }
            }

            // Process time adjustments backwards in time
            if (mode == 2) {
                if (MainApp.instance.isLogging())
                    DebugLog.log("Past time");

                // Sanity check on last known rank vs. time to determine if its end times need to be cleared out
                GregorianCalendar now = CalendarUtils.now();
                // Taken before now is moved back a day below, so currentYear and currentDayOfYear
                // keep referring to today in every later step.
                int currentYear = now.get(GregorianCalendar.YEAR);
                int currentDayOfYear = now.get(GregorianCalendar.DAY_OF_YEAR);
                Rank lastKnownRank = database.getLastFullRank();
                // After the clock was set back, a newest full rank dated today or later can no
                // longer be full. It is replaced with yesterday's rank, or null if that rank is
                // incomplete.
                if ((lastKnownRank.getYear() > currentYear) || ((lastKnownRank.getDayOfYear() >= currentDayOfYear) && (lastKnownRank.getYear() == currentYear))) {
                    // Find the rank of yesterday
                    now.add(GregorianCalendar.DAY_OF_YEAR, -1);
                    Rank lastFullRank = database.findRank(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.DAY_OF_YEAR));
                    if (lastFullRank.isValid()) {
                        if (MainApp.instance.isLogging())
                            DebugLog.log("Newest full rank = " + lastFullRank.getYear() + "/" + lastFullRank.getMonth() + "/" + lastFullRank.getDayOfMonth());
                        database.updateLastFullRank(lastFullRank);
                    }
                    else {
                        if (MainApp.instance.isLogging())
                            DebugLog.log("Newest full rank = null");
                        database.updateLastFullRank(null);
                    }
                }

                // Check if the current rank is now actually oldest still existing and recalculate if so
                Rank oldestExistingRank = database.getOldestRank(true);
                if ((null != oldestExistingRank) && oldestExistingRank.isValid() && (oldestExistingRank.compareDate(currentYear, currentDayOfYear) < 0)) {
                    if (MainApp.instance.isLogging()) {
                        DebugLog.log("Going past oldest rank --> add rank for the new oldest");
                    }
                    // A rank is verified for today with no rank object. Its rate comes from the
                    // oldest rank's level and flags, and the bmr is the user's current one.
                    database.verifyRank(
                            null,
                            currentYear,
                            currentDayOfYear,
                            MainApp.instance.computeRate(oldestExistingRank.getLevel(), oldestExistingRank.getFlags()),
                            userProfile.getMetabolicRate()
                    );
                }

                // Tidy up rows after the time period
                sampleTracker.updateTimeSlot();
                // Passes the slot before the current one. At 10:20 the slot is 10 × 4 + 1 + 1 =
                // 42, so 41 is passed.
                database.deleteRowsAfter(currentYear, currentDayOfYear, sampleTracker.getTimeSlot() - 1);
                // Buffered snapshots belong to the later time that was left, so they are dropped.
                sampleTracker.clearSamples();
                if (MainApp.instance.isLogging())
                    DebugLog.log("Rows deleted after " + currentYear + "/" + currentDayOfYear + " from sample " + (sampleTracker.getTimeSlot() - 1));

                // Store latest existing interval object
                currentRank = database.getNewestRank(false);
                if (MainApp.instance.isLogging())
                    DebugLog.log("Past time done");
            }

            // Process time adjustments onwards
            if (mode == 3) {
                if (MainApp.instance.isLogging())
                    DebugLog.log("Future time");

                // Correct interval's actual rank update times to start now
                GregorianCalendar now = CalendarUtils.now();
                // Number of days from the current rank's day to now. It is 0 when the clock moved
                // forward within the same day.
                int futureSpan = CalendarUtils.daysBetween(currentRank.getCalendar(), now);
                if (futureSpan > 0)
                    currentRank.nextDay();
                else {
                    // Same day: take the sample index from the current time slot
                    sampleTracker.updateTimeSlot();
                }

                if (MainApp.instance.isLogging())
                    DebugLog.log("Future span = " + futureSpan);
                database.verifyRank(currentRank, now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.DAY_OF_YEAR), currentRank.getTarget(), currentRank.getBmr());

                // Adjust rows according to the new interval end time for currently running day
                if (!database.fillGaps(futureSpan + 1, currentRank.getTarget(), currentRank.getBmr())) {
                    // If no gap was filled and days have passed, remove oldest interval with related samples
                    if (futureSpan > 0) {
                        // Runs only when fillGaps reported that nothing was filled. The oldest
                        // rank and the sample found on its date are removed.
                        Rank oldestKnownRank = database.getOldestRank(false);
                        Sample oldestDayTotal = database.getDayTotalSample(oldestKnownRank.getYear(), oldestKnownRank.getDayOfYear());
                        database.deleteRow(true, oldestKnownRank.getRank());
                        database.deleteRow(false, oldestDayTotal.getId());
                        if (MainApp.instance.isLogging())
                            DebugLog.log("Removed rank "+oldestKnownRank.getRank()+" and its samples");
                    }
                }
                // Reloaded because verifyRank, fillGaps and removeRows changed the stored ranks.
                currentRank = database.getNewestRank(false);

                // Take the time slot of the new time
                sampleTracker.updateTimeSlot();
                if (MainApp.instance.isLogging())
                    DebugLog.log("Future time done");
            }

            // Process the actual new minisample
            if (mode >= 4) {
                // 1. SETUP
                // Temporary debug
                if (MainApp.instance.isLogging())
                    currentRank.logState();

                // Store the current indices
                Tally sample = sampleTracker.getSampleBuffer();
                // The buffered tally is stored under the slot noted before any updateTimeSlot call
                // below.
                int sampleStoreIndex = sampleTracker.getTimeSlot();
                // Samples of the rank's day, which need not be today.
                Sample[] currentDay = database.getDaySamples(currentRank.getYear(), currentRank.getDayOfYear());

                // 2. PREPROCESS THE SAMPLE FILE
                // If the current sample already exists on the given day, rollback
                if (isSampleDuplicate(currentDay, sampleStoreIndex)) {
                    // The duplicate is not stored, and the buffer is not cleared in this branch.
                    // Its snapshots carry over into the next sample.
                    database.fillGaps(2, currentRank.getTarget(), currentRank.getBmr());
                    sampleTracker.updateTimeSlot();
                }
                else {
                    // 3. ADD THE NEW SAMPLE INTO THE DATABASE
                    // Create sample with current data and timeline info
                    Sample newSample = new Sample(sampleStoreIndex, sample.getCount(0), sample.getCount(1), sample.getCount(2), sample.getCount(3), sample.getCount(4));
                    // Check whether the sample had the expected amount of snapshots
                    boolean isGapFilled = normalizeSnapshots(newSample);

                    // Insert new samples only up to 96
                    if ((sampleStoreIndex > 0) && (sampleStoreIndex <= 96)) {
                        // Slots run 1 to 96 (24 × 4). A sample outside that range is not stored,
                        // but the buffer is still cleared and the rate recomputed below.
                        if (MainApp.instance.isLogging()) {
                            StringBuilder loggedSample = new StringBuilder(35);
                            loggedSample.append("New sample ");
                            appendSample(loggedSample, newSample);
                            DebugLog.log(loggedSample.toString());
                        }

                        // Insert the sample into the associated rank
                        database.addSample(currentRank, newSample);
                        database.saveDayTotal(currentRank);

                        // Sample recorded, take the current time slot
                        sampleTracker.updateTimeSlot();
                    }

                    // Fill the possible gap if the sample was adjusted or the day has missing samples
                    if (!isGapFilled || (currentDay.length != sampleStoreIndex))
                        database.fillGaps(2, currentRank.getTarget(), currentRank.getBmr());

                    // 4. ADD THE KCALS INTO THE RANK
                    // Setup update task
                    sampleTracker.clearSamples();

                    // Poll all daily samples
                    Sample[] dailySamples = database.getDaySamples(currentRank.getYear(), currentRank.getDayOfYear());
                    Tally accumulationSample = new Tally();
                    // The buffer was cleared just above, so the statistics come from the stored
                    // day samples.
                    ActivityCalculator.fillStatistics(dailySamples, sampleTracker.getSampleBuffer(), accumulationSample);

                    // Calculate new interval's kcal rate based on all samples collected today
                    double actualDifferencePolled = ActivityCalculator.sumCalories(currentRank.getBmr(), accumulationSample.getCounts()) - currentRank.getTarget();
                    // Non-negative difference: difference / scale + base. At level 2 a difference
                    // of 70 gives 70 / 6 + 35 ≈ 46.7, stored as 47. Negative difference:
                    // difference / offset. At level 1, −30 gives −30 / 6 = −5. So the result jumps
                    // from the base rate at 0 to about 0 just below it.
                    double dailyRate;
                    // The level must be 1 to 5 to index the five-entry rate tables. The level
                    // checks in updateLevelAndTrophies keep it in that range.
                    int baseIndex = currentRank.getLevel() - 1;
                    if (actualDifferencePolled >= 0.0)
                        dailyRate = (actualDifferencePolled / scaleRates[baseIndex]) + baseRates[baseIndex];
                    else
                        dailyRate = actualDifferencePolled / offsetRates[baseIndex];

                    // Update today's rate in the rank
                    currentRank.setStep((int) Math.round(dailyRate));
                    database.updateRank(currentRank);

                    // Temporary debug
                    if (MainApp.instance.isLogging())
                        currentRank.logState();
                }
            }

            // Proceed to next day and start a new interval
            if (mode >= 5) {
                // 1. CALCULATE NEW LEVEL AND GAINED/LOST TROPHIES
                if (MainApp.instance.isLogging()) {
                    DebugLog.log("--- New day ---");
                    currentRank.logState();
                }

                // Check level and weekly trophies
                updateLevelAndTrophies();

                // 2. STORE THE CALCULATION BACK INTO THE CURRENT INTERVAL
                // Save rank stats in the database
                database.updateRank(currentRank);

                // 3. RESET RANK OBJECT FOR THE NEXT DAY
                currentRank.resetStep();

                // Update new start timestamp
                currentRank.nextDay();
                DebugLog.log("New day's rank:");
                currentRank.logState();

                // 4. CREATE NEW RANK PHYSICALLY INTO THE DATABASE
                // Restart the debug export with the current thresholds and insert the new rank
                sampleTracker.stopDebugExport();
                // Closing first means only one debug export is open. configure reopens it only if
                // the app is started.
                sampleTracker.configure(MainApp.instance.getCalibrationManager().getLimitValues(), MainApp.usesThresholds());
                // The previous day's values were saved by updateRank and then reset above. The row
                // inserted here therefore starts the day at zero kcals and points, while
                // yesterday's row keeps its totals.
                database.addRank(currentRank);
                // The new day starts from the current slot.
                sampleTracker.updateTimeSlot();

                // 5. RUN THE MAINTENANCE CHECK PROCEDURE
                if (MainApp.instance.isLogging())
                    DebugLog.log("--- Maintenance ---");

                // Fill missing day rows
                database.fillGaps(7, MainApp.instance.computeRate(2, Rank.FLAG_NEW), userProfile.getMetabolicRate());

                // Prune old data
                database.deleteOldData();
            }
            result = true;
        }
        return result;
    }

    /**
     * Notifies the lookup table of the finished update.
     *
     * @param result the result of the background task
     */
    @Override
    protected final void onPostExecute(Object result) {
        // If background task ran with the application running
        if ((Boolean)result && MainApp.instance.isLoaded()) {
            // Notify views
            WidgetUpdater widgetUpdater = MainApp.instance.getWidgetUpdater();
            if (widgetUpdater != null) {
                // The mode tells the views which parts of the data changed.
                widgetUpdater.refreshAfterChange(mode);
            }
            MainApp.instance.getSettings();
        }
    }

    /**
     * Configures the effective value and execution mode. Used for transferring data to the
     * background thread.
     *
     * @param value a new sample data obtained from sensor events
     * @param runMode indicates which part of the calculation ought to be processed
     */
    public final void configure(double value, int runMode) {
        // Must be called before execute(). doInBackground reads only these two values from the
        // caller, and a mode of 0 or less makes it skip all work.
        sampleValue = value;
        mode = runMode;
    }

    /**
     * Checks whether there already exists this index from given set of samples.
     *
     * @param daySamples the sample set to check against
     * @param index the index number to look up
     * @return true if the index already exists, false if not
     */
    private static boolean isSampleDuplicate(Sample[] daySamples, int index) {
        // Linear scan. An empty array never reports a duplicate.
        boolean isDuplicate = false;
        for (Sample daySample : daySamples) {
            if (daySample.getIndex() == index) {
                isDuplicate = true;
                DebugLog.log("Sample not added: index no. " + index +  " already exists");
                break;
            }
        }
        return isDuplicate;
    }

    /**
     * Adjusts a sample to have exactly 45 snapshots. Missing snapshots are added to the first
     * movement class; excess snapshots are taken from the movement classes in order.
     *
     * @param sample The sample to process, not NULL.
     * @return True if the sample already had 45 snapshots; otherwise false.
     */
    private static boolean normalizeSnapshots(Sample sample) {
        boolean goodEnough = true;

        // 45 matches one snapshot every 20 s over a 15-minute slot (900 / 20).
        int expected = 45;
        int current = sample.getTotal();
        if (current != expected) {
            goodEnough = false;

            // Log into the possible debug file
            if (MainApp.instance.isLogging()) {
                StringBuilder loggedSample = new StringBuilder(64);
                loggedSample.append("Invalid amount of snapshots (");
                loggedSample.append(current).append(") in ");
                appendSample(loggedSample, sample);

                // Write entry into log
                DebugLog.log(loggedSample.toString());
            }

            // For example, a total of 40 adds 5 to class 0.
            if (current < expected) {
                // Add the missing snapshots to the first movement class
                sample.setVlow(expected - current + sample.getVlow());
                sample.computeTotal();
            }
            else {
                // Take the excess from the movement classes in order
                int stealing = current - expected;
                // Classes are drained in order until the excess is gone. With an excess of 7 and
                // counts 3, 2, 10, classes 0 and 1 drop to 0 and class 2 drops to 8. The excess is
                // smaller than the total, so it is always fully removed by class 4.
                int stealFrom = sample.getVlow();
                int stolen = min(stealFrom, stealing);
                stealing -= stolen;
                sample.setVlow(stealFrom - stolen);

                stealFrom = sample.getLow();
                stolen = min(stealFrom, stealing);
                stealing -= stolen;
                sample.setLow(stealFrom - stolen);

                stealFrom = sample.getMedium();
                stolen = min(stealFrom, stealing);
                stealing -= stolen;
                sample.setMedium(stealFrom - stolen);

                stealFrom = sample.getHigh();
                stolen = min(stealFrom, stealing);
                stealing -= stolen;
                sample.setHigh(stealFrom - stolen);

                stealFrom = sample.getVhigh();
                stolen = min(stealFrom, stealing);
                stealing -= stolen;
                sample.setVhigh(stealFrom - stolen);

                sample.computeTotal();
            }
        }
        return goodEnough;
    }

    /**
     * Returns the minimum of two numbers.
     *
     * @param a is the first number.
     * @param b is the second number.
     * @return min(a, b).
     */
    private static int min(int a, int b) {
        // On a tie b is returned, which holds the same value.
        int m = a;
        if (b <= a)
            m = b;
        return m;
    }

    /**
     * Checks if the points are enough for leveling up or down and if the week has ended,
     * indicating that there should be gained or lost trophies.
     */
    private void updateLevelAndTrophies() {
        // Sum the rank's points with the stored points
        int totalPoints = currentRank.getCorrection() + currentRank.getStep() + userProfile.getDebugSaldo();

        // Level up or down when the limit is reached
        if ((totalPoints >= 1000) && (!userProfile.isLevelUp()) && (!userProfile.isLevelDown()) && (currentRank.getLevel() < 5)) {
            // Reached only with at least 1000 points, a level below 5 and no pending level change.
            // Only the flags are set and saved; the level itself is not changed here.
            if (MainApp.instance.isLogging()) {
                StringBuilder temp = new StringBuilder(45);
                temp.append("Level up with ");
                temp.append(totalPoints).append(" points at ");
                appendTimestamp(temp);
                DebugLog.log(temp.toString());
            }
            userProfile.setLevelUp(true);
            userProfile.setNewLevelPending(true);
            userProfile.save();
        }
        else if ((totalPoints <= -1000) && (!userProfile.isLevelUp()) && (!userProfile.isLevelDown()) && (currentRank.getLevel() > 1)) {
            // Mirror of the level-up case: at most −1000 points, level above 1, no pending change.
            if (MainApp.instance.isLogging()) {
                StringBuilder temp = new StringBuilder(55);
                temp.append("Level down with ");
                temp.append(totalPoints).append(" points at ");
                appendTimestamp(temp);
                DebugLog.log(temp.toString());
            }
            userProfile.setLevelDown(true);
            userProfile.setNewLevelPending(true);
            userProfile.save();
        }

        // Check if the rank's day is the last day of the week
        GregorianCalendar temp = currentRank.getCalendar();
        // The day after the rank's day is tested. Index 0 for that day means the rank's day ends
        // the week.
        temp.add(GregorianCalendar.DAY_OF_YEAR, 1);
        if (CalendarUtils.dayOfWeekIndex(temp) == 0) {
            // The weekly burn and target are computed only for the log. The week-ended flag below
            // is set either way.
            if (MainApp.instance.isLogging()) {
                // Gather last week's stats
                Rank[] lastWeekRanks = database.getWeekRanks(currentRank.getYear(), currentRank.getWeek());
                Sample[] pointSamples = database.getWeekSamples(currentRank.getYear(), currentRank.getWeek());
                Sample fittingSample = new Sample();
                fittingSample.merge(pointSamples);
                double actualBurn = fittingSample.getWeightedSum(userProfile.getMetabolicRate());

                // Get oldest interval and calculate the target
                Rank beforeThatRank = database.getOldestRank(false);
                DoseCalculator calculator = new DoseCalculator();
                calculator.total(lastWeekRanks, beforeThatRank);

                // Compare the target with the actual value
                if (actualBurn >= calculator.value)  {
                    StringBuilder info = new StringBuilder(100);
                    info.append("New trophy gained with burn ");
                    info.append(actualBurn).append(" >= ");
                    info.append(calculator.value).append(" target at ");
                    appendTimestamp(info);
                    DebugLog.log(info.toString());
                }
                else {
                    StringBuilder info = new StringBuilder(95);
                    info.append("Trophies lost with burn ");
                    info.append(actualBurn).append(" >= ");
                    info.append(calculator.value).append(" target at ");
                    appendTimestamp(info);
                    DebugLog.log(info.toString());
                }
            }

            // Mark the week as ended
            userProfile.setTrophiesChanged(true);
            // Records which week ended, so the trophy result can be tied to it.
            userProfile.setLastTrophyWeek(currentRank.getWeek());
            userProfile.save();
        }
    }

    /**
     * Appends a compact marker node into given StringBuilder to be written to the debug file.
     *
     * @param logValue The target StringBuilder object instance.
     * @param wantedSample The wanted sample object to process.
     */
    private static void appendSample(StringBuilder logValue, Sample wantedSample) {
        // Format is "index, c0, c1, c2, c3, c4 == total".
        logValue.append(wantedSample.getIndex()).append(", ");
        logValue.append(wantedSample.getVlow()).append(", ");
        logValue.append(wantedSample.getLow()).append(", ");
        logValue.append(wantedSample.getMedium()).append(", ");
        logValue.append(wantedSample.getHigh()).append(", ");
        logValue.append(wantedSample.getVhigh()).append(" == ");
        logValue.append(wantedSample.getTotal());
    }

    /**
     * Appends a compact timestamp into given StringBuilder to be written to the debug file.
     *
     * @param logValue is the target StringBuilder object instance.
     */
    private static void appendTimestamp(StringBuilder logValue) {
        GregorianCalendar now = CalendarUtils.now();
        logValue.append(now.get(GregorianCalendar.YEAR)).append('-');
        // GregorianCalendar months are zero-based, so January is logged as 0.
        logValue.append(now.get(GregorianCalendar.MONTH)).append('-');
        logValue.append(now.get(GregorianCalendar.DAY_OF_MONTH)).append(' ');
        logValue.append(now.get(GregorianCalendar.HOUR_OF_DAY)).append(':');
        logValue.append(now.get(GregorianCalendar.MINUTE)).append(':');
        logValue.append(now.get(GregorianCalendar.SECOND));
    }
}
