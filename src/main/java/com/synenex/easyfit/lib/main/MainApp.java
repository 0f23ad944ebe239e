/*
 * Builds the app-wide objects in onCreate, publishes itself through instance, and then loads the
 * stored data through load in a background task. The calls retain and release count holds on that
 * loading. The release that drops the last hold ends the load, starts the store setup, opens the
 * tab screen when a screen asked for the load, and otherwise starts measuring and the widgets.
 * Calling unload reverses the load. Screens register themselves in the activity fields and mark
 * their resumed state in the flags bitmask.
 */
package com.synenex.easyfit.lib.main;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.activity.AboutActivity;
import com.synenex.easyfit.lib.activity.AllActivity;
import com.synenex.easyfit.lib.activity.CalibrationActivity;
import com.synenex.easyfit.lib.activity.DayActivity;
import com.synenex.easyfit.lib.activity.DebugActivity;
import com.synenex.easyfit.lib.activity.InfoActivity;
import com.synenex.easyfit.lib.activity.LaunchActivity;
import com.synenex.easyfit.lib.activity.SettingsActivity;
import com.synenex.easyfit.lib.activity.SplashScreenActivity;
import com.synenex.easyfit.lib.activity.TabActivity;
import com.synenex.easyfit.lib.activity.TimeDialogActivity;
import com.synenex.easyfit.lib.activity.WeekActivity;
import com.synenex.easyfit.lib.calc.Coefficients;
import com.synenex.easyfit.lib.calc.DoseCalculator;
import com.synenex.easyfit.lib.calibration.CalibrationManager;
import com.synenex.easyfit.lib.data.CalorieDatabase;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.debug.FileLogger;
import com.synenex.easyfit.lib.error.BillingHelper;
import com.synenex.easyfit.lib.error.PurchaseListener2;
import com.synenex.easyfit.lib.export.ExportTask;
import com.synenex.easyfit.lib.licensing.LicenseChecker;
import com.synenex.easyfit.lib.sensor.SampleTracker;
import com.synenex.easyfit.lib.sensor.SensorService;
import com.synenex.easyfit.util.CalendarUtils;
import com.synenex.easyfit.util.NumberFormatter;

/**
 * The application. It owns the settings, calibration, database, sensor tracker, cache, widget
 * updater, licence checker, exporter and billing helper, loads them in the background, and keeps
 * track of the open screens and of which of them is resumed.
 */
public class MainApp extends Application
{
	/**
	 * Other classes reach the app through this static handle, and the static startSensorServices
	 * method reads it as well.
	 */
	public static MainApp instance;

	/** Debug file log and sensor debug export; off in this build. */
	private static final boolean debugMode = false;

	public BillingHelper billingHelper;
	PurchaseListener2 purchaseListener;
	public boolean testMode;
	/**
	 * Starts from the string resource in onCreate and can later be changed through setFullApp.
	 */
	boolean fullApp;
	UserSettings settings;

	private CalibrationManager calibrationManager;
	private CalorieDatabase database;
	private SampleTracker sensorData;
	private ProgressSummary cacheData;
	private WidgetUpdater widgetUpdater;
	private LicenseChecker licenser;
	private ExportTask dataExporter;
	private FileLogger debugLog;

	/**
	 * It is volatile because load sets it on the background thread while release and
	 * startAsyncLoad read it on the UI thread.
	 */
	private volatile boolean loaded;
	/**
	 * Records whether any caller of startAsyncLoad wanted a screen; release reads it and then
	 * clears it.
	 */
	private boolean interactive;
	/**
	 * Counts retain calls not yet matched by release. While it is above zero, startAsyncLoad
	 * starts no new load.
	 */
	private int holds;
	/**
	 * Holds one bit per resumed screen, set and cleared through setFlag.
	 */
	private int flags;
	private boolean logging;

	private LaunchActivity launchActivity;
	private SplashScreenActivity splashActivity;
	private TabActivity tabActivity;
	private DayActivity dayActivity;
	private WeekActivity weekActivity;
	private AllActivity allActivity;
	private SettingsActivity settingsActivity;
	private InfoActivity infoActivity;
	private AboutActivity aboutActivity;
	private DebugActivity debugActivity;
	private CalibrationActivity calibrationActivity;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first: every log call and entry point reaches the app through it.
		instance = this;
		DebugLog.logTag = "SfEasyApp";
		CalendarUtils.initCalendarSettings();
		// The display density, for example 2.0, is handed to the formatter before any screen
		// formats a number.
		NumberFormatter.setScaleFactor(getResources().getDisplayMetrics().density);

