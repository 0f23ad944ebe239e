/*
 * Starts a new LicenseFetcher thread on each run and, while the owner is repeating, posts itself
 * again on the owner's handler after intervalMillis.
 */
package com.synenex.easyfit.lib.licensing;

import com.synenex.easyfit.lib.debug.DebugLog;

final class CheckTask implements Runnable {
	final LicenseChecker owner;
	
	CheckTask(LicenseChecker owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		DebugLog.logTagged("LicenserChecker", "Time license checking");
	    (new LicenseFetcher(owner.context)).start();
	    
		if (owner.repeating) {
			owner.handler.postDelayed(owner.checkTask, owner.intervalMillis);
		}
	}
}
