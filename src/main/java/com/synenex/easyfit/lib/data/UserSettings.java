/*
 * Holds the user's profile, licence credentials and level-popup state in memory, and reads and
 * writes it through the private USER_SETTING shared preferences under fixed keys. load reads each
 * key with a default, then recounts pending export files and recomputes the metabolic rate. save
 * writes the persisted fields back. activateTicket switches the app between full and restricted
 * mode and starts or stops the licenser. Most methods lock on the instance; the boot-error and
 * expiry-date accessors do not.
 */
package com.synenex.easyfit.lib.data;

import android.content.SharedPreferences;
import android.os.Environment;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.ActivityCalculator;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.CalendarUtils;
import com.synenex.easyfit.util.StringHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class UserSettings
{
	private boolean			ticketActive;
	private String			coupons;
	private String			username;
	private String			password;
	private boolean			male;
	private boolean			metricUnits;
	private int				weight;
	private int				height;
	private String			birthday;
	/**
	 * Read at load through DebugLog.parseDate and written by save only when non-null.
	 */
	private Date			expireDate;
	private boolean			expireDateSet;
	private int				failedTransmissions;
	/**
	 * Not persisted and has no setter; load recomputes it from the public export folder.
	 */
	private int				publicFilesNotSent;
	private boolean			firstLaunch;
	private boolean			upgraded;
	private int				liteDayDisabled;
	private boolean			levelUp;
	private boolean			levelDown;
	private boolean			newLevelPending;
	/**
	 * Not persisted, so a fresh instance starts at false until acceptLevel sets it.
	 */
	private boolean			levelAccepted;
	/**
	 * Empty means no popup is scheduled; otherwise it holds year, day of year and hour, each
	 * ending in a semicolon, as isPopupDue parses it.
	 */
	private String			showAgainLevelPopup			= "";
	private boolean			trophiesChanged;
	/**
	 * Same value load uses when LastTrophyWeek is absent, so an unsaved and a freshly loaded state
	 * agree.
	 */
	private int				lastTrophyWeek				= -500;
	private int				debugSaldo					= 0;
	private int				debugTrophies				= 0;
	private double			metabolicRate;
	private boolean			ignoreBootErrors;
	/**
	 * Not persisted; it is 0 until load sets it to 120, and at 0 setExpiryStamp stamps the current
	 * hour.
	 */
	private int				expiryOffsetHours;

	/**
	 * Every field is overwritten from storage before the derived steps run, because the file count
	 * replaces the loaded FailedTransmissionsCount and the metabolic rate needs the gender, unit
	 * and weight values just read.
	 */
	public synchronized void load()
	{
		// Mode 0 is Context.MODE_PRIVATE; load and save must use the same name to see the same
		// data.
		SharedPreferences settings = MainApp.instance.getSharedPreferences( "USER_SETTING", 0 );
		male = settings.getBoolean( "Gender", true );
		metricUnits = settings.getBoolean( "Unit", true );
		weight = settings.getInt( "Weight", 75 );
		height = settings.getInt( "Height", 0 );
		birthday = settings.getString( "Birthday", "" );
		// Defaults to the app's current flag, so a missing key leaves the flavour unchanged.
		MainApp.instance.setFullApp( settings.getBoolean( "Full", MainApp.instance.isFullApp() ) );
		ticketActive = settings.getBoolean( "TicketActive", false );
		coupons = settings.getString( "Kuponki", "" );
		username = settings.getString( "Username", "" );
		password = settings.getString( "Password", "" );
		expireDate = DebugLog.parseDate( settings.getString( "ExpireDate", "" ) );
		expireDateSet = settings.getBoolean( "ExpireDateSet", false );
		failedTransmissions = settings.getInt( "FailedTransmissionsCount", 0 );
		firstLaunch = settings.getBoolean( "FirstLaunch", true );
		upgraded = settings.getBoolean( "Upgraded", false );
		liteDayDisabled = settings.getInt( "LiteDayDisabled", 4 );
		levelUp = settings.getBoolean( "LevelUp", false );
		levelDown = settings.getBoolean( "LevelDown", false );
		newLevelPending = settings.getBoolean( "NewLevelPending", false );
		showAgainLevelPopup = settings.getString( "ShowAgainLevelPopup", "" );
		trophiesChanged = settings.getBoolean( "TrophiesChanged", false );
		lastTrophyWeek = settings.getInt( "LastTrophyWeek", -500 );
		debugSaldo = settings.getInt( "DebugSaldo", 0 );
		debugTrophies = settings.getInt( "DebugTrophies", 0 );
		ignoreBootErrors = settings.getBoolean( "IgnoreBootErrors", false );

		// Calculate unsent files.
		countUnsentFiles();
		// Calculate metabolicRate.
		calculateMetabolicRate();
		// Hours from now until the level popup is shown again.
		setExpiryOffsetHours( 120 );
	}

	/**
	 * publicFilesNotSent, levelAccepted, metabolicRate and expiryOffsetHours are not written and
	 * are rebuilt or reset on the next load.
	 */
	public synchronized void save()
	{
		SharedPreferences.Editor editor = MainApp.instance.getSharedPreferences( "USER_SETTING", 0 ).edit();
		editor.putBoolean( "Gender", male );
		editor.putBoolean( "Unit", metricUnits );
		editor.putInt( "Weight", weight );
		editor.putInt( "Height", height );
		editor.putString( "Birthday", birthday );
		editor.putBoolean( "Full", MainApp.instance.isFullApp() );
		editor.putBoolean( "TicketActive", ticketActive );
		editor.putString( "Kuponki", coupons );
		editor.putString( "Username", username );
		editor.putString( "Password", password );
		// When the date is null the key is left out, so an expiry date saved earlier stays in
		// storage.
		if ( getExpireDate() != null )
		{
			// This pattern is the text load passes to DebugLog.parseDate on the next start.
			editor.putString( "ExpireDate", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( getExpireDate() ) );
		}
		editor.putBoolean( "ExpireDateSet", isExpireDateSet() );
		editor.putInt( "FailedTransmissionsCount", failedTransmissions );
		editor.putBoolean( "FirstLaunch", firstLaunch );
		editor.putBoolean( "Upgraded", upgraded );
		editor.putInt( "LiteDayDisabled", liteDayDisabled );
		editor.putBoolean( "LevelUp", levelUp );
		editor.putBoolean( "LevelDown", levelDown );
		editor.putBoolean( "NewLevelPending", newLevelPending );
		editor.putString( "ShowAgainLevelPopup", showAgainLevelPopup );
		editor.putBoolean( "TrophiesChanged", trophiesChanged );
		editor.putInt( "LastTrophyWeek", lastTrophyWeek );
		editor.putInt( "DebugSaldo", debugSaldo );
		editor.putInt( "DebugTrophies", debugTrophies );
		editor.putBoolean( "IgnoreBootErrors", ignoreBootErrors );
		// commit writes on the calling thread and returns only after the write completes.
		editor.commit();
	}

	/**
	 * The count is the highest numeric suffix, not the number of files: export_cache1 and
	 * export_cache3 give 3.
	 */
	private synchronized void countUnsentFiles()
	{
		File folder = MainApp.instance.getFilesDir();
		if ( folder.exists() )
		{
			String[] files = folder.list( new ExportCacheFilter( this ) );
			int max = 0;
			for ( String file : files )
			{
				// substring(12) drops the twelve-character export_cache prefix, so export_cache7
				// gives 7; a name with nothing or non-digits after the prefix makes parseInt throw
				// NumberFormatException.
				int num = Integer.parseInt( file.substring( 12 ) );
				if ( num > max )
				{
					max = num;
				}
			}
			// Replaces the value loaded from preferences, so an existing folder with no matching
			// files sets it to 0.
			failedTransmissions = max;
			DebugLog.logTagged( "USERDATALOAD", "Files not sent: " + failedTransmissions );
		}

		// Checked only when the folder exists on external storage; otherwise publicFilesNotSent
		// keeps its value.
		folder = new File( Environment.getExternalStorageDirectory() + "/Synenex/DataExport/" );
		if ( folder.exists() )
		{
			String[] files = folder.list( new PublicExportCacheFilter( this ) );
			// A folder that cannot be listed keeps the previous value, as a missing one does.
			if ( files == null )
			{
				return;
			}
			int max = 0;
			for ( String file : files )
			{
				int num = Integer.parseInt( file.substring( 12 ) );
				if ( num > max )
				{
					max = num;
				}
			}
			publicFilesNotSent = max;
			DebugLog.logTagged( "USERDATALOAD", "Public Files not sent: " + publicFilesNotSent );
		}
	}

	public synchronized void calculateMetabolicRate()
	{
		// The setters for gender, units and weight do not call this, so callers must call it after
		// changing them or getMetabolicRate stays stale.
		metabolicRate = ActivityCalculator.estimateEnergy( male, metricUnits, weight );
	}

	public synchronized void clearShowAgainLevelPopup()
	{
		// An empty stamp makes isPopupDue return false until setExpiryStamp runs again.
		showAgainLevelPopup = "";
	}

	/***
	 * Sets the semicolon separated expiry stamp for 'showAgainLevelPopup', offset by 'expiryOffsetHours' from now.
	 */
	public synchronized void setExpiryStamp()
	{
		GregorianCalendar now = CalendarUtils.now();
		// Adding hours rolls the day and year over: 22:00 on day 364 of a 365-day year plus 120
		// hours becomes 22:00 on day 4 of the next year.
		now.add( Calendar.HOUR_OF_DAY, expiryOffsetHours );

		// Minutes are dropped, so the popup is due from the start of the stamped hour.
		showAgainLevelPopup = StringHelper.toSemicolonTerminated( now.get( Calendar.YEAR ) );
		showAgainLevelPopup += StringHelper.toSemicolonTerminated( now.get( Calendar.DAY_OF_YEAR ) );
		showAgainLevelPopup += StringHelper.toSemicolonTerminated( now.get( Calendar.HOUR_OF_DAY ) );
	}

	/**
	 * The credentials and flag are stored first. Full mode is changed only when it differs, and
	 * the change is logged only when logging is on.
	 */
	public synchronized void activateTicket( boolean activate, String coupons, String username, String password )
	{
		this.coupons = coupons;
		this.username = username;
		this.password = password;
		ticketActive = activate;

		// Set application flavour.
		boolean newFull = activate;
		if ( MainApp.instance.isFullApp() != newFull )
		{
			MainApp.instance.setFullApp( newFull );
			if ( MainApp.instance.isLogging() )
			{
				DebugLog.log( "Ticket activated: " + newFull );
			}
		}

		if ( activate )
		{
			// Set licensing delay.
			long interval = 5 * 60 * 1000;
			// First licence check in 5 minutes, 300000 ms.
			MainApp.instance.getLicenser().start( interval );

			// Set export interval.
			interval = 2 * 60 * 1000;
			// The exporter gets 120000 ms. Deactivating stops only the licenser and does not
			// cancel this schedule.
			MainApp.instance.getDataExporter().schedule( interval );
		}
		else
		{
			// Cancel licensing.
			MainApp.instance.getLicenser().stop();
		}
	}

	public synchronized boolean isTicketActive()
	{
		return ticketActive;
	}

	public synchronized String getCoupons()
	{
		return coupons;
	}

	public synchronized String getUsername()
	{
		return username;
	}

	public synchronized String getPassword()
	{
		return password;
	}

	public synchronized boolean isMale()
	{
		return male;
	}

	public synchronized void setMale( boolean male )
	{
		this.male = male;
	}

	public synchronized boolean isMetricUnits()
	{
		return metricUnits;
	}

	public synchronized void setMetricUnits( boolean metricUnits )
	{
		this.metricUnits = metricUnits;
	}

	public synchronized int getWeight()
	{
		return weight;
	}

	public synchronized void setWeight( int weight )
	{
		this.weight = weight;
	}

	/**
	 * Returns the value from the last calculateMetabolicRate call, not one computed from the
	 * current fields.
	 */
	public synchronized double getMetabolicRate()
	{
		return metabolicRate;
	}

	public synchronized boolean isFirstLaunch()
	{
		return firstLaunch;
	}

	public synchronized void setFirstLaunch( boolean first )
	{
		firstLaunch = first;
	}

	public synchronized void setUpgraded( boolean upgraded )
	{
		this.upgraded = upgraded;
	}

	public synchronized boolean isLevelUp()
	{
		return levelUp;
	}

	public synchronized void setLevelUp( boolean levelUp )
	{
		this.levelUp = levelUp;
	}

	public synchronized boolean isLevelDown()
	{
		return levelDown;
	}

	public synchronized void setLevelDown( boolean levelDown )
	{
		this.levelDown = levelDown;
	}

	public synchronized boolean isNewLevelPending()
	{
		return newLevelPending;
	}

	public synchronized void setNewLevelPending( boolean newLevelPending )
	{
		this.newLevelPending = newLevelPending;
	}

	/**
	 * The stamp is split on semicolons, and only text before each semicolon counts, so anything
	 * after the last one is ignored. A piece that is not an integer makes parseInt throw
	 * NumberFormatException.
	 */
	public synchronized boolean isPopupDue()
	{
		boolean result = false;
		if ( showAgainLevelPopup.length() != 0 )
		{
			String value = showAgainLevelPopup;
			int count = 0;
			if ( value != null )
			{
				int token = 0;
				while ( token != -1 )
				{
					// Each pass finds the next semicolon at or after token; stepping past it
					// counts it once, so a;b;c; gives 3.
					token = value.indexOf( ';', token );
					if ( token >= 0 )
					{
						++token;
						++count;
					}
				}
			}
			int[] values;
			if ( count == 0 )
			{
				// A stamp with no semicolon becomes one zero value, which the three-value check
				// below rejects.
				values = new int[ 1 ];
			}
			else
			{
				values = new int[ count ];
				int startPos = 0;
				for ( int i = 0; i < count; ++i )
				{
					int endPos = value.indexOf( ';', startPos );
					if ( endPos >= 0 )
					{
						values[ i ] = Integer.parseInt( value.substring( startPos, endPos ) );
					}
					// Moves the start just past the semicolon consumed above.
					startPos = endPos + 1;
				}
			}

			// Only a stamp with exactly three values is compared; two or four values leave the
			// result false.
			if ( values.length == 3 )
			{
				GregorianCalendar now = CalendarUtils.now();
				int year = now.get( Calendar.YEAR );
				int day = now.get( Calendar.DAY_OF_YEAR );
				// Due once now is at or past the stored year, day and hour.
				if ( year > values[ 0 ] || ( year == values[ 0 ] && ( day > values[ 1 ] || ( day == values[ 1 ] && now.get( Calendar.HOUR_OF_DAY ) >= values[ 2 ] ) ) ) )
				{
					result = true;
				}
			}
		}
		return result;
	}

	public synchronized String getShowAgainLevelPopup()
	{
		return showAgainLevelPopup;
	}

	public synchronized boolean isTrophiesChanged()
	{
		return trophiesChanged;
	}

	public synchronized void setTrophiesChanged( boolean trophiesChanged )
	{
		this.trophiesChanged = trophiesChanged;
	}

	public synchronized int getLastTrophyWeek()
	{
		return lastTrophyWeek;
	}

	public synchronized void setLastTrophyWeek( int week )
	{
		lastTrophyWeek = week;
	}

	public synchronized boolean hasLevelChange()
	{
		// A trophy change counts as a level change too; a pending new level does not.
		return levelUp || levelDown || trophiesChanged;
	}

	public synchronized int getDebugSaldo()
	{
		return debugSaldo;
	}

	public synchronized void setDebugSaldo( int debugSaldo )
	{
		this.debugSaldo = debugSaldo;
	}

	public synchronized int getDebugTrophies()
	{
		return debugTrophies;
	}

	public synchronized void setDebugTrophies( int debugTrophies )
	{
		this.debugTrophies = debugTrophies;
	}

	public synchronized int getExpiryOffsetHours()
	{
		return expiryOffsetHours;
	}

	public synchronized void setExpiryOffsetHours( int expiryOffsetHours )
	{
		this.expiryOffsetHours = expiryOffsetHours;
	}

	/**
	 * Either answer clears the pending flag, so a refusal also ends the pending state.
	 */
	public synchronized void acceptLevel( boolean accept )
	{
		newLevelPending = false;
		levelAccepted = accept;
	}

	public synchronized int getFailedTransmissions()
	{
		return failedTransmissions;
	}

	public synchronized void setFailedTransmissions( int failedTransmissions )
	{
		this.failedTransmissions = failedTransmissions;
	}

	public synchronized int getPublicFilesNotSent()
	{
		return publicFilesNotSent;
	}

	public synchronized boolean isLevelAccepted()
	{
		return levelAccepted;
	}

	/**
	 * Unlike most accessors here this is not synchronized, so a write from another thread may not
	 * be seen at once.
	 */
	public boolean isIgnoreBootErrors()
	{
		return ignoreBootErrors;
	}

	public void setIgnoreBootErrors( boolean ignoreBootErrors )
	{
		this.ignoreBootErrors = ignoreBootErrors;
	}

	/**
	 * Returns the stored Date object itself, so changing it changes this setting without a setter
	 * call.
	 */
	public Date getExpireDate()
	{
		return expireDate;
	}

	public void setExpireDate( Date expireDate )
	{
		this.expireDate = expireDate;
	}

	public void setExpireDateSet( boolean expireDateSet )
	{
		this.expireDateSet = expireDateSet;
	}

	public boolean isExpireDateSet()
	{
		return expireDateSet;
	}

	/**
	 * Whether the widgets show their full-screen view instead of the normal one; nothing in the app
	 * turns it on.
	 */
	public synchronized boolean isFullScreenView()
	{
		return false;
	}

}
