/*
 * Builds a titleless dialog in code as one row holding an indeterminate spinner followed by the
 * message text; the back key can dismiss it.
 */
package com.ralledor.android56.component;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small dialog with a spinner and a message.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, String message) {
		super(context);
		// Window features must be requested before setContentView, so this call stays ahead of
		// building the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Padding values are raw pixels, not dp.
		layout.setPadding(24, 24, 24, 24);
		layout.addView(new ProgressBar(context));
		TextView tvMessage = new TextView(context);
		tvMessage.setText(message);
		tvMessage.setPadding(16, 0, 0, 0);
		layout.addView(tvMessage);
		setContentView(layout);
		setCancelable(true);
	}
}
