/*
 * Button handler for the info dialog; a click just cancels the dialog it was clicked in, whatever
 * button id arrives.
 */
package com.synenex.easyfit.lib.activity;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final ShowInfoDialog task;
	
	CancelClickListener(ShowInfoDialog task) {
		this.task = task;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}

}
