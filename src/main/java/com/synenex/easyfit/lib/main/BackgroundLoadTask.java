/*
 * Runs MainApp.instance.load() on a background thread. It calls retain() before starting and
 * release() after finishing, on the main thread.
 */
package com.synenex.easyfit.lib.main;

import android.os.AsyncTask;

public final class BackgroundLoadTask extends AsyncTask<Object, Void, Object>
{
	@Override
	protected final Object doInBackground(Object... args)
	{
		MainApp.instance.load();
		return null;
	}
	@Override
	protected final void onPostExecute(Object o)
	{
		MainApp.instance.release();
	}
	@Override
	protected final void onPreExecute()
	{
		MainApp.instance.retain();
	}
}
