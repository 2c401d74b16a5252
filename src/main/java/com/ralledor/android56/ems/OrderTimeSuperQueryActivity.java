/*
 * Collects detailed filter criteria for the pickup-timing list and returns them to the calling
 * screen as a serializable map. Tapping the order number field opens the barcode scanner, whose
 * result arrives through a broadcast that this screen registers for in onCreate and unregisters in
 * onDestroy. Date fields are filled from date pickers as yyyy-MM-dd text. onSuperQueryClick turns
 * the entered fields into query keys, adds a default date filter when none are given, sets result
 * code 1 and finishes.
 */
package com.ralledor.android56.ems;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.base.CaptureBarcodeActivity;
import com.ralledor.android56.component.CustomLabelCombo;
import com.ralledor.android56.component.CustomLabelEditView;
import com.ralledor.android56.util.DatetimeHelper;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTimeSuperQueryActivity extends BaseActivity {

	/**
	 * Receives the scanner's broadcast and copies its "order_no" extra into the order number
	 * field.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		// 当他接受到广播的时候，就会触发onReceive()方法
		@Override
		public void onReceive(Context context, Intent intent) {
			cleDeliveryOrderNo.setText(intent.getExtras().getString("order_no"));
		}
	};
	
	private Intent intent;
	private CustomLabelEditView cleDeliveryOrderNo;
	private CustomLabelEditView cleStartDate;
	private CustomLabelEditView cleEndDate;
	private CustomLabelCombo ccGetTimeRate;
	private CustomLabelCombo ccReceiveTimeRate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lb_activity_filt_order_time);
		
		this.intent = getIntent();
		cleDeliveryOrderNo = (CustomLabelEditView) findViewById(R.id.cle_delivery_orderno);
		cleStartDate = (CustomLabelEditView) findViewById(R.id.cle_start_date);
		cleEndDate = (CustomLabelEditView) findViewById(R.id.cle_end_date);
		ccGetTimeRate = (CustomLabelCombo) findViewById(R.id.cc_get_time_rate);
		ccReceiveTimeRate = (CustomLabelCombo) findViewById(R.id.cc_receive_time_rate);
		
		//扫码事件处理
		cleDeliveryOrderNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(OrderTimeSuperQueryActivity.this,CaptureBarcodeActivity.class);
				// The broadcast name handed to the scanner is the same action the receiver is
				// registered for, so the scanned number comes back to this screen.
				it.putExtra("broadcast_name", "com.ralledor.broadcast.newOrder.yongTuo");
				OrderTimeSuperQueryActivity.this.startActivity(it);
			}
			
		});
		
		//开始日期选择事件处理
		cleStartDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 获取当前日期
				Calendar c = Calendar.getInstance();
				
				DatePickerDialog dpd = new DatePickerDialog(OrderTimeSuperQueryActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// 取得日期选择组件所选择的日期
						String strDate = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
						cleStartDate.setText(strDate);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dpd.show();
			}
		});
		
		//结束日期选择事件处理
		cleEndDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 获取当前日期
				Calendar c = Calendar.getInstance();
				// 创建日期选择对话框
				DatePickerDialog dpd = new DatePickerDialog(OrderTimeSuperQueryActivity.this, new DatePickerDialog.OnDateSetListener() {
					// 覆写事件
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// 取得日期选择组件所选择的日期
						String strDate = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
						cleEndDate.setText(strDate);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dpd.show();
			}
		});
		
		
		//设置接单时效下拉框数据,描述选项、选项值
		ccGetTimeRate.setItemData(getResources().getStringArray(R.array.order_time_effect), getResources().getStringArray(
						R.array.order_time_effect_value));
		//设置揽件时效下拉框数据,描述选项、选项值
		ccReceiveTimeRate.setItemData(getResources().getStringArray(R.array.order_time_effect), getResources().getStringArray(
				R.array.order_time_effect_value));
		
		//用于接收扫描时广播发送的信息的过滤器
    	IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo");
    	// 注册一个广播接收器，刚刚建立的
    	registerReceiver(broadcastReceiver, intentFilter);
	}
	
	public void onSuperQueryClick(View v){
		try {
			JSONObject param = new JSONObject();
			String deliveryNo = cleDeliveryOrderNo.getText();
			if (!StringHelper.IsNullOrEmpty(deliveryNo)) {
				param.put("order_no", deliveryNo);
			}
			String startDate = cleStartDate.getText();
			if (!StringHelper.IsNullOrEmpty(startDate)) {
				// The start date is parsed as yyyy-MM-dd and sent as epoch milliseconds inside a
				// "$Date{...}" string, as the list screen expects.
				param.put("order_date_ge", "$Date{"+ (DatetimeHelper.DateOfString(startDate, "yyyy-MM-dd")).getTime() + "}");
			} 
			String endDate = cleEndDate.getText();
			if (!StringHelper.IsNullOrEmpty(endDate)) {
				param.put("order_date_le", "$Date{"+ (DatetimeHelper.DateOfString(endDate, "yyyy-MM-dd")).getTime() + "}");
			}
			// With no field filled, the same default date filter as the list screen is used so the
			// query is never empty.
			if (param.length() == 0) {
				Date date = DatetimeHelper.AddDateDays(DatetimeHelper.GetDate(), -OrderTimeActivity.days);
				param.put("order_date_ge", "$Date{" + date.getTime() + "}");
			}
			
			Bundle bundle = new Bundle();
			// The JSON is sent as a HashMap because a Bundle needs a Serializable; the list screen
			// converts it back to JSON.
			bundle.putSerializable("param", (HashMap<String, Object>)Util.toMap(param));
			intent.putExtras(bundle);
			// Result code 1 is the value OrderTimeActivity checks before applying the filter; the
			// launching intent is reused as the result carrier.
			this.setResult(1, intent);//设置返回数据
			this.finish();//关闭Activity
			
		} catch (JSONException e) {
			// On a JSON error the trace is printed and the screen stays open without setting a
			// result.
			e.printStackTrace();
		}
	}
	//activity被销毁时引发 
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate, so it lives only as long as this
		// screen.
		super.onDestroy();
		// 注销广播接收器广播
		unregisterReceiver(broadcastReceiver);
	}
}
