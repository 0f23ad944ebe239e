/*
 * Pushes data changes to open activities and home-screen widgets. refreshAfterChange does nothing
 * until MainApp is loaded. It then refreshes the cache data with the given mode. Modes 2 and 3
 * also refresh the day and week activities. Flags 1, 2 and 4 refresh the day, week and all
 * activities. Last, it redraws every widget of both providers.
 */
package com.synenex.easyfit.lib.main;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;

import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.activity.AllActivity;
import com.synenex.easyfit.lib.widget.SynenexWidgetProvider;
import com.synenex.easyfit.lib.widget.SynenexWidgetSmallProvider;

public final class WidgetUpdater
{
	private SynenexWidgetProvider smallProvider;
	private SynenexWidgetProvider mainProvider;

    public WidgetUpdater()
	{
		smallProvider = new SynenexWidgetSmallProvider();
		mainProvider = new SynenexWidgetProvider();
	}

	public final void refreshAfterChange(int updateMode)
	{
		if (!MainApp.instance.isLoaded())
		{
			return;
		}

		MainApp.instance.getCacheData().refresh(updateMode);

		// This runs regardless of flags, so a view whose flag is also set is refreshed twice.
		if ((updateMode == 2) || (updateMode == 3)) {
			if (MainApp.instance.getDayActivity() != null)
				MainApp.instance.getDayActivity().refresh();
			if (MainApp.instance.getWeekActivity() != null)
				MainApp.instance.getWeekActivity().refresh();
			if (MainApp.instance.getAllActivity() != null) {
				MainApp.instance.getAllActivity();
					AllActivity.placeholder();
			}
		}

		if (!MainApp.instance.hasNoFlags()) {
			if ((MainApp.instance.hasFlag(1)) &&
					(MainApp.instance.getDayActivity() != null)) {
				MainApp.instance.getDayActivity().refresh();
			}

			if ((MainApp.instance.hasFlag(2)) &&
					(MainApp.instance.getWeekActivity() != null)) {
				MainApp.instance.getWeekActivity().refresh();
			}

			if ((MainApp.instance.hasFlag(4)) &&
					(MainApp.instance.getAllActivity() != null)) {
				MainApp.instance.getAllActivity().refreshView();
			}

		}

		refreshWidgets();
	}

	public final void refreshWidgets()
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(MainApp.instance);
		// getAppWidgetIds returns only the ids bound to the given provider component, so each
		// widget class is queried separately.
		int[] ids = manager.getAppWidgetIds(new ComponentName(MainApp.instance, SynenexWidgetProvider.class));
		updateWidgets(ids, manager);
		ids = manager.getAppWidgetIds(new ComponentName(MainApp.instance, SynenexWidgetSmallProvider.class));
		updateWidgets(ids, manager);
	}
	private void updateWidgets(int[] ids, AppWidgetManager manager) {
		for (int index = 0; index < ids.length; index++) {
			AppWidgetProviderInfo info = manager.getAppWidgetInfo(ids[index]);

			// Widgets whose initial layout is LayoutIds.widgetLayout use the main provider. All others use
			// the small one.
			SynenexWidgetProvider current = info.initialLayout == LayoutIds.widgetLayout ? mainProvider : smallProvider;
			// Every widget receives the same full-screen setting read from MainApp.
			current.updateWidget(MainApp.instance, manager, ids[index], MainApp.instance.getSettings().isFullScreenView());
		}
	}
}
