/*
 * Collects advanced order filters and hands them back to the screen that started this one. The
 * order number can be typed or filled by a barcode scan. Tapping the field opens
 * CaptureBarcodeActivity with a broadcast action, and the receiver registered in onCreate and
 * unregistered in onDestroy writes the broadcast's order_no into the field. Date fields are filled
 * through DatePickerDialog. onSuperQueryClick gathers every nonblank field into a JSONObject,
 * converts it to a map and returns it with result code 1 on the launching intent.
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
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.CustomLabelCombo;
import com.ralledor.android56.component.CustomLabelEditView;
import com.ralledor.android56.util.DatetimeHelper;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryOrderSuperModeActivity extends BaseActivity {

	private ClearEditText cetOrginPartName; // 发货方名称
	private ClearEditText cetDestPartName; // 收货方名称
	private CustomLabelEditView cleDeliveryOrderNo; // 运单号
	private CustomLabelEditView cleStartDate; // 开始日期
	private CustomLabelEditView cleEndDate; // 结束日期
	private CustomLabelCombo ccOrderStatus; // 运单状态

	/**
	 * The launching intent; its extras are read for the options, and the result is put back on it.
	 */
	private Intent intent;
	private String isNeedStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lb_activity_filt_query_order);

		intent = getIntent();
		cleDeliveryOrderNo = (CustomLabelEditView) findViewById(R.id.cle_delivery_orderno);
		ccOrderStatus = (CustomLabelCombo) findViewById(R.id.cc_order_status);
		cetOrginPartName = (ClearEditText) findViewById(R.id.cet_orgin_party_name);
		cetDestPartName = (ClearEditText) findViewById(R.id.cet_dest_party_name);
		cleStartDate = (CustomLabelEditView) findViewById(R.id.cle_start_date);
		cleEndDate = (CustomLabelEditView) findViewById(R.id.cle_end_date);
		
		cleDeliveryOrderNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(QueryOrderSuperModeActivity.this,
						CaptureBarcodeActivity.class);
				// The action name must match the IntentFilter registered below, or the scanned
				// number never reaches the field.
				it.putExtra("broadcast_name",
						"com.ralledor.broadcast.newOrder.yongTuo");
				startActivity(it);
			}

		});

		// 开始日期
		cleStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();

				DatePickerDialog dpd = new DatePickerDialog(
						QueryOrderSuperModeActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// DatePicker months start at 0, so month 0 and day 5 become "01"
								// and "05". This yyyy-MM-dd form is the pattern onSuperQueryClick
								// parses back.
								String strDate = String.format("%d-%02d-%02d", year,
										monthOfYear + 1, dayOfMonth);
								cleStartDate.setText(strDate);
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DATE));
				dpd.show();

			}
		});

		// 结束日期
		cleEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				DatePickerDialog dpd = new DatePickerDialog(
						QueryOrderSuperModeActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								String strDate = String.format("%d-%02d-%02d", year,
										monthOfYear + 1, dayOfMonth);
								cleEndDate.setText(strDate);
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DATE));
				dpd.show();
			
			}
		});

		IntentFilter intentFilter = new IntentFilter(
				"com.ralledor.broadcast.newOrder.yongTuo");
		// Paired with the unregister in onDestroy; the receiver lives as long as this screen.
		registerReceiver(broadcastReceiver, intentFilter);

		//如果from_MTOD=yes,则说明是"我的运单"界面调用的高级查询界面
		if (intent.getStringExtra("from_MTOD") != null) {
			if (intent.getStringExtra("from_MTOD").equals("yes")) {
				cleStartDate.setVisibility(View.GONE);
				cleEndDate.setVisibility(View.GONE);
				
				// 运单状态下拉列表
				ccOrderStatus.setItemData(getResources().getStringArray(R.array.my_order_status),
						getResources().getStringArray(R.array.my_order_status_value));
			}
		} else {
			// 运单状态下拉列表
			ccOrderStatus.setItemData(getResources().getStringArray(R.array.order_status),
					getResources().getStringArray(R.array.order_status_value));
		}

	}

	/**
	 * 高级查询
	 * 
	 * @param v
	 */
	public void onSuperQueryClick(View v) {

		try {
			JSONObject param = new JSONObject();

			//运单号
			String deliveryNo = cleDeliveryOrderNo.getText();
			// Blank fields are left out so they do not narrow the query.
			if (!StringHelper.IsNullOrEmpty(deliveryNo)) {
				param.put("order_no", deliveryNo);
			}
			
			// 运单状态
			String orderStatus = ccOrderStatus.getValue();
			if (!StringHelper.IsNullOrEmpty(orderStatus)) {
				param.put("status", orderStatus);
			}

			//发货方
			String orginPartyName = cetOrginPartName.getText().toString();
			if (!StringHelper.IsNullOrEmpty(orginPartyName)) {
				param.put("origin_party_name_like", orginPartyName);
			}
			
			//收货方
			String destPartyName = cetDestPartName.getText().toString();
			if (!StringHelper.IsNullOrEmpty(destPartyName)) {
				param.put("dest_party_name_like", destPartyName);
			}

			// 开始日期
			String startDate = cleStartDate.getText();
			if (!StringHelper.IsNullOrEmpty(startDate)) {
				// Sent as "$Date{" plus the epoch milliseconds of the parsed yyyy-MM-dd text plus
				// "}".
				param.put("order_date_ge", "$Date{"
						+ DatetimeHelper.DateOfString(startDate, "yyyy-MM-dd")
								.getTime() + "}");
			}
			
			//结束日期
			String endDate = cleEndDate.getText();
			if (!StringHelper.IsNullOrEmpty(endDate)) {
				param.put("order_date_le", "$Date{"
						+ DatetimeHelper.DateOfString(endDate, "yyyy-MM-dd")
								.getTime() + "}");
			}
			
			//未填写/选择任何查询条件时，根据needStatus决定是否默认按状态000查询
			if (param.length() == 0) {  
				// This only runs when no filter was entered. "yes" adds status 000, the same
				// default the simple search uses; with no needStatus extra, the map stays empty.
				isNeedStatus = intent.getStringExtra("needStatus");
				if (isNeedStatus != null) {
					if (isNeedStatus.equals("no") || isNeedStatus == "no") {
						this.finish();
					} else if (isNeedStatus.equals("yes") || isNeedStatus == "yes") {
						param.put("status", "000");
					}
				}
			}
			
			Bundle bundle = new Bundle();
			// The JSON filter is converted to a map and cast to HashMap so it can travel as a
			// Serializable extra.
			bundle.putSerializable("param", (HashMap<String, Object>) Util.toMap(param));
			intent.putExtras(bundle);
			// Result code 1 is what QueryOrderActivity checks before reading "param".
			setResult(1, intent);
			this.finish();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects the broadcast to carry an "order_no" extra.
			cleDeliveryOrderNo.setText(intent.getExtras().getString("order_no"));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the receiver registered in onCreate.
		unregisterReceiver(broadcastReceiver);
	}
}
