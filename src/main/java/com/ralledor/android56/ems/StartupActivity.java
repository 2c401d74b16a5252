/*
 * Shows a splash screen for about three seconds. It then either finishes with result 1 when a
 * username is already known, or opens LoginActivity and passes its result back. A Timer thread
 * counts the seconds and hands off to a main-thread handler, which makes the choice.
 * onActivityResult relays the login outcome.
 */
package com.ralledor.android56.ems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.base.LoginActivity;

import java.util.Timer;
import java.util.TimerTask;

public class StartupActivity extends BaseActivity {

	/**
	 * Incremented only on the Timer thread.
	 */
	private int seconds = 0;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.lb_activity_startup);
		
		timer = new Timer();

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// The first run is at 0 ms, so seconds becomes 1, 2 and 3 at 0, 1 and 2 s, and
				// passes 3 on the fourth run, about 3 s in. cancel stops any later runs.
				seconds++;
				if (seconds > 3) {
					timer.cancel();
					// The choice is handed to handler, which runs on the main thread it was
					// created on, instead of acting on the Timer thread.
					handler.sendEmptyMessage(256);
				}
			}
		};

		timer.schedule(timerTask, 0, 1000);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 256) {
				
				// A null username means no one is logged in. Login starts with request code 1,
				// which onActivityResult matches.
				if (MyContext.obj().getUsername() == null) {
					Intent it = new Intent(StartupActivity.this, LoginActivity.class);
					startActivityForResult(it, 1);
				} else {					
					StartupActivity.this.setResult(1);
					StartupActivity.this.finish();				
				}
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		// Left before the count ends: no login and no result from a closed splash.
		timer.cancel();
		handler.removeMessages(256);
		super.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results of 1 or more are relayed. RESULT_OK (-1) and RESULT_CANCELED (0) both fail
		// this check and leave the splash open.
		if (requestCode == 1 && resultCode >= 1) {
			setResult(resultCode);
			finish();
		}
	}

}
