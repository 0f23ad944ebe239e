/*
 * Button handler for the reset dialog; a click just cancels the dialog it was clicked in, whatever
 * button id arrives.
 */
package com.synenex.easyfit.lib.activity;

import android.content.DialogInterface;

final class ResetDialogClickListener implements DialogInterface.OnClickListener {
	final ShowResetDialog task;
	
	ResetDialogClickListener(ShowResetDialog task) {
		this.task = task;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}

}
