/*
 * Shows the about screen: a version header, site and feedback links, a license button, and license
 * status fields that refreshStatus shows or hides from the current UserSettings. onCreate
 * registers the activity with MainApp and finds every view, then fills the status. refreshStatus
 * relies on the view fields set there, so it must not run before them. The lifecycle methods set
 * MainApp flag 128 while the activity is resumed and clear it on pause, stop and destroy;
 * onDestroy also passes null to setAboutActivity. Clicks are sorted out in onClick by comparing
 * the clicked view with the stored fields.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.DisplayHelper;

public class AboutActivity extends Activity implements DialogInterface.OnDismissListener, View.OnClickListener
{
	/**
	 * Closed by dismissDialog from both onDismiss and onDestroy; it is reset to null after
	 * closing, so a second call does nothing.
	 */
	Dialog dialog;

	private TextView versionView;
	private ImageView iconView;
	private Button licenseButton;
	private TextView siteLinkView;
	private TextView feedbackLinkView;
	private TextView ticketLabelView;
	private TextView ticketView;
	private TextView userLabelView;
	private TextView userView;
	private TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Register ourself with MainApp
		MainApp.instance.setAboutActivity(this);

		// Set fullscreen unless in portrait mode
		DisplayHelper.setFullScreen(this, !DisplayHelper.isPortrait(this));

		// Create view
		setContentView(LayoutIds.aboutActivity);

		// Set header
		TextView header = (TextView)findViewById(ViewIds.aboutHeader);
		// The header text comes from DebugLog.buildVersionTitle, given whether MainApp reports the
		// full app.
		header.setText(DebugLog.buildVersionTitle(this, MainApp.instance.isFullApp()));

		// Set up listeners
		iconView = (ImageView)findViewById(ViewIds.aboutIcon);
		siteLinkView = (TextView)findViewById(ViewIds.siteLink);
		siteLinkView.setText(Html.fromHtml(getString(StringIds.siteLinkText)));
		feedbackLinkView = (TextView)findViewById(ViewIds.feedbackLink);
		feedbackLinkView.setText(Html.fromHtml(getString(StringIds.feedbackLinkText)));
		licenseButton = (Button)findViewById(ViewIds.licenseButton);
		// This activity is the one listener for the button, the icon and both links; onClick tells
		// them apart by identity.
		licenseButton.setOnClickListener(this);
		iconView.setOnClickListener(this);
		siteLinkView.setOnClickListener(this);
		feedbackLinkView.setOnClickListener(this);

		// Get views that we need to change
		versionView = (TextView)findViewById(ViewIds.versionText);
		statusView = (TextView)findViewById(ViewIds.statusText);
		ticketLabelView = (TextView)findViewById(ViewIds.expiryLabel);
		ticketView = (TextView)findViewById(ViewIds.expiryText);
		userLabelView = (TextView)findViewById(ViewIds.planLabel);
		userView = (TextView)findViewById(ViewIds.planText);

		// Make sure we refresh status
		refreshStatus();
	}

	@Override
	protected void onResume()
	{
		// Flag 128 is raised only between onResume and onPause; onStop and onDestroy clear it
		// again, so each of the three exit paths leaves it cleared.
		MainApp.instance.setFlag(128, true);

		super.onResume();
	}

	@Override
	public void onPause()
	{
		MainApp.instance.setFlag(128, false);

		super.onPause();
	}

	@Override
	public void onStop()
	{
		MainApp.instance.setFlag(128, false);

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Closes any open dialog before the activity unregisters and goes away.
		dismissDialog();

		MainApp.instance.setFlag(128, false);

		MainApp.instance.setAboutActivity(null);

		super.onDestroy();
	}

	/**
	 * Reads only the settings and the view fields, so it works only after onCreate has found the
	 * views. With an active ticket, the license button is hidden and the coupon and user rows are
	 * shown; otherwise the reverse, each with its matching status string.
	 */
	public final void refreshStatus()
	{
		// Get license state
		UserSettings settings = MainApp.instance.getSettings();

		// Set view data
		ticketView.setText(settings.getCoupons());
		// Both texts are filled in either case; only their visibility depends on the ticket state.
		userView.setText(settings.getUsername());

		DebugLog.log("Active or not: " + settings.isTicketActive());
		if (settings.isTicketActive())
		{
			// Hide button
			licenseButton.setVisibility(View.GONE);

			// Show status
			statusView.setText(StringIds.licenseActive);

			// Show fields
			ticketLabelView.setVisibility(View.VISIBLE);
			ticketView.setVisibility(View.VISIBLE);
			userLabelView.setVisibility(View.VISIBLE);
			userView.setVisibility(View.VISIBLE);
		}
		else
		{
			// Show default layout (no license)
			licenseButton.setVisibility(View.VISIBLE);
			statusView.setText(StringIds.licenseInactive);

			// Hide fields
			ticketLabelView.setVisibility(View.GONE);
			ticketView.setVisibility(View.GONE);
			userLabelView.setVisibility(View.GONE);
			userView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == licenseButton)
		{
			startActivity(new Intent(this, LicensingActivity.class));

			// startActivity returns at once without waiting for the license screen, so this
			// refresh shows the settings as they stand before that screen has run.
			refreshStatus();
		}
		else if (v == siteLinkView)
		{
			// Site and feedback URLs come from string resources and open through ACTION_VIEW in
			// whichever app handles them.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringIds.siteUrl)));
			startActivity(intent);
		}
		else if (v == feedbackLinkView)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringIds.feedbackUrl)));
			startActivity(intent);
		}
		else if (v == iconView)
		{
			ShowAboutDialog showAbout = new ShowAboutDialog(this);

			// Show us after a small delay
			Handler handler = new Handler();
			// A Handler made with no arguments posts to the current thread's looper; onClick runs
			// on the UI thread, so ShowAboutDialog runs there 1000 ms later.
			handler.postDelayed(showAbout, 1000);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		DebugLog.log("Welcome dismissed");
		// Clears the field the same way onDestroy does.
		dismissDialog();
	}

	private void dismissDialog()
	{
		// The null check turns any call after the dialog is gone into a no-op.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}
}
