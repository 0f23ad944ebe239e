/*
 * Shows a non-cancelable reset notice on the settings activity with a Close button, then clears
 * the first-launch and upgraded flags in the shared settings and saves them. The flags change as
 * soon as the dialog is shown, without waiting for the user to press Close.
 */
package com.synenex.easyfit.lib.activity;

import android.app.AlertDialog;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.main.MainApp;

final class ShowResetDialog implements Runnable {
	final SettingsActivity activity;
	
	ShowResetDialog(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainApp.instance.getSettingsActivity());
		builder.setTitle(activity.getString(StringIds.resetTitle));
		builder.setMessage(activity.getString(StringIds.resetMessage));
		builder.setCancelable(false);
		builder.setPositiveButton("Close", new ResetDialogClickListener(this));

		activity.dialog = builder.create();
		activity.dialog.show();
		
		UserSettings settings = MainApp.instance.getSettings();
		settings.setFirstLaunch(false);
		settings.setUpgraded(false);
		settings.save();
	}

}
