/*
 * A callback told through a single ErrorInfo whether the store setup succeeded or failed.
 */
package com.synenex.easyfit.lib.error;

public interface SetupFinishedListener
{
	void onSetupFinished( ErrorInfo result );
}
