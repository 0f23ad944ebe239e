/*
 * Builds a popup's contents by hand. setData clears a vertical layout and refills it with rows of
 * twelve coloured cells, one per rating, followed by one text line per name and value. showAt
 * centres the window over a view. The window is created once, focusable, at nine tenths of the
 * margins' width, and is reused for each new data set.
 */
package com.synenex.easyfit.lib.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup over the day screen: one cell per quarter hour coloured by its rating, then one row per
 * activity level with its time and calories.
 */
public final class SampleGridPopup
{
	/** Cell colours for ratings -1 (no data) and 0 to 4. */
	private static final int[] ratingColors = { 0xFF424242, 0xFFB0BEC5, 0xFF4FC3F7, 0xFF66BB6A, 0xFFFFCA28, 0xFFEF5350 };
	/**
	 * With 96 quarter hours, a full day fills 8 rows of 12 cells.
	 */
	private static final int cellsPerRow = 12;

	private final Activity activity;
	private final LinearLayout content;
	private final PopupWindow window;

	public SampleGridPopup(Activity activity, ViewGroup rootView, Rect margins)
	{
		this.activity = activity;
		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(0xEE212121);
		content.setPadding(8, 8, 8, 8);
		// Integer maths: a margin width of 1000 gives 900 pixels, and the height follows the
		// content. The final true makes the window focusable.
		window = new PopupWindow(content, margins.width() * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	/**
	 * ratings holds a rating per quarter hour; names and values hold the level times and calories,
	 * the level rows first and their total last.
	 */
	public void setData(int[] ratings, String[] names, String[] values)
	{
		content.removeAllViews();
		LinearLayout row = null;
		for (int i = 0; i < ratings.length; i++)
		{
			// A new row starts at cells 0, 12, 24 and so on, so cell 13 lands second in the second
			// row.
			if (i % cellsPerRow == 0)
			{
				row = new LinearLayout(activity);
				content.addView(row);
			}
			View cell = new View(activity);
			// The +1 shift maps rating -1 to the first colour and rating 4 to the last. A rating
			// outside -1 to 4 falls outside the array.
			cell.setBackgroundColor(ratingColors[ratings[i] + 1]);
			// Each cell has a fixed size of 16 by 16 with a margin of 1 on every side.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(16, 16);
			params.setMargins(1, 1, 1, 1);
			row.addView(cell, params);
		}
		for (int i = 0; i < names.length; i++)
		{
			TextView line = new TextView(activity);
			// names and values are read at the same index, so values must hold at least as many
			// entries as names.
			line.setText(names[i] + "   " + values[i]);
			// The first five lines take the colours of ratings 0 to 4; the total and any later
			// line are white.
			line.setTextColor(i < 5 ? ratingColors[i + 1] : Color.WHITE);
			content.addView(line);
		}
	}

	public void showAt(View rootView)
	{
		window.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}

	public void dismiss()
	{
		window.dismiss();
	}
}
