/*
 * Hosts the day, week and all-data screens as embedded activities inside one content area and
 * switches between them from three image tabs, swapping each tab between its selected and plain
 * image. The selected tab is kept in a static field across recreation: onSaveInstanceState writes
 * it and onCreate reads it. Tab clicks, selectTab and menu actions do nothing until the app
 * singleton reports it is loaded, and onResume restarts through LaunchActivity when it is not. The
 * options menu opens the settings, info and about screens, or flags the newest Rank and unloads
 * the app.
 */
package com.synenex.easyfit.lib.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.synenex.easyfit.lib.DrawableIds;
import com.synenex.easyfit.lib.ImageRes;
import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.DisplayHelper;

public class TabActivity extends ActivityGroup implements View.OnClickListener {
	
	/**
	 * Static, so it outlives this activity instance within the process: 0 is the day tab, 1 the
	 * week tab, and any other value the all tab.
	 */
	private static int lastTab = 0;

	private ImageView dayTab;
	private ImageView weekTab;
	private ImageView allTab;
	private ImageView currentTab;
	
	/**
	 * Class shown in the content area; selectTab compares against it so the current tab is not
	 * selected again.
	 */
	private Class currentTabClass;

	private RelativeLayout contentContainer;
	private LocalActivityManager activityManager;
	

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Set reference
		MainApp.instance.setTabActivity(this);

		// Use fullscreen mode unless in portrait
		DisplayHelper.setFullScreen(this, !DisplayHelper.isPortrait(this));
		
		// Create view structure
		setContentView(LayoutIds.tabScreen);

		// Create navigation ribbon
		dayTab = (ImageView)findViewById(ViewIds.dayTab);
		weekTab = (ImageView)findViewById(ViewIds.weekTab);
		allTab = (ImageView)findViewById(ViewIds.allTab);
		dayTab.setOnClickListener(this);
		weekTab.setOnClickListener(this);
		allTab.setOnClickListener(this);
		contentContainer = (RelativeLayout)findViewById(ViewIds.tabContent);
		activityManager = getLocalActivityManager();

		// Start with preferred activity
		if (lastTab == 0) {
			dayTab.setImageResource(DrawableIds.tabDaySelected);
			currentTab = dayTab;
			currentTabClass = DayActivity.class;
			showActivity(DayActivity.class);
		} else if (lastTab == 1) {
			weekTab.setImageResource(DrawableIds.tabWeekSelected);
			currentTab = weekTab;
			currentTabClass = WeekActivity.class;
			showActivity(WeekActivity.class);
		} else {
			allTab.setImageResource(DrawableIds.tabAllSelected);
			currentTab = allTab;
			currentTabClass = AllActivity.class;
			showActivity(AllActivity.class);
		}
	}
	
	@Override
	public void onResume() {
		// Check if app is loaded
		if ((MainApp.instance == null) || !MainApp.instance.isLoaded()) {
			// Restart
			Intent intent = new Intent(this, LaunchActivity.class);
			// When the app is not loaded, LaunchActivity is started and this screen finishes; the
			// base onResume and the flag update below still run in that case.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
			finish();
		}
		
		super.onResume();
		// Flag 1024 is set while this screen is resumed and cleared in onPause, onStop and
		// onDestroy.
		MainApp.instance.setFlag(1024, true);
	}
	
	@Override
	public void onPause() {
		MainApp.instance.setFlag(1024, false);
		super.onPause();
	}
	
	@Override
	public void onStop() {
		MainApp.instance.setFlag(1024, false);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		MainApp.instance.setFlag(1024, false);
		MainApp.instance.setTabActivity(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(ImageRes.mainMenu, menu);
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Remember current tab
		if (currentTab == dayTab) {
			lastTab = 0;
		} else if (currentTab == weekTab) {
			lastTab = 1;
		} else {
			lastTab = 2;
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if Back key was pressed
		boolean handled = false;
		// Back finishes the whole tab screen instead of passing to the embedded activity; only
		// Back returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		} else {
			super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View view) {
		// A click on the tab already shown does nothing, and so does any click before the app is
		// loaded.
		if (currentTab != view) {
			if (MainApp.instance != null) {
				if (MainApp.instance.isLoaded()) {
					ImageView previousTab = currentTab;
				
					// Open selected activity
					if (view == dayTab) {
						currentTabClass = DayActivity.class;
						currentTab = dayTab;
						dayTab.setImageResource(DrawableIds.tabDaySelected);
						showActivity(DayActivity.class);
					} else if (view == weekTab) {
						currentTabClass = WeekActivity.class;
						currentTab = weekTab;
						weekTab.setImageResource(DrawableIds.tabWeekSelected);
						showActivity(WeekActivity.class);
					} else {
						currentTabClass = AllActivity.class;
						currentTab = allTab;
						allTab.setImageResource(DrawableIds.tabAllSelected);
						showActivity(AllActivity.class);
					}
					
					// Deselect previously selected tab
					if (previousTab == dayTab) {
						previousTab.setImageResource(DrawableIds.tabDay);
					} else if (previousTab == weekTab) {
						previousTab.setImageResource(DrawableIds.tabWeek);
					} else {
						previousTab.setImageResource(DrawableIds.tabAll);
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Find target activity
		boolean handled = false;
		if (MainApp.instance != null) {
			if (MainApp.instance.isLoaded()) {
				if (item.getItemId() == ViewIds.menuSettings) {
					// Open settings menu
					Intent settings = new Intent(this, SettingsActivity.class);
					startActivity(settings);
					handled = true;
				} else if (item.getItemId() == ViewIds.menuInfo) {
					// Open info menu
					Intent info = new Intent(this, InfoActivity.class);
					startActivity(info);
					handled = true;
				} else if (item.getItemId() == ViewIds.menuAbout) {
					// Open about menu
					Intent about = new Intent(this, AboutActivity.class);
					startActivity(about);
					handled = true;
				} else if (item.getItemId() == ViewIds.menuQuit) {
					// Flag newest Rank entry and store it
					Rank rank = MainApp.instance.getCacheData().getNewestDay();
					rank.addFlags(128);
					MainApp.instance.getDatabase().updateRank(rank);
					
					// Unload app
					MainApp.instance.setTabActivity(null);
					MainApp.instance.unload();
					handled = true;
				}
			}
		}
		
		// Pass to parent menu handler
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * Goes through onClick on the matching tab view, so image swapping and the loading checks are
	 * shared. Any class other than DayActivity or WeekActivity selects the all tab.
	 */
	public final void selectTab(Class target) {
		if (target != currentTabClass) {
			if (MainApp.instance != null) {
				if (MainApp.instance.isLoaded()) {
					if (target == DayActivity.class) {
						onClick(dayTab);
					} else if (target == WeekActivity.class) {
						onClick(weekTab);
					} else {
						onClick(allTab);
					}
				}
			}
		}
	}

	/**
	 * Starts or resumes the embedded activity with its class name as the id, then replaces the
	 * container's content with that activity's decor view at full width and height.
	 * REORDER_TO_FRONT lets an existing instance be brought forward.
	 */
	private void showActivity(Class clazz) {
		Intent intent = new Intent(this, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Window window = activityManager.startActivity(clazz.getName(), intent);
		View view = window.getDecorView();
		contentContainer.removeAllViews();
		contentContainer.addView(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}

}
