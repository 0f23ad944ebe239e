/*
 * Close-button handler for the about dialog; it reaches the dialog through the task's activity and
 * dismisses it.
 */
package com.synenex.easyfit.lib.activity;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final ShowAboutDialog task;

	DismissClickListener(ShowAboutDialog task) {
		this.task = task;
	}

	@Override
	public final void onClick(View v) {
		task.activity.dialog.dismiss();
	}

}
