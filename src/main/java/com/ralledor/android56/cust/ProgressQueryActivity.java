/*
 * Lets the user type or scan a waybill number and opens the tracking result screen for it.
 * ScanBarcodeClick starts CaptureBarcodeActivity and passes it a broadcast action name. The
 * receiver registered in onCreate listens for that action and copies its "order_no" extra into the
 * number field. Clicking the field checks that it holds text and then sends it as the "order_no"
 * extra to ProgressQueryResultActivity. onDestroy unregisters the receiver, so it is registered
 * for exactly the activity's lifetime.
 */
package com.ralledor.android56.cust;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.R;
import com.ralledor.android56.base.CaptureBarcodeActivity;
import com.ralledor.android56.component.CustomLabelEditView;
import com.ralledor.android56.util.StringHelper;

public class ProgressQueryActivity extends BaseActivity
{

	private CustomLabelEditView deliveryOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be installed after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.lb_activity_progress_query);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lb_titlebar_common);
		
		TextView textViewTitle = (TextView)findViewById(R.id.tv_common_title);
		textViewTitle.setText("运单查询");			
		ImageView imageButton = (ImageView)findViewById(R.id.iv_common_return);
		imageButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {			
				finish();
			}
		});
		
		deliveryOrder = (CustomLabelEditView)findViewById(R.id.cle_delivery_orderno);		
		deliveryOrder.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// A null or empty number shows a toast and starts nothing; any other text is
				// passed on unchecked.
				if(StringHelper.IsNullOrEmpty(deliveryOrder.getText()))
				{
					Toast.makeText(ProgressQueryActivity.this, "请输入有效的运单号码。", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent it = new Intent(ProgressQueryActivity.this,ProgressQueryResultActivity.class);
					it.putExtra("order_no", deliveryOrder.getText());
					ProgressQueryActivity.this.startActivity(it);
				}				
			}
		});				
		// The scanned number (see ScanBarcodeClick) comes back in the broadcast extra "order_no".
		IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.orderProgress");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * Receives the scan result and replaces the field text with the string extra "order_no" from
	 * the broadcast's extras.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			deliveryOrder.setText(intent.getExtras().getString("order_no"));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver must be unregistered before the
		// activity goes away.
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * 扫描条码
	 */
	public void ScanBarcodeClick(View view)
	{
		Intent it = new Intent(this,CaptureBarcodeActivity.class);
		// This action name must match the IntentFilter in onCreate, or the scanned number never
		// reaches the receiver.
		it.putExtra("broadcast_name", "com.ralledor.broadcast.orderProgress");
		startActivity(it);		
	}
}
