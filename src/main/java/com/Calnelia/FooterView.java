/*
 * Builds one centered row holding a small spinner and a text, then swaps the two by a status
 * number. The constructor always ends on status 0. Callers reach the row as the first child.
 */
package com.Calnelia;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The footer cell of the list and search grids. Its first child is the row whose bottom margin
 * the callers stretch while the footer is pulled. Status 0 asks to pull, 1 to release and 2 shows
 * that the next page is loading.
 */
public class FooterView extends LinearLayout {
	private ProgressBar progress;
	private TextView text;

	public FooterView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER);
		// This is 12 dp in pixels. At density 1 it gives 12 px, and at density 2 it gives 24 px.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		row.setPadding(0, pad, 0, pad);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(GONE);
		text = new TextView(context);
		row.addView(progress);
		row.addView(text);
		// The row is always child 0, which is the view whose margin the callers stretch.
		addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setStatus(0);
	}

	public void setStatus(int status) {
		progress.setVisibility(status == 2 ? VISIBLE : GONE);
		// Any status other than 1 or 2 shows the same text as 0, and only 2 shows the spinner.
		text.setText(status == 2 ? R.string.loading : status == 1 ? R.string.refresh_loadmore : R.string.refresh_load);
	}
}
