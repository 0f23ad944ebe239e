/*
 * Runs the splash screen: it registers itself with the app singleton, shows the version text and,
 * unless the launching intent marks a loading phase, schedules a pending level or trophy popup.
 * Popup handling is split into steps: showPendingPopup posts a delayed check task, showNextPopup
 * picks the popup kind from the settings flags, showPopup builds the ChoiceDialog, and
 * applyPopupChoice stores the user's answer in the settings and the newest Rank. A click posts a
 * startup task, and openMainScreen sets up the app data and brings the tab screen forward on the
 * all-data tab. The popupDialog field is shared between these steps and released in onDestroy.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.lib.ui.ChoiceDialog;
import com.synenex.easyfit.lib.ui.ResourceMapper;
import com.synenex.easyfit.util.DisplayHelper;

public class SplashScreenActivity extends Activity implements View.OnClickListener {
	
	private View layout;
	/**
	 * Dialog currently shown, or null. It is package-visible so the static helpers can read its
	 * selection and chosen option, and dismissPopup clears it.
	 */
	ChoiceDialog popupDialog;
	/**
	 * Created in onCreate on the UI thread, so tasks posted to it run on that thread after their
	 * delay.
	 */
	private Handler handler;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set reference
		MainApp.instance.setSplashActivity(this);
		
		// Set fullscreen mode
		DisplayHelper.setFullScreen(this, true);
		
		// Create handler
		handler = new Handler();
		
		// Create view
		layout = getLayoutInflater().inflate(LayoutIds.splashScreen, null);
		setContentView(layout);
		
		// Set version info
		TextView version = (TextView)findViewById(ViewIds.versionText);
		version.setText(DebugLog.buildVersionTitle(this, MainApp.instance.isFullApp()));
		
		// Do checks for pending popups
		Bundle extras = getIntent().getExtras();
		// The popup check runs only when the intent's LoadingPhase extra is false or absent;
		// getBoolean returns false for a missing key.
		if (!extras.getBoolean("LoadingPhase")) {
			showPendingPopup();
		}
		
		if (MainApp.instance.isLogging()) {
			DebugLog.log("Splash created");
		}
	}
	
	@Override
	public void onResume() {
		// Flag 32 is set while this activity is resumed and cleared again in onPause, onStop and
		// onDestroy, so it is off whenever the screen is not in the foreground.
		MainApp.instance.setFlag(32, true);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		MainApp.instance.setFlag(32, false);
		super.onPause();
	}
	
	@Override
	public void onStop() {
		MainApp.instance.setFlag(32, false);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {

		// The dialog is dismissed first so its window is not left attached to the finishing
		// activity.
		dismissPopup();
				
		MainApp.instance.setFlag(32, false);
		MainApp.instance.setSplashActivity(null);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back closes the splash screen and is reported as handled. Every other key goes to the
		// base class, but the method still returns false for it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		} else {
			super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View view) {
		// Continue after a short delay
		SplashStartupTask startupTask = new SplashStartupTask(this);
		// Waits 500 ms on the UI handler before running the startup task; each click posts one
		// more task.
		handler.postDelayed(startupTask, 500);
	}

	/**
	 * Returns true when a level change is pending and a check task has been posted for 250 ms
	 * later. Returns false and schedules nothing when the settings are missing or hold no level
	 * change.
	 */
	public final boolean showPendingPopup() {
		// Check settings for pending level changes
		boolean hasLevelChanges = false;
		UserSettings prefs = MainApp.instance.getSettings();
		if ((prefs!=null) && prefs.hasLevelChange()) {
			// Show level popup
			SplashCheckTask checkTask = new SplashCheckTask(this);
			handler.postDelayed(checkTask, 250);
			hasLevelChanges = true;
		}
		
		// Return true if a popup is scheduled
		return hasLevelChanges;
	}

	/**
	 * Reinitialises the app data if it was set up before, and otherwise initialises it. It then
	 * switches an existing tab screen to the AllActivity tab and reorders it to the front; with no
	 * tab screen registered, nothing is started.
	 */
	static void openMainScreen(SplashScreenActivity activity) {
		// Start or restart the app data
		if (MainApp.instance.isInitialized()) {
			MainApp.instance.reinitialize();
		} else {
			MainApp.instance.initialize();
		}
		
		// Bring the tab screen to front with the overall view
		TabActivity tabActivity = MainApp.instance.getTabActivity();
		if (tabActivity != null) {
			tabActivity.selectTab(AllActivity.class);
			Intent intent = new Intent(MainApp.instance, TabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}
	}

	/**
	 * Interprets the closed dialog. A selection other than 1 or -1 is a trophy popup (kind 3 or
	 * 4): its answer only clears the trophy flag and marks the newest Rank with flag 32 for kind
	 * 3, or 64 otherwise. For kinds 1 and -1, chosen option 1 accepts the level change and
	 * anything else declines it.
	 */
	static void applyPopupChoice(SplashScreenActivity activity) {
		int selection = activity.popupDialog.getSelection();
		if ((selection != 1) && (selection != -1)) {
			// Level retry popup
			UserSettings settings = MainApp.instance.getSettings();
			settings.setTrophiesChanged(false);
			settings.save();
			Rank rank = MainApp.instance.getCacheData().getNewestDay();
			if (selection == 3) {
				rank.addFlags(32);
			} else {
				rank.addFlags(64);
			}
			MainApp.instance.getDatabase().updateRank(rank);
		} else if (activity.popupDialog.getChosenOption() == 1) {
			// Level change accepted
			UserSettings settings = MainApp.instance.getSettings();
			settings.setLevelUp(false);
			settings.setLevelDown(false);
			settings.acceptLevel(true);
			settings.setNewLevelPending(false);
			settings.setDebugSaldo(0);
			settings.save();
			ProgressSummary cache = MainApp.instance.getCacheData();
			Rank rank = cache.getNewestDay();
			// Selection 1 was the level-up popup, so accepting raises the newest day's level, and
			// -1 lowers it. The correction is reset and the Rank recalculated before it is stored,
			// then the cache is refreshed.
			if (selection == 1) {
				rank.increaseLevel();
			} else {
				rank.decreaseLevel();
			}
			rank.setCorrection(0);
			rank.recalculate();
			MainApp.instance.getDatabase().updateRank(rank);
			cache.refresh(1000);
		} else {
			// Level change declined
			UserSettings settings = MainApp.instance.getSettings();
			settings.setLevelUp(false);
			settings.setLevelDown(false);
			settings.acceptLevel(false);
			settings.setNewLevelPending(false);
			settings.save();
		}
	}

	/**
	 * Shows at most one popup per call, in the order level up, level down, then trophy change. A
	 * trophy popup is kind 3 when the streak is above zero weeks and kind 4 otherwise.
	 */
	static void showNextPopup(SplashScreenActivity activity) {
		UserSettings settings = MainApp.instance.getSettings();
		if (settings.isLevelUp()) {
			activity.showPopup(1);
		} else if (settings.isLevelDown()) {
			activity.showPopup(-1);
		} else if (settings.isTrophiesChanged()) {
			if (MainApp.instance.getCacheData().getStreakWeeks() > 0) {
				activity.showPopup(3);
			} else {
				activity.showPopup(4);
			}
		} else {
			DebugLog.log("SplashScreen - no popup to show anymore");
		}
	}
	
	/**
	 * popupKind is both the dialog's selection and the key for all of its labels. Example: at
	 * level 5, kind -1 shows the icon and label of level 4, while kinds 3 and 4 show a badge built
	 * from the current level and the streak.
	 */
	final void showPopup(int popupKind) {
	    // Create new dialog
		ProgressSummary cache = MainApp.instance.getCacheData();
		int currentLevel = cache.getNewestDay().getLevel();
		
	    popupDialog = new ChoiceDialog(this, this);
	    popupDialog.setSelection(popupKind);
	    popupDialog.setTitle(ResourceMapper.getDirectionLabel(popupKind));
	    popupDialog.setButtonText(ResourceMapper.getTrendLabel(popupKind));
	    popupDialog.setRadioOptions(ResourceMapper.isLevelChange(popupKind), ResourceMapper.getSignBadge(popupKind), ResourceMapper.getSignLabel(popupKind));
	    
	    // Set icon
	    if ((popupKind == 1) || (popupKind == -1)) {
	    	// Use detail image for level up/down
	    	int shownLevel = currentLevel + popupKind;
	    	popupDialog.setIcon(ResourceMapper.getLevelIcon(shownLevel));
		    popupDialog.setMessage(ResourceMapper.getLevelLabel(shownLevel));
	    } else {
	    	// Use badge image for level retries
	    	int streakWeeks = cache.getStreakWeeks();
	    	popupDialog.setIcon(ResourceMapper.getGridIcon(currentLevel, streakWeeks));
		    popupDialog.setMessage(ResourceMapper.getTypeLabel(streakWeeks));
	    }
	    
	    // Show dialog
	    popupDialog.show();
	}

	/**
	 * Clearing the field makes repeated calls do nothing.
	 */
	final void dismissPopup() {
	    if (popupDialog != null) {
	        popupDialog.dismiss();
	        popupDialog = null;
	    }
	}

}
