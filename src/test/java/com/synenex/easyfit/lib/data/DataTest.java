/*
 * Checks the app's data layer: stored samples flowing into the day and week totals, UserSettings
 * surviving save and load, how a Rank's target follows its level, flags and calibration, gap
 * filling on load, the weekly streak, duration formatting, and week and day arithmetic across year
 * ends. Tests that need stored history write it with their own CalorieDatabase and close it before
 * Host.launch. This way the app reads that history during its start-up load. The other tests call
 * the data classes directly, with no screen.
 */
package com.synenex.easyfit.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.synenex.easyfit.Host;
import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.CalendarUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts from CalendarUtils.emptyCalendar so only the year, month and day are set, and no time
     * of day carries into the comparisons.
     */
    private static GregorianCalendar day(int year, int month, int dayOfMonth) {
        GregorianCalendar day = CalendarUtils.emptyCalendar();
        day.set(year, month, dayOfMonth);
        return day;
    }

    @Test
    public void storedSampleComesBackInTheDayAndWeekFigures() throws Exception {
        Host.launch();
        CalorieDatabase database = MainApp.instance.getDatabase();
        ProgressSummary cache = MainApp.instance.getCacheData();
        Rank today = database.getNewestRank(true);
        int dayKcal = cache.getDisplayedDayCalories();
        int weekKcal = cache.getTotalEnergy();

        // 45 is put in the fifth count, movement class 4, at the current quarter hour, so the
        // sample falls inside today.
        Sample active = new Sample(ActivityCalculator.currentQuarterHourIndex(), 0, 0, 0, 0, 45);
        active.markValid();
        database.addSample(today, active);
        // The cached figures only take in the new sample after this refresh.
        cache.refresh(1000);

        // The expected gain is the calorie value of 45 in class 4 at today's bmr. The assert
        // allows 1 kcal for rounding.
        double added = ActivityCalculator.computeSegmentCalories(4, 45, today.getBmr());
        assertEquals(dayKcal + added, cache.getDisplayedDayCalories(), 1.0);
        assertEquals(weekKcal + added, cache.getTotalEnergy(), 1.0);
    }

    @Test
    public void settingsSurviveSaveAndLoad() {
        UserSettings settings = MainApp.instance.getSettings();
        settings.load();
        settings.setMale(false);
        settings.setMetricUnits(false);
        settings.setWeight(91);
        settings.activateTicket(true, "ABCDEFGH", "walker", "secret");
        // Cut to whole seconds, one day ahead, so the value still compares equal after load. For
        // example, 5,500 ms becomes (5 + 86400) × 1000 ms.
        Date expiry = new Date((System.currentTimeMillis() / 1000 + 86400) * 1000);
        settings.setExpireDate(expiry);
        settings.setExpireDateSet(true);
        settings.setLevelUp(true);
        settings.setNewLevelPending(true);
        settings.setTrophiesChanged(true);
        settings.save();

        // A new object, so every value checked below has to come from storage, not from the first
        // object.
        UserSettings loaded = new UserSettings();
        loaded.load();
        assertFalse(loaded.isMale());
        assertFalse(loaded.isMetricUnits());
        assertEquals(91, loaded.getWeight());
        assertTrue(loaded.isTicketActive());
        assertEquals("ABCDEFGH", loaded.getCoupons());
        assertEquals("walker", loaded.getUsername());
        assertEquals(expiry, loaded.getExpireDate());
        assertTrue(loaded.isExpireDateSet());
        assertTrue(loaded.isLevelUp());
        assertFalse(loaded.isLevelDown());
        assertTrue(loaded.isNewLevelPending());
        // hasLevelChange is true even though isLevelDown is false, because the level-up and
        // pending flags are set.
        assertTrue(loaded.hasLevelChange());
        assertEquals(ActivityCalculator.estimateEnergy(false, false, 91), loaded.getMetabolicRate(), 0.001);
    }

    @Test
    public void targetFollowsLevelFlagsAndCalibration() {
        Rank rank = new Rank();
        // Level 3 with bmr 1000. A new rank at level 3 takes the second coefficient: 1.4 × 1000 =
        // 1400.
        rank.setAll(2024, 100, 3, 0, 0, 0, 1000, "1.2;1.4;1.55;1.75;", Rank.FLAG_NEW);
        rank.recalculate();
        assertEquals(1400, rank.getTarget(), 0.001);
        rank.removeFlags(Rank.FLAG_NEW);
        // Once upgraded, the same level takes the next coefficient: 1.55 × 1000 = 1550.
        rank.addFlags(Rank.FLAG_UPGRADED);
        rank.recalculate();
        assertEquals(1550, rank.getTarget(), 0.001);
        // On the first day only the quarters from the first recorded one count.
        rank.recalculateWith(49);
        // Quarters 49 to 96 make 48 of the day's 96, so the target becomes 1550 ÷ 96 × 48.
        assertEquals(1550 / 96.0 * 48, rank.getTarget(), 0.001);
        // Levels outside the table fall to the nearest coefficient.
        rank.setLevel(5);
        rank.recalculate();
        assertEquals(1750, rank.getTarget(), 0.001);

        MainApp.instance.getSettings().load();
        double bmr = MainApp.instance.getSettings().getMetabolicRate();
        // For a new user, level 2 takes the first coefficient and level 5 takes the fourth.
        assertEquals(1.2 * bmr, MainApp.instance.computeRate(2, Rank.FLAG_NEW), 0.001);
        assertEquals(1.75 * bmr, MainApp.instance.computeRate(5, Rank.FLAG_NEW), 0.001);
        // Upgraded level 1 also takes the first coefficient, the same as new level 2.
        assertEquals(1.2 * bmr, MainApp.instance.computeRate(1, Rank.FLAG_UPGRADED), 0.001);
    }

    @Test
    public void gapsAreFilledFromTheStoredDaysOnLoad() throws Exception {
        CalorieDatabase database = new CalorieDatabase(app);
        database.open();
        GregorianCalendar yesterday = CalendarUtils.now();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Yesterday is stored at level 4 with one sample. That sample has 40 in the first count
        // and 5 in the second.
        Rank past = new Rank(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.DAY_OF_YEAR), 4, 120, 30, 2500, "1.2;1.4;1.55;1.75;");
        database.addRank(past);
        Sample first = new Sample(1, 40, 5, 0, 0, 0);
        first.markValid();
        database.addSample(past, first);
        database.closeDatabase();

        Host.launch();
        database = MainApp.instance.getDatabase();
        Sample[] pastSamples = database.getDaySamples(past.getYear(), past.getDayOfYear());
        // On load the stored day is filled out to all 96 quarter hours. Its stored first sample
        // keeps 5 in low.
        assertEquals(96, pastSamples.length);
        assertEquals(5, pastSamples[0].getLow());
        // A quarter filled on load carries 45 in vlow.
        assertEquals(45, pastSamples[95].getVlow());
        Rank today = database.getNewestRank(true);
        int valid = 0;
        for (Sample sample : database.getDaySamples(today.getYear(), today.getDayOfYear())) {
            // Only samples marked valid are counted.
            valid += sample.isValid() ? 1 : 0;
        }
        // Today is filled up to the quarter hour the load started in.
        assertEquals(MainApp.instance.getSensorData().getTimeSlot() - 1, valid);
        // The new day carries the stored level, not the default one.
        assertEquals(4, today.getLevel());
    }

    /** Stores a day with 96 quarter hours of the given movement class. */
    private static void storeFullDay(CalorieDatabase database, GregorianCalendar day, int movementClass) {
        // Each day gets its own level-2 rank, using the same calibration as the other tests.
        Rank rank = new Rank(day.get(Calendar.YEAR), day.get(Calendar.DAY_OF_YEAR), 2, 0, 0, 2000, "1.2;1.4;1.55;1.75;");
        database.addRank(rank);
        for (int quarter = 1; quarter <= 96; quarter++) {
            int[] counts = new int[5];
            // One movement class gets the whole count of 45, and the other four stay at zero.
            counts[movementClass] = 45;
            Sample sample = new Sample(quarter, counts[0], counts[1], counts[2], counts[3], counts[4]);
            sample.markValid();
            database.addSample(rank, sample);
        }
    }

    @Test
    public void streakCountsOnlyWeeksThatReachedTheirOwnGoal() throws Exception {
        CalorieDatabase database = new CalorieDatabase(app);
        database.open();
        GregorianCalendar day = CalendarUtils.now();
        day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // From this week's Monday, two weeks back. The loop then stores the quiet week and the
        // active week before this one.
        day.add(Calendar.DAY_OF_YEAR, -14);
        // A quiet week, then a very active one, then this week.
        for (int i = 0; i < 14; i++) {
            storeFullDay(database, day, i < 7 ? 0 : 4);
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        database.closeDatabase();

        Host.launch();

        // Only the very active week reached its own goal, so the streak is one week.
        assertEquals(1, MainApp.instance.getCacheData().getStreakWeeks());
    }

    @Test
    public void durationsCarryRoundedSecondsIntoMinutes() {
        assertEquals("00:00", ActivityCalculator.formatDuration(0));
        // The expected strings fit a division by three, rounded to whole seconds: 200 gives 66.7,
        // shown as 67 s, which is 01:07. Likewise 179 gives 59.7, shown as 60 s, which carries
        // into 01:00.
        assertEquals("01:07", ActivityCalculator.formatDuration(200));
        assertEquals("01:00", ActivityCalculator.formatDuration(179));
        assertEquals("02:00", ActivityCalculator.formatDuration(359));
    }

    @Test
    public void weekAndDayCountsHoldAcrossYearEnds() {
        // Called first, so the week comparisons below use the calendar setup the app applies.
        CalendarUtils.initCalendarSettings();
        assertEquals(1, CalendarUtils.daysBetween(day(2024, Calendar.DECEMBER, 31), day(2025, Calendar.JANUARY, 1)));
        // The first span covers a leap year, so it counts 366 days.
        assertEquals(366, CalendarUtils.daysBetween(day(2020, Calendar.JANUARY, 1), day(2021, Calendar.JANUARY, 1)));
        assertEquals(3, CalendarUtils.weeksBetween(day(2020, Calendar.DECEMBER, 21), day(2021, Calendar.JANUARY, 11)));
        // 30 December 2024 starts ISO week 1 of 2025.
        assertEquals(0, CalendarUtils.compareWeeks(day(2024, Calendar.DECEMBER, 30), day(2025, Calendar.JANUARY, 5)));
        assertEquals(1, CalendarUtils.compareWeeks(day(2025, Calendar.JANUARY, 6), day(2024, Calendar.DECEMBER, 30)));
        // 1 January 2021 still lies in ISO week 53 of 2020.
        assertEquals(0, CalendarUtils.compareWeeks(day(2021, Calendar.JANUARY, 1), day(2020, Calendar.DECEMBER, 31)));
        // The day passed is a Sunday, and Monday-first indexing puts a Sunday at 6.
        assertEquals(6, CalendarUtils.dayOfWeekIndex(day(2025, Calendar.JANUARY, 5)));
    }
}
