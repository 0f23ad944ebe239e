/*
 * Wraps a themed Dialog built from the choice layout, with setters for the title, icon, message,
 * button text and two radio options. Clicks on its confirm button go to the listener given at
 * construction. The caller sets the content, calls show, reads the result with getChosenOption and
 * closes with dismiss. dismiss nulls the dialog, so any later call that touches it throws
 * NullPointerException.
 */
package com.synenex.easyfit.lib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.debug.DebugLog;

public final class ChoiceDialog
{
	private Dialog dialog;
	private Button confirmButton;
	/**
	 * A stored number with no link to the radio buttons; only setSelection and getSelection touch
	 * it.
	 */
	private int selection;

	public ChoiceDialog(Activity parent, View.OnClickListener confirmListener)
	{
		dialog = DebugLog.createThemedDialog(parent);
		dialog.setContentView(LayoutIds.choiceDialog);

		// Init views
		confirmButton = (Button)dialog.findViewById(ViewIds.confirmButton);
		confirmButton.setOnClickListener(confirmListener);
	}

	public void show()
	{
		dialog.show();
	}

	public void dismiss()
	{
		dialog.dismiss();
		dialog = null;
	}

	public void setSelection(int value)
	{
		selection = value;
	}

	public void setTitle(int resId)
	{
		((TextView)dialog.findViewById(ViewIds.dialogTitle)).setText(resId);
	}

	public void setIcon(int resId)
	{
		((ImageView)dialog.findViewById(ViewIds.dialogIcon)).setImageResource(resId);
	}

	public void setMessage(int resId)
	{
		((TextView)dialog.findViewById(ViewIds.dialogMessage)).setText(resId);
	}

	public void setButtonText(int resId)
	{
		((TextView)dialog.findViewById(ViewIds.dialogButtonText)).setText(resId);
	}

	/**
	 * With enabled false, the whole radio group is hidden and both ids are ignored.
	 */
	public void setRadioOptions(boolean enabled, int resIdA, int resIdB)
	{
		if (enabled)
		{
			RadioButton optionA = (RadioButton)dialog.findViewById(ViewIds.optionFirst);
			RadioButton optionB = (RadioButton)dialog.findViewById(ViewIds.optionSecond);

			optionA.setText(resIdA);
			optionB.setText(resIdB);
		}
		else
		{
			RadioGroup selectOption = (RadioGroup)dialog.findViewById(ViewIds.optionGroup);
			selectOption.setVisibility(View.GONE);
		}
	}

	public Button getConfirmButton()
	{
		return confirmButton;
	}

	public int getSelection()
	{
		return selection;
	}

	/**
	 * Returns 1 when the first option is checked and 2 otherwise, including when neither is
	 * checked or the group is hidden.
	 */
	public int getChosenOption()
	{
		RadioButton option1 = (RadioButton)dialog.findViewById(ViewIds.optionFirst);
		return option1.isChecked() ? 1 : 2;
	}
}
