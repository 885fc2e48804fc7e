/*
 * Shows a horizontal panel on a dark frame with a 36x36 spinner and a large centered "Loading..."
 * label; the getters let callers change either after construction.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PapayaLoadingView extends LinearLayout {
	private ProgressBar _progressBar;
	private TextView _textView;
	
	public PapayaLoadingView(Context context) {
		super(context);
		setupViews(context);
	}
	
	private void setupViews(Context context) {
		_progressBar = new ProgressBar(context);
		_textView = new TextView(context, null, android.R.attr.textAppearanceLarge);
		_textView.setBackgroundColor(0);
		
		_textView.setText("Loading...");
		_textView.setGravity(Gravity.CENTER);
		this.setBackgroundResource(android.R.drawable.alert_dark_frame);
		// The spinner gets a 5-pixel margin on all sides, and the label fills the panel's height
		// so that its centered gravity lines it up with the spinner.
		LayoutParams params = new LayoutParams(36, 36);
		params.setMargins(5, 5, 5, 5);
		addView(_progressBar, params);
		params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		params.setMargins(0, 0, 5, 0);
		addView(_textView, params);
	}

	public ProgressBar getProgressBar() {
		return _progressBar;
	}

	public TextView getTextView() {
		return _textView;
	}
}