		// The flavour comes from the resource until the settings and the store say otherwise.
		fullApp = Boolean.parseBoolean(getString(StringIds.p));
		// Only constructed here; its stored values are read later, in load.
		settings = new UserSettings();
		// Calibration and the tracker exist from the start, so the calibration screen opens
		// from its own launcher entry before any load.
		calibrationManager = new CalibrationManager();
		calibrationManager.loadCalibration(this);
		sensorData = new SampleTracker();
		widgetUpdater = new WidgetUpdater();
		// The checker and the exporter post to handlers, so they are built on the main thread.
		licenser = new LicenseChecker(this);
		dataExporter = new ExportTask();
		billingHelper = new BillingHelper();
		purchaseListener = new InventoryListener(this);
		if (debugMode)
			debugLog = new FileLogger();
	}

	/**
	 * Loads the app data unless a load is running or done. With a screen, the load ends on the
	 * tab screen; without one, as after boot, it only starts the measuring and the widgets.
	 */
	public void startAsyncLoad(boolean withScreen)
	{
		// The |= keeps a true from an earlier call. A boot-time load without a screen followed by
		// a launch with one therefore still ends on the tab screen.
		interactive |= withScreen;
		// An early return still leaves the screen wish recorded, for release to act on.
		if ((holds > 0) || loaded)
			return;
		new BackgroundLoadTask().execute();
	}

	/**
	 * Runs in the background. The cache is built last, from the settings, database and tracker.
	 */
	public void load()
	{
		// The settings load first because the integrity check and the ticket step below read the
		// stored metabolic rate and ticket.
		settings.load();
		database = new CalorieDatabase(this);
		database.open();
		// New days are seeded from the stored newest day, so the cached ends are read first.
		database.getOldestRank(true);
		database.getNewestRank(true);
		try
		{
			// Only an SQLiteException from this check is caught. Any other exception leaves load
			// with loaded still false.
			database.verifyIntegrity(computeRate(2, Rank.FLAG_NEW), settings.getMetabolicRate());
		}
		catch (SQLiteException e)
		{
			// The stored days no longer follow the clock, e.g. after it was set back.
			DebugLog.log("Database check failed: " + e.getMessage());
			// When boot errors are ignored, the load continues past the failed check. Otherwise
			// the database closes and loaded stays false, so the later release only finishes the
			// splash.
			if (!settings.isIgnoreBootErrors())
			{
				database.closeDatabase();
				Intent intent = new Intent(this, TimeDialogActivity.class);
				// NEW_TASK is needed to start an activity from the Application context instead of
				// from an activity; the same holds for the other starts in this class.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			}
		}
		// The tracker is configured only now, using the calibration limits that onCreate already
		// loaded.
		sensorData.configure(calibrationManager.getLimitValues(), usesThresholds());
		sensorData.updateTimeSlot();
		// The cache must exist before initialize fills it; isInitialized assumes that every
		// finished load did this.
		cacheData = new ProgressSummary();
		initialize();
		// A ticket saved as active is activated again before loaded turns true, so no reader sees
		// a loaded app without it.
		if (settings.isTicketActive())
			settings.activateTicket(true, settings.getCoupons(), settings.getUsername(), settings.getPassword());
		// Set last: because the field is volatile, a thread that reads true also sees every object
		// assigned above.
		loaded = true;
	}

	public void retain()
	{
		holds++;
	}

	/**
	 * Ends the load on the UI thread: the store is checked, the loading splash closes, and then the
	 * tab screen opens, with the splash on top while a level change waits for an answer.
	 */
	public void release()
	{
		// Only the call that brings the count to zero or below goes on. For example, after two
		// retain calls the first release leaves 1 and returns.
		if (--holds > 0)
			return;
		// The screen wish is read and cleared before any return below, so a failed load does not
		// carry it into the next one.
		boolean withScreen = interactive;
		interactive = false;
		// The loading splash closes even when the load failed.
		if (splashActivity != null)
			splashActivity.finish();
		if (!loaded)
			return;
		// The store setup starts only after a successful load.
		billingHelper.startSetup(new SetupListener(this));
		if (withScreen)
		{
			Intent intent = new Intent(this, TabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// With a level change pending, the splash opens again in its non-loading form. The
			// sensor service and widgets are then not started from here.
			if (settings.hasLevelChange())
			{
				showSplash(false);
				return;
			}
		}
		// Reached either with no screen or with a screen and no pending level change.
		startSensorServices();
		widgetUpdater.refreshWidgets();
	}

	/**
	 * Undoes the load: measuring and licence checks stop and the database closes.
	 */
	public void unload()
	{
		// loaded turns false first, so isInitialized and isDebugExportEnabled report false while
		// the rest shuts down.
		loaded = false;
		stopService(new Intent(this, SensorService.class));
		licenser.stop();
		sensorData.stopDebugExport();
		cacheData.release();
		database.closeDatabase();
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	/** Every finished load has initialised the cache. */
	public boolean isInitialized()
	{
		return loaded;
	}

	public void initialize()
	{
		cacheData.initialize();
	}

	public void reinitialize()
	{
		// This is the same refresh that the settings screen's RefreshCacheTask performs.
		cacheData.refresh(1000);
	}

	public void showSplash(boolean loadingPhase)
	{
		Intent intent = new Intent(this, SplashScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// release passes false here, for the splash shown after the load rather than during it.
		intent.putExtra("LoadingPhase", loadingPhase);
		startActivity(intent);
	}

	/**
	 * Starts the measuring service unless it runs already.
	 */
	public static void startSensorServices()
	{
		// The service's static instance is checked first, so no further start is sent while the
		// service is alive.
		if (SensorService.instance == null)
			instance.startService(new Intent(instance, SensorService.class));
	}

	/**
	 * Snapshots are always classified by the calibration thresholds.
	 */
	public static boolean usesThresholds()
	{
		return true;
	}

	/**
	 * The day's target in kcal: the default coefficient for the level and flags times the basal
	 * metabolic rate.
	 */
	public double computeRate(int level, int flags)
	{
		// Example: with level 2 and Rank.FLAG_NEW, as load passes, a default coefficient of 1.5 at
		// that index and a metabolic rate of 2000 would give 3000.
		return Coefficients.defaultValues()[DoseCalculator.indexFor(level, flags)] * settings.getMetabolicRate();
	}

	/** Each resumed screen holds its own bit. */
	public void setFlag(int bit, boolean on)
	{
		// Example: with bits 1 and 4 set, flags is 5. Clearing bit 1 leaves 4, and hasNoFlags
		// turns true only once every screen has cleared its bit.
		if (on)
			flags |= bit;
		else
			flags &= ~bit;
	}

	public boolean hasFlag(int bit)
	{
		return (flags & bit) != 0;
	}

	/** True while no screen of the app is resumed. */
	public boolean hasNoFlags()
	{
		return flags == 0;
	}

	public boolean isLogging()
	{
		return logging;
	}

	public void toggleLogging()
	{
		logging = !logging;
	}

	public boolean isDebugMode()
	{
		return debugMode;
	}

	/** The sensor debug export runs only while a debug build is loaded. */
	public boolean isDebugExportEnabled()
	{
		// Always false here, whatever loaded says, because debugMode is the constant false.
		return debugMode && loaded;
	}

	public boolean isFullApp()
	{
		return fullApp;
	}

	public void setFullApp(boolean fullApp)
	{
		this.fullApp = fullApp;
	}

	public UserSettings getSettings()
	{
		return settings;
	}

	public CalibrationManager getCalibrationManager()
	{
		return calibrationManager;
	}

	public CalorieDatabase getDatabase()
	{
		return database;
	}

	public SampleTracker getSensorData()
	{
		return sensorData;
	}

	public ProgressSummary getCacheData()
	{
		return cacheData;
	}

	public WidgetUpdater getWidgetUpdater()
	{
		return widgetUpdater;
	}

	public LicenseChecker getLicenser()
	{
		return licenser;
	}

	public ExportTask getDataExporter()
	{
		return dataExporter;
	}

	public FileLogger getDebugLog()
	{
		return debugLog;
	}

	// The open screens; each registers in onCreate and clears itself in onDestroy.

	public void setLaunchActivity(LaunchActivity activity)
	{
		launchActivity = activity;
	}

	public void setSplashActivity(SplashScreenActivity activity)
	{
		splashActivity = activity;
	}

	public TabActivity getTabActivity()
	{
		return tabActivity;
	}

	public void setTabActivity(TabActivity activity)
	{
		tabActivity = activity;
	}

	public DayActivity getDayActivity()
	{
		return dayActivity;
	}

	public void setDayActivity(DayActivity activity)
	{
		dayActivity = activity;
	}

	public WeekActivity getWeekActivity()
	{
		return weekActivity;
	}

	public void setWeekActivity(WeekActivity activity)
	{
		weekActivity = activity;
	}

	public AllActivity getAllActivity()
	{
		return allActivity;
	}

	public void setAllActivity(AllActivity activity)
	{
		allActivity = activity;
	}

	public SettingsActivity getSettingsActivity()
	{
		return settingsActivity;
	}

	public void setSettingsActivity(SettingsActivity activity)
	{
		settingsActivity = activity;
	}

	public InfoActivity getInfoActivity()
	{
		return infoActivity;
	}

	public void setInfoActivity(InfoActivity activity)
	{
		infoActivity = activity;
	}

	public AboutActivity getAboutActivity()
	{
		return aboutActivity;
	}

	public void setAboutActivity(AboutActivity activity)
	{
		aboutActivity = activity;
	}

	public DebugActivity getDebugActivity()
	{
		return debugActivity;
	}

	public void setDebugActivity(DebugActivity activity)
	{
		debugActivity = activity;
	}

	public void setCalibrationActivity(CalibrationActivity activity)
	{
		calibrationActivity = activity;
	}
}
