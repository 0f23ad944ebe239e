/*
 * Builds and shows the about dialog. The dialog is stored in the activity's dialog field so the
 * close button's handler can dismiss it later, and its dismissal is reported back to the
 * instance's about activity. In the full app the four free-version views are hidden before the
 * dialog is shown.
 */
package com.synenex.easyfit.lib.activity;

import android.view.View;

import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;

final class ShowAboutDialog implements Runnable {
	final AboutActivity activity;
	
	ShowAboutDialog(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.dialog = DebugLog.createThemedDialog(MainApp.instance.getAboutActivity());
		activity.dialog.setContentView(LayoutIds.aboutDialog);
		activity.dialog.setOnDismissListener(MainApp.instance.getAboutActivity());
		
		// The full app hides the views that only apply to the free version
		if (MainApp.instance.isFullApp()) {
			activity.dialog.findViewById(ViewIds.freeVersionTitle).setVisibility(View.GONE);
			activity.dialog.findViewById(ViewIds.freeVersionText).setVisibility(View.GONE);
			activity.dialog.findViewById(ViewIds.freeVersionLink).setVisibility(View.GONE);
			activity.dialog.findViewById(ViewIds.freeVersionDivider).setVisibility(View.GONE);
		}
		
		// The handler reads the dialog field only when clicked, so it must already hold this
		// dialog, which the assignment above ensures.
		View.OnClickListener dismissListener = new DismissClickListener(this);
		activity.dialog.findViewById(ViewIds.closeButton).setOnClickListener(dismissListener);
		
		activity.dialog.show();
	}

}
