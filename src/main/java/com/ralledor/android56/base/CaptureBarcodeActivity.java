/*
 * Has no screen of its own: onCreate launches the ZXing scanner, and onActivityResult forwards a
 * scanned code to the caller as a broadcast limited to this app's package, then always closes.
 */
package com.ralledor.android56.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 扫描条码，把结果(order_no)以broadcast_name广播给打开它的界面
 */
public class CaptureBarcodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new IntentIntegrator(this).initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// A cancelled scan or a result without contents sends nothing, so the caller only sees
		// this activity close.
		if (result != null && result.getContents() != null) {
			Intent it = new Intent(getIntent().getStringExtra("broadcast_name"));
			it.setPackage(getPackageName());
			it.putExtra("order_no", result.getContents());
			sendBroadcast(it);
		}
		finish();
	}
}
