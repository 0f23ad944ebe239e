/*
 * When the user cancels the licensing progress dialog, logs the cancellation, cancels the license
 * fetcher passed in at construction and then finishes the licensing activity.
 */
package com.synenex.easyfit.lib.activity;

import android.content.DialogInterface;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.licensing.LicenseFetcher;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final LicensingActivity activity;
	private final LicenseFetcher checker;
	
	ProgressCancelListener(LicensingActivity activity, LicenseFetcher checker) {
		this.activity = activity;
		this.checker = checker;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		DebugLog.logTagged("LicensingActivity", "Progress dialog cancelled by user");
		checker.cancel();
		activity.finish();
	}

}
