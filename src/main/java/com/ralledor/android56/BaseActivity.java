/*
 * Base activity that locks the screen to portrait when created, and on each start records its own
 * class name in the application object so BaseApplication.getStartFrom can tell which screen ran
 * last.
 */
package com.ralledor.android56;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class BaseActivity extends Activity {
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// The cast assumes the manifest's application class is BaseApplication; with any other
		// class it throws ClassCastException.
		BaseApplication app = (BaseApplication)getApplication();		
		app.setPrevActivityName(this.getClass().getName());
	}

	public void showProgressDialog(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		progressDialog = ProgressDialog.show(context, title, message,
				indeterminate);
	}

}
