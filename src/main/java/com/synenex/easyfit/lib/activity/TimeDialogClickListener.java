/*
 * Handles the time dialog's buttons. Positive just closes the activity; negative records that boot
 * errors are ignored and relaunches through LaunchActivity; neutral opens the system date
 * settings. Each of these three finishes the activity, and any other button value does nothing.
 */
package com.synenex.easyfit.lib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.main.MainApp;

final class TimeDialogClickListener implements DialogInterface.OnClickListener {
	final TimeDialogActivity activity;

	TimeDialogClickListener(TimeDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Declared once so the negative and neutral cases can share it.
		Intent intent;
		
		switch (which) {
			default:
				break;
	
			case DialogInterface.BUTTON_POSITIVE:
				activity.finish();
				break;
	
			case DialogInterface.BUTTON_NEGATIVE:
				// MainApp's loaded settings record ignore-boot-errors and are saved before
				// LaunchActivity starts, so the rest of the stored profile is kept.
				UserSettings settings = MainApp.instance.getSettings();
				settings.setIgnoreBootErrors(true);
				settings.save();
	
				intent = new Intent(activity, LaunchActivity.class);
				activity.startActivity(intent);
				activity.finish();
				break;
	
			case DialogInterface.BUTTON_NEUTRAL:
				// Opens the system date and time settings screen so the user can correct the
				// clock.
				intent = new Intent(Settings.ACTION_DATE_SETTINGS);
				activity.startActivity(intent);
				activity.finish();
				break;
		}
	}
}
