/*
 * Shows a non-cancelable alert on the info activity with the info title and message, so only its
 * Close button, which cancels it, closes it. The created dialog is also kept in the activity's
 * alertDialog field.
 */
package com.synenex.easyfit.lib.activity;

import android.app.AlertDialog;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.main.MainApp;

final class ShowInfoDialog implements Runnable {
	final InfoActivity activity;

	ShowInfoDialog(InfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainApp.instance.getInfoActivity());
		builder.setTitle(activity.getString(StringIds.infoTitle));
		builder.setMessage(activity.getString(StringIds.infoMessage));
		builder.setCancelable(false);
		builder.setPositiveButton("Close", new CancelClickListener(this));

		AlertDialog closeDialog = builder.create();
		activity.alertDialog = closeDialog;
		closeDialog.show();
	}

}
