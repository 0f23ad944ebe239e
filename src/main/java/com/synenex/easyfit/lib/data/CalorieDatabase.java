/*
 * Keeps per-day fitness records in an SQLite database: one Ranks row per calendar day, up to 96
 * quarter-hour activity rows plus one day-total row per day in Samples, and a single Lookup row
 * that holds the id of the newest fully filled day and the first sample index of the oldest day.
 * open must run before any insert, because it compiles the statements that addRank and addSample
 * bind; most other methods reopen the database on demand through ensureDatabase. verifyIntegrity
 * drives maintenance: it makes sure the lookup row and today's rank exist, calls fillGaps to
 * create missing days and insert empty quarter-hour samples, then trims rows after the current
 * quarter hour. Lookups never return null: a missing row comes back as a one-element array holding
 * an invalid Rank or Sample. oldestRank and newestRank cache the two ends of the recorded range.
 */
package com.synenex.easyfit.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.CalendarUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public final class CalorieDatabase extends SQLiteOpenHelper {

	/**
	 * Changing databaseVersion makes the helper call onUpgrade, which drops and recreates every
	 * table.
	 */
	private static String databaseName = "CalorieMeter";
	private static int databaseVersion = 2;
	
	private static String ranksTable = "Ranks";
	private static String samplesTable = "Samples";
	private static String lookupTable = "Lookup";

	/**
	 * One row per calendar day, keyed by year and day of year; saldo holds the rank's correction
	 * and points holds its step, as addRank binds them.
	 */
	private static String createRanksSql = "CREATE TABLE IF NOT EXISTS " + ranksTable + " (" +
											"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
											"year INTEGER NOT NULL, " +
											"yday INTEGER NOT NULL, " +
											"level INTEGER NOT NULL, " +
											"saldo INTEGER NOT NULL, " +
											"points INTEGER NOT NULL, " +
											"target DOUBLE NOT NULL, " +
											"bmr DOUBLE NOT NULL, " +
											"calibration STRING NOT NULL, " +
											"flags INTEGER NOT NULL)";

	/**
	 * info is 0 for a quarter-hour row (sample 1 to 96) and 1 for the day total, which
	 * addDayTotalSample stores at index 97.
	 */
	private static String createSamplesSql = "CREATE TABLE IF NOT EXISTS " + samplesTable + " (" +
											"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
											"rank INTEGER NOT NULL, " +
											"sample INTEGER NOT NULL, " +
											"info INTEGER NOT NULL, " +
											"vlow INTEGER NOT NULL, " +
											"low INTEGER NOT NULL, " +
											"medium INTEGER NOT NULL, " +
											"high INTEGER NOT NULL, " +
											"vhigh INTEGER NOT NULL, " +
											"FOREIGN KEY(rank) REFERENCES " + ranksTable + "(_id) )";

	/**
	 * Holds the single row that ensureLookupRow inserts with _id 1; last_full_rank 0 means no
	 * filled day, because AUTOINCREMENT ids in ranks start at 1 and so never match it.
	 */
	private static String createLookupSql = "CREATE TABLE IF NOT EXISTS " + lookupTable + " (" +
											"_id INTEGER NOT NULL PRIMARY KEY, " +
											"last_full_rank INTEGER NOT NULL, " +
											"oldest_ranks_first_sample INTEGER NOT NULL, " +
											"FOREIGN KEY(last_full_rank) REFERENCES " + ranksTable + "(_id) )";

	private static String deleteRanksSql = "DELETE FROM " + ranksTable;
	private static String deleteSamplesSql = "DELETE FROM " + samplesTable;
	private static String dropRanksSql = "DROP TABLE IF EXISTS " + ranksTable;
	private static String dropSamplesSql = "DROP TABLE IF EXISTS " + samplesTable;
	private static String dropLookupSql = "DROP TABLE IF EXISTS " + lookupTable;
	private static String insertRankSql = "INSERT INTO " + ranksTable + " (year, yday, level, saldo, points, target, bmr, calibration, flags) values (?,?,?,?,?,?,?,?,?)";
	private static String insertSampleSql = "INSERT INTO " + samplesTable + " (rank, sample, info, vlow, low, medium, high, vhigh) values (?,?,?,?,?,?,?,?)";
	private static String selectRankByDateSql = "SELECT _id, year, yday, level, saldo, points, target, bmr, calibration, flags FROM " + ranksTable + 
												" WHERE year=? AND yday=?";
	private static String selectRankByIdSql = "SELECT _id, year, yday, level, saldo, points, target, bmr, calibration, flags FROM " + ranksTable + 
												" WHERE _id=? ORDER BY year AND yday";
	/**
	 * Picks the smallest yday within the smallest stored year; the newest-rank query does the same
	 * with maximums.
	 */
	private static String selectOldestRankSql = "SELECT _id, year, yday, level, saldo, points, target, bmr, calibration, flags FROM " + ranksTable +
												" WHERE yday=(SELECT MIN(yday) from " + ranksTable + " WHERE year=(SELECT MIN(year) from " + ranksTable + ") )";
	private static String selectNewestRankSql = "SELECT _id, year, yday, level, saldo, points, target, bmr, calibration, flags FROM " + ranksTable +
												" WHERE yday=(SELECT MAX(yday) from " + ranksTable + " WHERE year=(SELECT MAX(year) from " + ranksTable + ") )";
	/**
	 * MIN collapses the lookup table to one value, so this yields the rank the lookup row points
	 * to, or no row when it holds 0.
	 */
	private static String selectLastFullRankSql = "SELECT _id, year, yday, level, saldo, points, target, bmr, calibration, flags FROM " + ranksTable + 
												  " WHERE _id=(SELECT MIN(last_full_rank) FROM " + lookupTable + ")";
	/**
	 * Only quarter-hour rows (info=0), in index order; the day total is read separately by the
	 * next query.
	 */
	private static String selectDaySamplesSql = "SELECT _id, rank, sample, info, vlow, low, medium, high, vhigh FROM " + samplesTable + 
												" WHERE rank=(SELECT _id FROM " + ranksTable + " WHERE year=? AND yday=?) AND info=0 ORDER BY sample";
	private static String selectDayTotalSamplesSql = "SELECT _id, rank, sample, info, vlow, low, medium, high, vhigh FROM " + samplesTable + 
													 " WHERE rank=(SELECT _id FROM " + ranksTable + " WHERE year=? AND yday=?) AND info=1";
	/**
	 * Counts quarter-hour rows over all days; info=0 leaves out the day totals.
	 */
	private static String countFullSamplesSql = "SELECT COUNT(*) FROM " + samplesTable + " WHERE info=0";
	private static String lastInsertIdSql = "SELECT last_insert_rowid()";
	private static String oldestSampleIndexSql = "SELECT oldest_ranks_first_sample FROM " + lookupTable;
	private static String selectAllRanksSql = "SELECT _id, year, yday, level, saldo, points, target, bmr, calibration, flags FROM " + ranksTable +
												" ORDER BY year, yday";
	/**
	 * Ordered by rank and then index; checkIntegrity relies on this to see each day's rows
	 * together and in sequence.
	 */
	private static String selectAllSamplesSql = "SELECT _id, rank, sample, info, vlow, low, medium, high, vhigh FROM " + samplesTable + 
														" ORDER BY rank, sample";
	private static String selectLookupSql = "SELECT _id, last_full_rank, oldest_ranks_first_sample FROM " + lookupTable;

	private SQLiteDatabase database;
	/**
	 * Compiled by open and reused for every insert; addRank and addSample clear and rebind them on
	 * each call.
	 */
	private SQLiteStatement insertRankStatement;
	private SQLiteStatement insertSampleStatement;

	/**
	 * Cached ends of the recorded range, kept current by addRank, updateRank and the forced
	 * refresh in getOldestRank and getNewestRank. These objects are never replaced, only
	 * overwritten through copyFrom.
	 */
	private Rank oldestRank = new Rank();
	private Rank newestRank = new Rank();
	/**
	 * Set by onCreate once all three tables are made, so a caller can use isCreated to tell that
	 * this open created a fresh database; resetCreated clears it.
	 */
	private boolean databaseCreated = false;

	public CalorieDatabase(Context context) {
		super(context, databaseName, null, databaseVersion);
	}

	/**
	 * Any exception during creation is logged and swallowed, which leaves databaseCreated false.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {

		try {
			DebugLog.log("Database creating");

			db.execSQL(createRanksSql);
			db.execSQL(createSamplesSql);
			db.execSQL(createLookupSql);

			DebugLog.log("Database created");
			databaseCreated = true;
		} catch (Exception e) {
			DebugLog.log("Error creating database: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Every upgrade drops lookup, samples and ranks, in that order so each table goes before the
	 * table its foreign key refers to, then recreates them empty; all stored data is lost.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		DebugLog.log("Database upgrading");

		db.execSQL(dropLookupSql);
		db.execSQL(dropSamplesSql);
		db.execSQL(dropRanksSql);
		onCreate(db);

		DebugLog.log("Database upgraded");
	}
	
	/**
	 * getWritableDatabase is what triggers onCreate or onUpgrade on first use. Returns false when
	 * the database cannot be opened or the insert statements fail to compile.
	 */
	public final boolean open() {

		try {
			DebugLog.log("Database loading");

			database = this.getWritableDatabase();
			insertRankStatement = database.compileStatement(insertRankSql);
			insertSampleStatement = database.compileStatement(insertSampleSql);
			
			DebugLog.log("Database loaded");

			return true;
		} catch (Exception e) {
			DebugLog.log("Error loading database: " + e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Closes the helper and the held database, then drops the compiled statements, so open must
	 * run again before addRank or addSample. Always returns true.
	 */
	public final boolean closeDatabase() {

		DebugLog.log("Database unloading");

		this.close();

		if (database != null)
			database.close();

		insertSampleStatement = null;
		insertRankStatement = null;

		DebugLog.log("Database unloaded");

		return true;
	}
	
	public final boolean isCreated() {
		return databaseCreated;
	}

	public final void resetCreated() {
		databaseCreated = false;
	}
	
	/**
	 * Brings the stored data in line with the current time and returns today's rank, which is
	 * created if it did not exist.
	 */
	public final Rank verifyIntegrity(double target, double bmr) {

		int year;
		int yday; 
		int currentIndex;
		int dayDiff;
		Rank newestRank;
		Rank oldestRank;
		Rank lastFull;
		Sample totalSample;
		Sample[] samples;
		GregorianCalendar currentCal;

		DebugLog.log("Database verifying integrity");
		
		// all former recorded ranks and samples must be filled

		currentCal = CalendarUtils.now();
		year = currentCal.get(Calendar.YEAR);
		yday = currentCal.get(Calendar.DAY_OF_YEAR);
		
		currentIndex = ActivityCalculator.currentQuarterHourIndex();

		// Inserts the lookup row with last_full_rank 0 when it is missing, so getLastFullRank and
		// fillGaps have a row to read.
		ensureLookupRow(null);
		
		// verifyRank creates today's rank if needed, copying values from the newest stored rank;
		// saveDayTotal then writes or refreshes that day's total row.
		newestRank = verifyRank(null, year, yday, target, bmr);
		saveDayTotal(newestRank);
		lastFull = getLastFullRank();
		dayDiff = CalendarUtils.daysBetween(newestRank.getCalendar(), lastFull.getCalendar());
		
		// dayDiff + 1 is passed as the day cap, and fillGaps never goes past the newest rank
		// anyway. The deleteRowsAfter call that follows keeps today's samples only below
		// currentIndex: with index 40, today's rows with a sample index above 39 go, and that
		// includes the day total stored at 97.
		fillGaps(dayDiff + 1, target, bmr);

		// remove all database values after the current quarter hour of the current day
		deleteRowsAfter(year, yday, currentIndex - 1);
		
		// we may remove all-empty recorded oldest rank as it is not useful at all
		
		oldestRank = getOldestRank(true);
		samples = getDaySamples(oldestRank.getYear(), oldestRank.getDayOfYear());
		// Only when a day older than the newest exists. A length of 1 with an invalid element is
		// the placeholder for "no day samples". The day total row, looked up by the rank's date
		// before the rank goes, is then removed by its own _id.
		if (oldestRank.compareTo(getNewestRank(true)) < 0 && samples.length == 1 && !samples[0].isValid()) {
			totalSample = getDayTotalSample(oldestRank.getYear(), oldestRank.getDayOfYear());
			deleteRow(true, oldestRank.getRank());
			if (totalSample.isValid())
				deleteRow(false, totalSample.getId());
		}

		DebugLog.log("Database integrity verified");

		return newestRank;
	}
	
	/**
	 * When ensureLookupRow has just inserted the row, it has already stored newestFullRank, so no
	 * update follows. Otherwise the single lookup row is updated without a where clause, with 0
	 * for a null or invalid rank.
	 */
	public final void updateLastFullRank(Rank newestFullRank) {
		
		ContentValues values = new ContentValues();

		if (ensureLookupRow(newestFullRank)) // include invalid newestFullRank
			return; // lookup row was just inserted
		
		try {
			if (newestFullRank != null && newestFullRank.isValid())
				values.put("last_full_rank", newestFullRank.getRank());
			else
				values.put("last_full_rank", 0);
			database.update(lookupTable, values, null, null);
		} catch (Exception e) {
			DebugLog.log("Database error updating lookup last full rank: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Updates every lookup row. When no lookup row exists yet, nothing is written, so
	 * ensureLookupRow must have run first for the value to stick.
	 */
	public final void updateOldestSampleIndex(int index) {

		ContentValues values = new ContentValues();

		try {
			values.put("oldest_ranks_first_sample", index);
			database.update(lookupTable, values, null, null);
		} catch (Exception e) {
			DebugLog.log("Database error updating lookup oldest ranks first sample index: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Inserts the rank as a new row and, on success, stores the generated _id on it and marks it
	 * valid; on failure the error is logged and the rank gets no new id. Before inserting, it
	 * widens the cached oldest or newest rank when the date lies at or beyond either end.
	 */
	public final void addRank(Rank rank) {

		if (MainApp.instance.isLogging()) {
			DebugLog.log("addRank " + rank.getYear() + "/" + rank.getMonth() + "/" + rank.getDayOfMonth());
			rank.logState();
		}
		
		if (oldestRank == null || rank.compareTo(oldestRank) <= 0)
			oldestRank.copyFrom(rank);
		if (newestRank == null || rank.compareTo(newestRank) >= 0)
			newestRank.copyFrom(rank);

		try {
			insertRankStatement.clearBindings();
			// Binding positions follow the column list of insertRankSql, so the correction goes to
			// saldo and the step goes to points.
			insertRankStatement.bindLong(1, rank.getYear());
			insertRankStatement.bindLong(2, rank.getDayOfYear());
			insertRankStatement.bindLong(3, rank.getLevel());
			insertRankStatement.bindLong(4, rank.getCorrection());
			insertRankStatement.bindLong(5, rank.getStep());
			insertRankStatement.bindDouble(6, rank.getTarget());
			insertRankStatement.bindDouble(7, rank.getBmr());
			insertRankStatement.bindString(8, rank.getCalibration());
			insertRankStatement.bindLong(9, rank.getFlags());
			insertRankStatement.executeInsert();
			
			// last_insert_rowid is read on the same connection right after the insert, which gives
			// this row's _id.
			rank.setRank(getLastInsertId());
			rank.markValid();
		} catch (Exception e) {
			DebugLog.log("Database error inserting rank: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one sample row for the given rank, then stores the generated _id on the sample and
	 * marks it valid; errors are logged and swallowed, leaving the sample without a new id.
	 */
	public final void addSample(Rank rank, Sample sample) {

		try {
			// The owning rank id is bound to the rank column, the index to sample and info to info.
			// querySamples reads them back the same way.
			sample.setRankId(rank.getRank());
			
			insertSampleStatement.clearBindings();
			insertSampleStatement.bindLong(1, sample.getRankId());
			insertSampleStatement.bindLong(2, sample.getIndex());
			insertSampleStatement.bindLong(3, sample.getInfo());
			insertSampleStatement.bindLong(4, sample.getVlow());
			insertSampleStatement.bindLong(5, sample.getLow());
			insertSampleStatement.bindLong(6, sample.getMedium());
			insertSampleStatement.bindLong(7, sample.getHigh());
			insertSampleStatement.bindLong(8, sample.getVhigh());
			insertSampleStatement.executeInsert();
			
			sample.setId(getLastInsertId());
			sample.markValid();
		} catch (Exception e) {
			DebugLog.log("Database error inserting sample: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Index 97 is one past the 96 quarter hours of a day, and info 1 marks the row as a day total.
	 * This keeps it out of getDaySamples and lets getDayTotalSample find it.
	 */
	private void addDayTotalSample(Rank rank, Sample daySum) {

		daySum.setIndex(97);
		daySum.setInfo(1);
		
		addSample(rank, daySum);
	}

	/**
	 * Returns true whenever the row was missing, even if the insert then failed, and false when a
	 * row already existed; updateLastFullRank reads true as "value already written".
	 */
	private boolean ensureLookupRow(Rank newestFullRank) {
		
		ContentValues values = new ContentValues();

		if (!hasLookupRow()) {

			// there is no lookup row yet. Add it

			try {
				values.put("_id", 1);
				if (newestFullRank != null && newestFullRank.isValid())
					values.put("last_full_rank", newestFullRank.getRank());
				else
					values.put("last_full_rank", 0);
				// A new lookup row starts the oldest day at quarter-hour index 1.
				values.put("oldest_ranks_first_sample", 1);
				ensureDatabase().insert(lookupTable, null, values);

				return true;
			} catch (Exception e) {
				DebugLog.log("Database error adding lookup row: " + e.getMessage());
				e.printStackTrace();

				return true;
			}
		}

		return false;
	}
	
	/**
	 * Matches the row by year and day of year rather than by _id, and rewrites every column except
	 * the date. The cached range ends are widened the same way as in addRank.
	 */
	public final void updateRank(Rank rank) {

		ContentValues values = new ContentValues();
		String args[] = { Integer.toString(rank.getYear()), Integer.toString(rank.getDayOfYear()) };
		
		if (oldestRank == null || rank.compareTo(oldestRank) <= 0)
			oldestRank.copyFrom(rank);
		if (newestRank == null || rank.compareTo(newestRank) >= 0)
			newestRank.copyFrom(rank);

		try {
			values.put("level", rank.getLevel());
			values.put("saldo", rank.getCorrection());
			values.put("points", rank.getStep());
			values.put("target", rank.getTarget());
			values.put("bmr", rank.getBmr());
			values.put("calibration", rank.getCalibration());
			values.put("flags", rank.getFlags());
			database.update(ranksTable, values, "year=? AND yday=?", args);
		} catch (Exception e) {
			DebugLog.log("Database error updating rank: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Walks day by day from the first unfilled day up to a stop day, creating missing ranks,
	 * inserting empty samples for missing quarter hours and recalculating each rank from the
	 * filled day. Returns false only when the oldest day has no recorded samples, and throws
	 * SQLiteException when no start rank can be found.
	 */
	public final boolean fillGaps(int maxFilledDays, double target, double bmr) {

		int startYear;
		int startYday;
		int stopYear;
		int stopYday;
		int currentYear;
		int currentYday;
		int oldestSampleIndex;
		int currentIndex;
		boolean isTheOldest;
		boolean isTheLatest;
		Rank oldestRank;
		Rank lastFullRank;
		Rank startRank;
		Rank newestRank;
		Rank prevRank;
		Rank currentRank;
		Rank newestFullRank;
		Sample[] samples;
		Sample[] filledSamples;
		GregorianCalendar currentCal;
		GregorianCalendar stopCal;
		int steps;
		int correction;

		// lookup.last_full_rank points to the newest rank whose samples are filled.
		// Filling starts on the day after it or, without such a rank, on the oldest rank.

		oldestRank = getOldestRank(false);
		
		lastFullRank = getLastFullRank();
		if (lastFullRank.isValid()) {
			
			currentCal = lastFullRank.getCalendar();
			currentCal.add(Calendar.DAY_OF_YEAR, 1);
			
			// A missing rank for the day after the last full rank is treated as corruption and
			// aborts with an exception.
			startRank = findRank(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.DAY_OF_YEAR));
			if (!startRank.isValid()) {
				throw new SQLiteException("Acme DB corrupted: newest filled rank cannot be today. Please take a snapshot of your DB and send it to Acme for further analysis AND/OR drop all tables from the DB.");
			}
		}
		else {
			startRank = getOldestRank(true);
			if (!startRank.isValid()) {
				throw new SQLiteException("Acme DB corrupted: no ranks. Please take a snapshot of your DB and send it to Acme for further analysis AND/OR drop all tables from the DB.");
			}
		}
		
		// The cached newest rank bounds the stop day; oldestSampleIndex and the current quarter
		// hour limit filling on the oldest day and on the latest day.
		newestRank = getNewestRank(false);
		oldestSampleIndex = getOldestSampleIndex();
		currentIndex = ActivityCalculator.currentQuarterHourIndex();
		
		currentCal = startRank.getCalendar();
		startYear = startRank.getYear();
		startYday = startRank.getDayOfYear();
		
		// the filled days are limited to maxFilledDays counted from the start rank,
		// but never go beyond the newest rank
		
		if (maxFilledDays == 1) {
			stopYear = startRank.getYear();
			stopYday = startRank.getDayOfYear();
		}
		else if (maxFilledDays > 1) {
			// Example within one year: start yday 100, maxFilledDays 5 and newest yday 102 give
			// stopCal yday 104, which is clamped to 102. When the stop year lies past the newest
			// year, the newest date is used instead.
			stopCal = startRank.getCalendar();
			stopCal.add(Calendar.DAY_OF_YEAR, maxFilledDays - 1);
			stopYear = Math.min(stopCal.get(Calendar.YEAR), newestRank.getYear());
			if (stopCal.get(Calendar.YEAR) == newestRank.getYear())
				stopYday = Math.min(stopCal.get(Calendar.DAY_OF_YEAR), newestRank.getDayOfYear());
			else if (stopCal.get(Calendar.YEAR) < newestRank.getYear())
				stopYday = stopCal.get(Calendar.DAY_OF_YEAR);
			else
				stopYday = newestRank.getDayOfYear();
		}
		else {
			// Zero or a negative count means no cap, so filling runs up to the newest rank.
			stopYear = newestRank.getYear(); 
			stopYday = newestRank.getDayOfYear();
		}
		
		// Both flags describe the start day only. The loop clears isTheOldest after the first day
		// and recomputes isTheLatest for each later day.
		isTheOldest = oldestRank.compareDate(startYear, startYday) == 0;
		isTheLatest = newestRank.compareDate(startYear, startYday) == 0;
		
		steps = 0;
		correction = 0;
		currentYear = startYear;
		currentYday = startYday;
		
		// continue with step and correction of the day before the start rank
		
		currentCal.add(Calendar.DAY_OF_YEAR, -1);
		// currentCal steps back one day and forward again, so its position is unchanged. Steps and
		// correction stay 0 when the day before has no rank.
		prevRank = findRank(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.DAY_OF_YEAR));
		currentCal.add(Calendar.DAY_OF_YEAR, 1);
		
		if (prevRank.isValid()) {
			steps = prevRank.getStep();
			correction = prevRank.getCorrection();
		}

		prevRank = null;
		newestFullRank = null;
		
		// The condition compares the year first and then the day of year, so the walk crosses year
		// ends; currentCal advances with add, which carries into the next year.
		while (currentYear < stopYear || (currentYear == stopYear && currentYday <= stopYday)) {

			// verifyRank creates a missing day from prevRank, or on the first day from the newest
			// rank, and inserts it.
			currentRank = verifyRank(prevRank, currentYear, currentYday, target, bmr);
			samples = getDaySamples(currentYear, currentYday);
			
			// A day without quarter-hour rows comes back as a one-element array holding an invalid
			// sample, which is what samples[0] tests.
			if (isTheOldest && !samples[0].isValid()) {
				// the oldest day has no recorded samples, there is nothing to fill from
				
				if (MainApp.instance.isLogging()) {
					DebugLog.log("Moving time into future without samples recorded --> skip filling gaps.");
				}
				
				return false;
			}

			if (MainApp.instance.isLogging()) {
				DebugLog.log("Fill/check day " + currentRank.getYear() + "/" + currentRank.getMonth() + "/" + currentRank.getDayOfMonth() + " -----");
			}
			
			// the level-up and level-down flags reset the carried step and correction

			if (currentRank.hasFlag(Rank.FLAG_LEVEL_UP) || currentRank.hasFlag(Rank.FLAG_LEVEL_DOWN)) {
				steps = 0;
				correction = 0;
			}

			// if there are all 96 samples, there will be no filling.
			
			if (samples.length < 96) {

				// Each day's inserts and updates run in one transaction, committed before the next
				// day starts.
				ensureDatabase().beginTransaction();
				
				filledSamples = fillSamples(currentRank, samples, isTheOldest, 
											oldestSampleIndex, 
											isTheLatest, currentIndex);

				saveDayTotal(currentRank);

				// The step and correction carried from the previous day are set before
				// applyCorrection; the step is then replaced by the goal delta computed from the
				// 96-slot array.
				currentRank.setCorrection(correction);
				currentRank.setStep(steps);
				
				currentRank.applyCorrection();
				
				currentRank.setStep(ActivityCalculator.computeGoalDelta(currentRank, filledSamples));

				// On the oldest day the recalculation is given oldestSampleIndex, in line with
				// fillSamples leaving slots before that day's first stored row empty.
				if (isTheOldest)
					currentRank.recalculateWith(oldestSampleIndex);
				else
					currentRank.recalculate();

				updateRank(currentRank);
				
				ensureDatabase().setTransactionSuccessful();
				ensureDatabase().endTransaction();
			}

			// A full day of 96 rows is not rewritten, but its stored step and correction still
			// carry into the next day.
			steps = currentRank.getStep();
			correction = currentRank.getCorrection();
			
			// advance to the next day
			
			currentCal.add(Calendar.DAY_OF_YEAR, 1);
			currentYear = currentCal.get(Calendar.YEAR);
			currentYday = currentCal.get(Calendar.DAY_OF_YEAR);
			
			isTheOldest = false;
			isTheLatest = newestRank.compareDate(currentYear, currentYday) == 0;

			// newestFullRank trails one day behind prevRank. After walking days 100, 101 and 102
			// it holds day 101, so the last walked day, normally today, is not recorded as full
			// and is checked again next time. With only one day walked it stays null and the
			// lookup is not touched.
			newestFullRank = prevRank;
			prevRank = currentRank;
		}
		
		// the rank before the last processed day becomes the newest full rank

		if (newestFullRank != null) {
			if (MainApp.instance.isLogging()) {
				DebugLog.log("After filling: newest full rank = " + newestFullRank.getYear() + "/" + newestFullRank.getMonth() + "/" + newestFullRank.getDayOfMonth());
			}
			updateLastFullRank(newestFullRank);
		}
		
		return true;
	}

	/**
	 * Removes whole days, ranks together with their samples, from the cached oldest rank up to and
	 * including the day 24 weeks before now. Each day is deleted in its own transaction, and the
	 * oldest-rank cache is refreshed at the end.
	 */
	public final void deleteOldData() {
		
		Rank toDelete;
		GregorianCalendar currentCal;
		GregorianCalendar checkCal;
		int filterYear;
		int filterYday;
		int year;
		int yday;
		String[] whereArgs1 = new String[1];
		String[] whereArgs2 = new String[2];
		
		toDelete = getOldestRank(false);
		
		if (toDelete.isValid()) {

			// remove data older than 24 weeks

			currentCal = CalendarUtils.now();
			currentCal.add(Calendar.WEEK_OF_YEAR, -24);
			filterYear = currentCal.get(Calendar.YEAR);
			filterYday = currentCal.get(Calendar.DAY_OF_YEAR);
			
			if (currentCal.getFirstDayOfWeek() == Calendar.MONDAY)
				currentCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			else
				currentCal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

			// The walk goes by calendar date rather than by stored rows, reading the rank for each
			// date again with findRank.
			checkCal = toDelete.getCalendar();
			year = checkCal.get(Calendar.YEAR);
			yday = checkCal.get(Calendar.DAY_OF_YEAR);

			// remove day by day up to and including the filter day

			while (year < filterYear || (year == filterYear && yday <= filterYday)) {

				if (MainApp.instance.isLogging()) {
					DebugLog.log("Database deleting old data from " + Integer.toString(year) + "/" + Integer.toString(yday));
				}

				ensureDatabase().beginTransaction();
				whereArgs1[0] = Integer.toString(toDelete.getRank());
				// Samples are deleted by the rank's _id before the rank itself, whose row is
				// matched by date.
				ensureDatabase().delete(samplesTable, "rank=?", whereArgs1);
				whereArgs2[0] = Integer.toString(toDelete.getYear());
				whereArgs2[1] = Integer.toString(toDelete.getDayOfYear());
				ensureDatabase().delete(ranksTable, "year=? AND yday=?", whereArgs2);

				// advance current rank

				checkCal.add(Calendar.DAY_OF_YEAR, 1);
				year = checkCal.get(Calendar.YEAR);
				yday = checkCal.get(Calendar.DAY_OF_YEAR);
				
				ensureDatabase().setTransactionSuccessful();
				ensureDatabase().endTransaction();
								
				toDelete = findRank(year, yday);
			}
			
			getOldestRank(true);
		}
	}
	
	/**
	 * Empties samples before ranks. The lookup row is kept, so its last_full_rank still holds the
	 * id it had.
	 */
	public final void clearDatabase() {

		try {
			DebugLog.log("Database manually deleting");
			ensureDatabase().execSQL(deleteSamplesSql);
			ensureDatabase().execSQL(deleteRanksSql);

			DebugLog.log("Database manually deleted");
		} catch (Exception e) {
			DebugLog.log("Database error deleting table or triggers: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored rank for the date, or an invalid placeholder, never null.
	 */
	public final Rank findRank(int year, int yday) {

		Rank[] ranks;
		String args[] = { Integer.toString(year), Integer.toString(yday) };

		ranks = queryRanks(selectRankByDateSql, args);

		return ranks[0];
	}

	private Rank getRankById(int rid) {

		Rank[] ranks;
		String args[] = { Integer.toString(rid) };

		ranks = queryRanks(selectRankByIdSql, args);

		return ranks[0];
	}
	
	/**
	 * With forceInternalUpdate the oldest rank is read again, copied into the cache when found,
	 * and the fresh object is returned. Otherwise the cached object itself is returned, so a
	 * caller that changes it changes the cache. When no ranks exist, a forced read returns an
	 * invalid rank and leaves the cache unchanged.
	 */
	public final Rank getOldestRank(boolean forceInternalUpdate) {

		Rank[] ranks;

		if (oldestRank == null || forceInternalUpdate) {
			ranks = queryRanks(selectOldestRankSql, null);

			if (ranks[0].isValid())
				oldestRank.copyFrom(ranks[0]);

			return ranks[0];
		} else
			return oldestRank;
	}

	/**
	 * Works like getOldestRank, for the newest end of the range.
	 */
	public final Rank getNewestRank(boolean forceInternalUpdate) {

		Rank[] ranks;

		if (newestRank == null || forceInternalUpdate) {
			ranks = queryRanks(selectNewestRankSql, null);

			if (ranks[0].isValid())
				newestRank.copyFrom(ranks[0]);

			return ranks[0];
		} else
			return newestRank;
	}

	/**
	 * @param year calendar year
	 * @param week calendar WEEK_OF_YEAR value (1-53)
	 * @return the 7 ranks of the week; invalid Rank objects for days that were not recorded
	 */
	public final Rank[] getWeekRanks(int year, int week) {

		GregorianCalendar currentCalendar;
		Rank[] days = new Rank[7];

		currentCalendar = CalendarUtils.emptyCalendar();
		currentCalendar.set(Calendar.YEAR, year);
		currentCalendar.set(Calendar.WEEK_OF_YEAR, week);

		// Setting DAY_OF_WEEK to the locale's first day moves to the start of the requested week;
		// add then steps forward and carries into the next year when the week spans a year end.
		currentCalendar.set(Calendar.DAY_OF_WEEK, currentCalendar.getFirstDayOfWeek());
		
		for (int i = 0; i < 7; i++) {
			days[i] = findRank(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.DAY_OF_YEAR));
			currentCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		return days;
	}

	/**
	 * Returns the day's quarter-hour rows in index order, or one invalid placeholder when the day
	 * has no rows or no rank.
	 */
	public final Sample[] getDaySamples(int year, int yday) {

		String args[] = { Integer.toString(year), Integer.toString(yday) };

		return querySamples(selectDaySamplesSql, args);
	}
	
	/**
	 * Returns the day-total row (info=1), or an invalid placeholder.
	 */
	public final Sample getDayTotalSample(int year, int yday) {

		Sample[] samples;
		String args[] = { Integer.toString(year), Integer.toString(yday) };

		samples = querySamples(selectDayTotalSamplesSql, args);

		return samples[0];
	}
	
	/**
	 * Builds one combined Sample per day of the week, starting at the locale's first weekday, from
	 * that day's quarter-hour rows. A day without rows still gets an entry, built from the
	 * placeholder array.
	 */
	public final Sample[] getWeekSamples(int year, int week) {

		GregorianCalendar currentCalendar;
		Sample[] days = new Sample[7];
		String args[] = new String[2];

		currentCalendar = CalendarUtils.emptyCalendar();
		currentCalendar.set(Calendar.YEAR, year);
		currentCalendar.set(Calendar.WEEK_OF_YEAR, week);

		currentCalendar.set(Calendar.DAY_OF_WEEK, currentCalendar.getFirstDayOfWeek());
		
		for (int i = 0; i < 7; i++) {
			args[0] = Integer.toString(currentCalendar.get(Calendar.YEAR));
			args[1] = Integer.toString(currentCalendar.get(Calendar.DAY_OF_YEAR));
			days[i] = new Sample(querySamples(selectDaySamplesSql, args));
			currentCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		return days;
	}
	
	/**
	 * Returns 0 when the query fails or yields no row.
	 */
	public final int countFullSamples() {
		
		Cursor cursor = null;

		try {
			cursor = ensureDatabase().rawQuery(countFullSamplesSql, null);
			if (cursor == null)
				return 0;
			if (cursor.getCount() == 0)
				return 0;

			cursor.moveToFirst();

			return cursor.getInt(0);
		} catch (Exception e) {
			DebugLog.log("Database error getting last full rank: " + e.getMessage());
			e.printStackTrace();

		} finally {
			closeCursor(cursor);
		}

		return 0;
	}

	/**
	 * Reads the rank the lookup row points to, using the same column mapping as queryRanks.
	 * Returns an invalid Rank when the lookup holds 0, the id matches no rank, or the query fails.
	 */
	public final Rank getLastFullRank() {

		Cursor cursor = null;
		Rank lastFullRank;

		try {
			cursor = ensureDatabase().rawQuery(selectLastFullRankSql, null);
			if (cursor == null)
				return new Rank();
			if (cursor.getCount() == 0)
				return new Rank();

			cursor.moveToFirst();
			
			lastFullRank = new Rank();
			
			lastFullRank.setRank(cursor.getInt(0));
			lastFullRank.setDate(cursor.getInt(1), cursor.getInt(2));
			lastFullRank.setLevel(cursor.getInt(3));
			lastFullRank.setCorrection(cursor.getInt(4));
			lastFullRank.setStep(cursor.getInt(5));
			lastFullRank.setTarget(cursor.getDouble(6));
			lastFullRank.setBmr(cursor.getDouble(7));
			lastFullRank.setCalibration(cursor.getString(8));
			lastFullRank.addFlags(cursor.getInt(9));
			
			lastFullRank.markValid();
			
			return lastFullRank;
			
		} catch (Exception e) {
			DebugLog.log("Database error getting last full rank: " + e.getMessage());
			e.printStackTrace();

		} finally {
			closeCursor(cursor);
		}

		return new Rank();
	}
	
	/**
	 * Defaults to 1, the value a new lookup row starts with, when the row is missing or the read
	 * fails.
	 */
	public final int getOldestSampleIndex() {

		Cursor cursor = null;

		try {
			cursor = ensureDatabase().rawQuery(oldestSampleIndexSql, null);
			if (cursor == null)
				return 1;
			if (cursor.getCount() == 0)
				return 1;

			cursor.moveToFirst();

			return cursor.getInt(0);
		} catch (Exception e) {
			DebugLog.log("Database error getting oldest ranks first sample index: " + e.getMessage());
			e.printStackTrace();

		} finally {
			closeCursor(cursor);
		}

		return 1;
	}
	
	/**
	 * Deletes every rank and sample dated after the given day, and on that day deletes the samples
	 * whose index is greater than dayIndex. Both sample deletes find their ranks through a
	 * subselect on the ranks table, so they must run before the ranks are deleted.
	 */
	public final void deleteRowsAfter(int year, int yday, int dayIndex) {
		
		String whereSql;
		String argYear;
		String argyday;
		String argDayIndex;
		
		DebugLog.logTagged("deleteRowsAfter", "Deleting data after: " + Integer.toString(year) + ", " +
											  Integer.toString(yday) + ", " +
											  Integer.toString(dayIndex));
		
		// delete samples

		argYear = Integer.toString(year);
		argyday = Integer.toString(yday);
		argDayIndex = Integer.toString(dayIndex);
		
		ensureDatabase().beginTransaction();

		// The date arguments are integers and are concatenated directly into the where clause.
		whereSql = "year>" + argYear + " OR (year=" + argYear + " AND yday>" + argyday + ")";
		database.delete(samplesTable, "rank IN (SELECT _id FROM " + ranksTable + " WHERE " + whereSql + ")", null);

		whereSql = "year=" + argYear + " AND yday=" + argyday;
		database.delete(samplesTable, "rank=(SELECT _id FROM " + ranksTable + " WHERE " + whereSql + ") AND sample>" + argDayIndex, null);

		// delete ranks

		whereSql = "year>" + argYear + " OR (year=" + argYear + " AND yday>" + argyday + ")";
		database.delete(ranksTable, whereSql, null);

		ensureDatabase().setTransactionSuccessful();
		ensureDatabase().endTransaction();
			
		// Both caches are refreshed because the newest end of the range may have moved back.
		getOldestRank(true);
		getNewestRank(true);
	}
	
	/**
	 * Deletes one row by _id, from ranks when isRank is true and otherwise from samples. Only that
	 * row goes; the samples of a deleted rank remain unless the caller deletes them too, as
	 * verifyIntegrity does for the day total.
	 */
	public final void deleteRow(boolean isRank, int rid) {

		String whereSql;
		String argRid;
		
		argRid = Integer.toString(rid);
		
		if (isRank) {
			// delete the row from ranks
			whereSql = "_id=" + argRid;
			database.delete(ranksTable, whereSql, null);
		} else {
			// delete the row from samples
			whereSql = "_id=" + argRid;
			database.delete(samplesTable, whereSql, null);
		}
	}

	
	/**
	 * Adds six random days before the oldest stored rank, walking backwards, each with 96
	 * quarter-hour samples and a day total, all in one transaction.
	 */
	public final void fillDebugData() {
		
		Random rnd = new Random();
		Rank tempRank;
		GregorianCalendar gc;
		int debugDayCount = 6;
		int sleepEnd, activeStart, activeEnd;
		int vlow = 0, low = 0, medium = 0, high = 0, vhigh = 0;
		
		Sample tempSample;
		Sample[] samples = new Sample[96];

		tempRank = getOldestRank(false);
		gc = tempRank.getCalendar();
		
		ensureDatabase().beginTransaction();
		
		for (int j = 0; j < debugDayCount; j++) {
			
			gc.add(Calendar.DAY_OF_YEAR, -1);
			
			// --------------------------------------------------------------------------------------------------------------------
			tempRank = new Rank(gc.get(Calendar.YEAR),
									 gc.get(Calendar.DAY_OF_YEAR),
									 rnd.nextInt(4) + 1, 			// level
									 rnd.nextInt(1001),				// correction (saldo)
									 rnd.nextInt(301) - 100,		// rank step
									 1600d + rnd.nextDouble() * 900d,// target
									 "1.2;1.4;1.55;1.75;");			// calibration
			
			DebugLog.log("addRank in dbgFill");
			addRank(tempRank);

			// sleepEnd is drawn from -10 to 11 and raised to at least 1, so up to 10 opening
			// quarter hours use the sleep pattern. activeStart falls in 20..35, and activeEnd in
			// 86..96 after the cap.
			sleepEnd = rnd.nextInt(22) - 10;
			if (sleepEnd <= 0)
				sleepEnd = 1;
			
			activeStart = rnd.nextInt(16) + 20;
			
			activeEnd = rnd.nextInt(16) + 86;
			if (activeEnd > 96) activeEnd = 96;
			
			// In every branch the five counts add up to 45, so the 96 slots total 4320; these are
			// the per-sample and day-total values that checkIntegrity expects.
			for (int k = 1; k <= 96; k++) {
				
				// --------------------------------------------------------------------------------------------------------------------
				if (k < sleepEnd) {
					// mostly very low activity at the start of the day
					vlow = rnd.nextInt(15) + 30;
					low = 0; if (vlow < 45) low = rnd.nextInt(45 - vlow);
					medium = 0; if (vlow + low < 45) medium = rnd.nextInt(45 - vlow - low);
					high = 0; if (vlow + low + medium < 45) high = rnd.nextInt(45 - vlow - low - medium);
					vhigh = 45 - vlow - low - medium - high;
				}
				// --------------------------------------------------------------------------------------------------------------------
				else if ((k >= activeStart) && (k < activeEnd)) {
					if (k < activeEnd) {
						// random activity during the day
						vlow = rnd.nextInt(55); if (vlow > 45) vlow = 45;
						low = 0; if (vlow < 45) low = rnd.nextInt(55 - vlow);
						if (vlow + low > 45) low = 45 - vlow;
						medium = 0; if (vlow + low < 45) medium = rnd.nextInt(45 - vlow - low);
						high = 0; if (vlow + low + medium < 45) high = rnd.nextInt(45 - vlow - low - medium);
						vhigh = 45 - vlow - low - medium - high;
					}
				}
				// --------------------------------------------------------------------------------------------------------------------
				else {
					vlow = 45;
					low = 0;
					medium = 0;
					vhigh = 0;
					high = 0;
				}
				
				samples[k - 1] = new Sample(k, vlow, low, medium, high, vhigh);
				
				addSample(tempRank, samples[k - 1]);
			}
			
			tempSample = new Sample();
			tempSample.merge(samples);
			
			addDayTotalSample(tempRank, tempSample);
		}

		ensureDatabase().setTransactionSuccessful();
		ensureDatabase().endTransaction();
	}
	
	/**
	 * Writes every rank, every sample, the lookup row and the last full rank to the debug log; it
	 * changes nothing.
	 */
	public final void checkLookup() {
		
		Cursor c = null;
		Rank tempRank;
		Rank[] ranks;
		Sample[] samples;
		
		tempRank = getLastFullRank();
		ranks = queryRanks(selectAllRanksSql, null);
		samples = querySamples(selectAllSamplesSql, null);
		
		DebugLog.log("=====");
		for (int i = 0; i < ranks.length; i++) {
			ranks[i].logState();
		}
		DebugLog.log("-----");
		for (int i = 0; i < samples.length; i++) {
			samples[i].logState();
		}
		DebugLog.log("-----");

		try {
			c = ensureDatabase().rawQuery(selectLookupSql, null);
			
			if (c == null || c.getCount() == 0) {
				DebugLog.log("Lookup - query error");
			} else {
				c.moveToFirst();
				DebugLog.log("Lookup - " + c.getInt(0) + ", " + c.getInt(1) + ", " + c.getInt(2));
			}
		} catch (Exception e) {
			DebugLog.log("Database error getting lookup row: " + e.getMessage());
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		
		tempRank.logState();
		DebugLog.log("=====");
	}
	
	/**
	 * Walks all samples ordered by rank and index and returns a text listing every failed check,
	 * or an empty string when none fails. Within a rank the expected index runs 1, 2, 3 and
	 * onward; quarter-hour rows must total 45 and the row at expected index 97 must total 4320.
	 */
	public final String checkIntegrity() {

		Rank oldestRank;
		Rank newestRank;
		Rank ridRank;
		Sample[] samples;
		int currentRankId;
		int dailySampleIndex;
		boolean todayTotal;
		String message;

		oldestRank = getOldestRank(true);
		newestRank = getNewestRank(true);
		
		samples = querySamples(selectAllSamplesSql, null);
		
		message = "";
		todayTotal = false;
		
		currentRankId = samples[0].getRankId();
		dailySampleIndex = 1;

		for (int i = 0; i < samples.length; i++) {
			if (samples[i].getRankId() != currentRankId) {
				// On the oldest rank the expected index starts at the row's own index, because
				// that day may begin after quarter hour 1.
				if (samples[i].getRankId() != oldestRank.getRank())
					dailySampleIndex = 1;
				else
					dailySampleIndex = samples[i].getIndex();
				currentRankId = samples[i].getRankId();
			}
			if (samples[i].getIndex() != dailySampleIndex) {
				// On the newest rank, a mismatch is reported only after a row with index 97 has
				// been seen there; earlier mismatches on that rank are passed over.
				if (newestRank.getRank() != currentRankId) {
					ridRank = getRankById(currentRankId);
					message += "Database sample index check failed at rank " + currentRankId + " (" + ridRank.getDayOfMonth() + "." + 
									ridRank.getMonth() + "." + ridRank.getYear() + ") with sample index " + samples[i].getIndex() + 
									" != " + dailySampleIndex + "\n\n";
				}
				else if (!todayTotal) {
					// sample index 97 is the day total sample
					if (samples[i].getIndex() == 97) {
						todayTotal = true;
					}
				}
				else {
					ridRank = getRankById(currentRankId);
					message += "Database today total check failed at rank " + currentRankId + " (" + ridRank.getDayOfMonth() + "." + 
									ridRank.getMonth() + "." + ridRank.getYear() + ") with sample index " + samples[i].getIndex() + 
									" != " + dailySampleIndex + "\n\n";
				}
			}
			if (dailySampleIndex < 97) {
				if (samples[i].getTotal() != 45) {
					ridRank = getRankById(currentRankId);
					message += "Database sample total check failed at rank " + currentRankId + " (" + ridRank.getDayOfMonth() + "." + 
									ridRank.getMonth() + "." + ridRank.getYear() + ") in sample index " + dailySampleIndex + " with total " + 
									samples[i].getTotal() + "\n\n";
				}
			} else {
				if (samples[i].getTotal() != 4320) {
					ridRank = getRankById(currentRankId);
					message += "Database day total check failed at rank " + currentRankId + " (" + ridRank.getDayOfMonth() + "." + 
									ridRank.getMonth() + "." + ridRank.getYear() + ") in sample index " + dailySampleIndex + " with total " + 
									samples[i].getTotal() + "\n\n";
				}
			}
			// Stops collecting once the text exceeds 4000 characters.
			if (message.length() > 4000)
				break;
			dailySampleIndex += 1;
		}

		return message;
	}

	/**
	 * Reopens through open, which also recompiles the insert statements, when the database was
	 * never opened or has been closed.
	 */
	private SQLiteDatabase ensureDatabase() {

		// just to be sure, that the database is loaded

		if (database == null || !database.isOpen()) {
			DebugLog.log("Database reloading");
			open();
			DebugLog.log("Database reloaded");
		}

		return database;
	}

	/**
	 * last_insert_rowid is tracked per connection, so the value is only meaningful right after an
	 * insert on this database. Returns -1 on failure.
	 */
	private int getLastInsertId() {

		Cursor cursor = null;

		try {
			cursor = ensureDatabase().rawQuery(lastInsertIdSql, null);
			if (cursor == null)
				return -1;
			if (cursor.getCount() == 0)
				return -1;
			
			cursor.moveToFirst();

			return cursor.getInt(0);
		} catch (Exception e) {
			DebugLog.log("Database error getting last autoincremented value: " + e.getMessage());
			e.printStackTrace();

		} finally {
			closeCursor(cursor);
		}
		
		return -1;
	}

	/**
	 * Maps each row, in column order _id, year, yday, level, saldo, points, target, bmr,
	 * calibration, flags, to a valid Rank. No rows or an error give the one-element invalid
	 * placeholder, so callers can always read index 0.
	 */
	private Rank[] queryRanks(String sql, String[] args) {

		Cursor cursor = null;
		Rank[] ranks;
		int i;

		try {
			cursor = ensureDatabase().rawQuery(sql, args);
			if (cursor == null)
				return emptyRankArray();
			if (cursor.getCount() == 0)
				return emptyRankArray();

			cursor.moveToFirst();

			i = 0;
			ranks = new Rank[cursor.getCount()];

			do {
				ranks[i] = new Rank();
				
				ranks[i].setRank(cursor.getInt(0));
				ranks[i].setDate(cursor.getInt(1), cursor.getInt(2));
				ranks[i].setLevel(cursor.getInt(3));
				ranks[i].setCorrection(cursor.getInt(4));
				ranks[i].setStep(cursor.getInt(5));
				ranks[i].setTarget(cursor.getDouble(6));
				ranks[i].setBmr(cursor.getDouble(7));
				ranks[i].setCalibration(cursor.getString(8));
				ranks[i].addFlags(cursor.getInt(9));
				
				ranks[i].markValid();
				
				i += 1;
			} while (cursor.moveToNext());

			return ranks;
		} catch (Exception e) {
			DebugLog.log("Database error getting ranks: " + e.getMessage());
			e.printStackTrace();

		} finally {
			closeCursor(cursor);
		}

		return emptyRankArray();
	}

	/**
	 * Maps each row to a valid Sample in the column order of the sample queries and computes its
	 * total. No rows or an error give the one-element invalid placeholder.
	 */
	private Sample[] querySamples(String sql, String[] args) {

		Cursor cursor = null;
		Sample[] samples;
		int i;

		try {
			cursor = ensureDatabase().rawQuery(sql, args);
			if (cursor == null)
				return emptySampleArray();
			if (cursor.getCount() == 0)
				return emptySampleArray();

			cursor.moveToFirst();

			i = 0;
			samples = new Sample[cursor.getCount()];

			do {
				samples[i] = new Sample();

				samples[i].setId(cursor.getInt(0));
				samples[i].setRankId(cursor.getInt(1));
				samples[i].setIndex(cursor.getInt(2));
				samples[i].setInfo(cursor.getInt(3));
				samples[i].setVlow(cursor.getInt(4));
				samples[i].setLow(cursor.getInt(5));
				samples[i].setMedium(cursor.getInt(6));
				samples[i].setHigh(cursor.getInt(7));
				samples[i].setVhigh(cursor.getInt(8));
				samples[i].computeTotal();
				
				samples[i].markValid();

				i += 1;
			} while (cursor.moveToNext());

			return samples;
		} catch (Exception e) {
			DebugLog.log("Database error getting samples: " + e.getMessage());
			e.printStackTrace();

		} finally {
			closeCursor(cursor);
		}

		return emptySampleArray();
	}

	/**
	 * The single invalid element lets callers read [0] and test isValid instead of checking for an
	 * empty array.
	 */
	private static Rank[] emptyRankArray() {
		return new Rank[] { new Rank() };
	}

	private static Sample[] emptySampleArray() {
		return new Sample[] { new Sample() };
	}

	private static void closeCursor(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}
	
	// --------------------------------------------------------------------

	public final Rank verifyRank(Rank prevRank,
								 int year,
								 int yday,
								 double currentTarget,
								 double currentBmr) {
		
		// Returns the stored rank for the date, or creates one. A new rank keeps FLAG_UPGRADED
		// when its source rank has it and is otherwise marked FLAG_NEW. With no ranks at all, it
		// starts at level 2 with zero correction and step and the given target and bmr.
		Rank tempRank;
		
		tempRank = findRank(year, yday);
		if (!tempRank.isValid()) {

			// there is no rank. copy some values from the previous (or newest) rank
			// or initialize them for empty rank

			if (prevRank == null || !prevRank.isValid())
				prevRank = getNewestRank(false);
			if (prevRank.isValid()) {
				tempRank.setAll(year, 
								yday, 
								prevRank.getLevel(), 
								prevRank.getCorrection(), 
								prevRank.getStep(),
								prevRank.getTarget(), 
								prevRank.getBmr(), 
								prevRank.getCalibration(),
								prevRank.hasFlag(Rank.FLAG_UPGRADED) ? Rank.FLAG_UPGRADED : Rank.FLAG_NEW);
				
				tempRank.recalculate();
			}
			else {
				tempRank.setAll(year, 
								yday, 
								2, 
								0, 
								0, 
								currentTarget, 
								currentBmr, 
								"1.2;1.4;1.55;1.75;",
								Rank.FLAG_NEW);
			}
			
			if (MainApp.instance.isLogging()) {
				DebugLog.log("addRank in verifyRank for " + tempRank.getYear() + "/" + tempRank.getMonth() + "/" + tempRank.getDayOfMonth());
			}
			// addRank inserts the rank, assigns its _id and marks it valid, and also widens the
			// cached range.
			addRank(tempRank);
		}
		
		return tempRank;
	}
	
	/**
	 * Merges the stored quarter-hour rows with newly inserted empty ones into a 96-slot array
	 * indexed by sample index minus 1, walking the indexes and the sorted stored rows together;
	 * nextSampleIndex becomes 97 once the stored rows run out. Example for a middle day with
	 * stored indexes 3 and 5: slots 1, 2, 4 and 6 to 96 get new empty samples, and slots 3 and 5
	 * get the stored ones.
	 */
	private Sample[] fillSamples(Rank dayRank,
								 Sample[] samples, 
								 boolean isOldest, 
								 int oldestSampleIndex, 
								 boolean isLatest,
								 int currentQuarterHourIndex) {

		// an oldest day without recorded samples is not filled
		
		if (isOldest && !samples[0].isValid())
			return null;
		
		Sample[] result = new Sample[96];

		int sampleReadIndex;
		int sampleIndex;
		int nextSampleIndex;

		nextSampleIndex = samples[0].getIndex();
		sampleReadIndex = 0;

		// the oldest day starts at its first sample index, other days at 1
		
		sampleIndex = isOldest ? oldestSampleIndex : 1;

		for (; sampleIndex <= 96; sampleIndex++) {

			if (sampleIndex == nextSampleIndex) {
				// this sample is existing (read)
				
				result[sampleIndex - 1] = samples[sampleReadIndex];

				sampleReadIndex += 1;
				nextSampleIndex = (sampleReadIndex < samples.length) ? samples[sampleReadIndex]
						.getIndex() : 97;
			}
			else {
				// this sample is missing

				// samples of the latest day are only filled up to the current quarter hour
				
				if (isLatest && sampleIndex >= currentQuarterHourIndex) {
					// Returns early, and the slots from here on stay null. With current index 40,
					// a missing slot 40 ends the walk even if stored rows follow.
					return result;
				}

				// on the oldest day only gaps after the first read sample are filled

				if (!isOldest || sampleReadIndex > 0) {
					result[sampleIndex - 1] = new Sample(sampleIndex);
					addSample(dayRank, result[sampleIndex - 1]);
				}
			}
		}

		return result;
	}

	/**
	 * Sums the day's quarter-hour rows into a new sample. It then either rewrites the five counts
	 * of the existing day-total row, matched by rank id and the merged sample's index, or inserts
	 * a new day total at index 97.
	 */
	public final void saveDayTotal(Rank rank) {

		Sample[] samples = getDaySamples(rank.getYear(), rank.getDayOfYear());
		Sample daySum = getDayTotalSample(rank.getYear(), rank.getDayOfYear());
		
		Sample nsum = new Sample();
		nsum.merge(samples);

		if (daySum.isValid()) {
			ContentValues values = new ContentValues();
			String args[] = {Integer.toString(rank.getRank()), Integer.toString(nsum.getIndex())};

			nsum.setRankId(rank.getRank());

			try {
				values.put("vlow", nsum.getVlow());
				values.put("low", nsum.getLow());
				values.put("medium", nsum.getMedium());
				values.put("high", nsum.getHigh());
				values.put("vhigh", nsum.getVhigh());
				database.update(samplesTable, values, "rank=? AND sample=?", args);
			} catch (Exception e) {
				DebugLog.log("Database error updating day total sample: " + e.getMessage());
				e.printStackTrace();
			}
		}
		else {
			addDayTotalSample(rank, nsum);
		}
	}
	
	/**
	 * Reuses the oldest-sample-index query: any returned row means the lookup row exists, and a
	 * failed query counts as missing.
	 */
	private boolean hasLookupRow() {

		Cursor cursor = null;
		
		// lookup row exists if the query returns a row
		
		try {
			cursor = ensureDatabase().rawQuery(oldestSampleIndexSql, null);
			if (cursor == null)
				return false;
			if (cursor.getCount() == 0)
				return false;

			return true;

		} catch (Exception e) {
			DebugLog.log("Database error getting oldest ranks first sample index: " + e.getMessage());
			e.printStackTrace();

		} finally {
			closeCursor(cursor);
		}

		return false;
	}

}
