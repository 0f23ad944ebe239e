/*
 * Button handler for a dialog in the debug activity; its click callback takes no action for any
 * dialog or button id.
 */
package com.synenex.easyfit.lib.activity;

import android.content.DialogInterface;

final class DebugDialogClickListener implements DialogInterface.OnClickListener {
	final DebugActivity activity;
	
	DebugDialogClickListener(DebugActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		// empty
	}

}
