/*
 * Receives the result of a license check as a Handler message and updates the licensing screen.
 * The message's what field indexes the fetcher's status table, and obj carries the text shown in a
 * long toast. On OK the about screen refreshes its status and the licensing screen closes;
 * username-taken, ticket-taken and incorrect-info results move focus to the field to correct.
 */
package com.synenex.easyfit.lib.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.licensing.LicenseFetcher;
import com.synenex.easyfit.lib.licensing.LicenseResult;
import com.synenex.easyfit.lib.main.MainApp;

final class LicensingHandler extends Handler {
	final LicensingActivity activity;

	LicensingHandler(LicensingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		// The progress dialog is dismissed first, for every outcome.
		activity.progressDialog.dismiss();
		// A what value outside the status table throws here.
		LicenseResult code = LicenseFetcher.statuses[msg.what];
		String info = (String) msg.obj;

		DebugLog.logTagged("LicensingActivity", "Got: " + code.toString() + " - " + info);

		Toast toast = Toast.makeText(activity.getApplicationContext(), info, Toast.LENGTH_LONG);
		toast.show();

		if (code == LicenseResult.OK) {
			MainApp.instance.getAboutActivity().refreshStatus();
			activity.finish();
		} else if (code == LicenseResult.EXPIRED) {
			return;
		} else if (code == LicenseResult.USERNAME_TAKEN) {
			activity.usernameField.requestFocus();
		} else if (code == LicenseResult.TICKET_TAKEN) {
			activity.ticketField.requestFocus();
		} else if (code == LicenseResult.INCORRECT_INFO) {
			activity.usernameField.requestFocus();
		}
	}

}
