/*
 * Runs the arrival-scan screen, where each order number is recorded against a chosen previous
 * station. On creation it binds the views and spinners, wires the button clicks and the Enter key
 * on the order field, and loads this scan type's pending rows from dao into a table. saveScan
 * writes a scan through dao.saveArrivalScan with the selected station, transfer mode, schedule and
 * optional vehicle and driver. It then puts the new row first in the shared list, so the table and
 * the count update without a reload. A broadcast receiver registered in onCreate fills the order
 * field from outside, and onDestroy unregisters it.
 */
package com.ralledor.android56.ems.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.component.SelectDialog;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ArrivalActivity extends ScanActivity implements OnClickListener {
	
	Button btnStation;
	Button btnAdd;
	Button btnRemove;
	Button btnCommit;
	Button btnVehicle;
	EditText txtGrossWeight;
	ImageView btn_title_left;
	TextView txt_main;
	
	SelectDialog stationDlg;
	SelectDialog vehicleDlg;
	
	String transfer_mode;		// 运输方式
	String transfer_mode_name;	// 运输方式名称
	/**
	 * Defaults to "01" until the schedule spinner reports a selection, and stays so when the
	 * layout has no schedule spinner.
	 */
	String schedule_no="01";	// 班次
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// scanType must be set before refreshListView, because the dao query filters by it;
		// getScanType is an overridable hook.
		scanType = getScanType();
		
		initViews(); 
		getTitlebar();	// 获取标题栏
		
		initListeners();
		// Runs after initViews because it writes to txtScanQty and binds the adapter to listView.
		refreshListView();
		
		/**获取即时更新数据*/
		IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo");
		// The action string must match the one checked in onReceive; onDestroy unregisters this
		// receiver.
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected int getContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.scan_activity_arrival;
	}
	
	protected String getScanType() {
		return SCAN_TYPE_ARRIVAL;
	}
	
	protected void initViews() {
		btnStation = (Button) this.findViewById(R.id.btn_station);
		btnAdd = (Button) this.findViewById(R.id.btn_add);
		btnRemove = (Button) this.findViewById(R.id.btn_remove);
		btnVehicle = (Button) this.findViewById(R.id.btn_vehicle);
		 
		pb = (ProgressBar) this.findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		txtStation = (EditText) this.findViewById(R.id.txt_station);
		txtOrderNo = (EditText) this.findViewById(R.id.txt_order_no);
		txtScanQty = (EditText) this.findViewById(R.id.txt_scan_qty);
		// The station and count fields are read-only; code fills them, not typing.
		txtStation.setEnabled(false);
		txtScanQty.setEnabled(false);
		 
		txtVehicle = (EditText) this.findViewById(R.id.txt_vehicle); 
		 
		
		Spinner spnTransferMode = (Spinner) this.findViewById(R.id.spn_transfer_mode);
		spnTransferMode.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				AtomicEntity item = (AtomicEntity) parent.getItemAtPosition(position);
				// transfer_mode and transfer_mode_name stay null until the spinner delivers a
				// selection callback.
				transfer_mode = item.getId();
				transfer_mode_name = item.getName();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		ArrayAdapter<AtomicEntity> transferModeAdapter = new ArrayAdapter<AtomicEntity>(this, android.R.layout.simple_spinner_item,
				MyContext.TRANSFER_MODES);
		spnTransferMode.setAdapter(transferModeAdapter);
		transferModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		/*班次*/
		Spinner spnScheduleNo = (Spinner) this.findViewById(R.id.spn_schedule_no);
		// The schedule spinner is optional in the layout; without it schedule_no keeps its
		// default.
		if (spnScheduleNo != null) {
			spnScheduleNo.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					AtomicEntity item = (AtomicEntity) parent.getItemAtPosition(position);
					schedule_no = item.getId();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			ArrayAdapter<AtomicEntity> scheduleAdapter = new ArrayAdapter<AtomicEntity>(this, android.R.layout.simple_spinner_item,
					MyContext.SCHEDULES);
			spnScheduleNo.setAdapter(scheduleAdapter);
			scheduleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

	protected void initListeners() {
		btnStation.setOnClickListener(this); 
		btnAdd.setOnClickListener(this); 
		btnRemove.setOnClickListener(this);
		// These two buttons are wired only when the field holds a view.
		if(btnCommit != null){
			btnCommit.setOnClickListener(this);
		}
		if(btnVehicle != null){
			btnVehicle.setOnClickListener(this);
		}
		// Enter in the order field is the usual path into saveScan.
		txtOrderNo.setOnKeyListener(enterKeyListener);
	}

	@Override
	public void onClick(View view) {
		if (view == btnAdd) {
			addScan();
		} else if (view == btnRemove) {
			removeScans();
		} else if (view == btnStation) {
			// Each dialog is created on first click and reused afterwards; it is bound to the
			// target field's id, a category key and dao.
			if (stationDlg == null) {
				stationDlg = new SelectDialog(this, R.id.txt_station, "station", dao);
			}
			stationDlg.show();
		} else if (view == btnVehicle) {
			if (vehicleDlg == null) {
				vehicleDlg = new SelectDialog(this, R.id.txt_vehicle, "vehicle", dao);
			}
			vehicleDlg.show();
		} else if (view == btnCommit) {
			commitScans();
		}else if (view == btnRemove) {
			removeScans();
		}
	}
	
	private View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				saveScan();
			}
			// Returning false leaves the key event unconsumed, so the field still handles it
			// normally.
			return false;
		}
	};

	@Override
	protected void saveScan() {
		String order_no = txtOrderNo.getText().toString();
		// A field holding only a newline is cleared and ignored rather than saved.
		if ("\n".equals(order_no)) {
			txtOrderNo.setText("");
			return;
		}
		order_no = Util.getNoStr(order_no);
		// A null from Util.getNoStr means no usable number, so the method returns silently and
		// keeps the field text.
		if (order_no == null) return;
		
		// The previous station is required; without it a toast is shown and nothing is saved.
		if (station == null) {
			Toast.makeText(this, "请指定到件的上一站!", Toast.LENGTH_SHORT).show();
			return;
		}
		long scan_time = System.currentTimeMillis();
		
		try {
			// The weight is zero when no weight field is bound; text that is not a number throws,
			// and the catch below drops the save.
			BigDecimal gross_weight = BigDecimal.ZERO;
			if (txtGrossWeight != null) {
				gross_weight = new BigDecimal(txtGrossWeight.getText().toString());
			}

			// Vehicle and driver are optional; when unset, null id and name are passed to dao.
			String v_id = null;
			String v_name = null;
			if (vehicle != null) {
				v_id = vehicle.getId();
				v_name = vehicle.getName();
			}
			
			String d_id = null;
			String d_name = null;
			if (driver != null) {
				d_id = driver.getId();
				d_name = driver.getName();
			}
			
			long id = dao.saveArrivalScan(order_no, gross_weight, transfer_mode, transfer_mode_name,
					scan_time, scanType, station.getId(), station.getName(), 
					v_id, v_name, d_id, d_name, schedule_no);
			
			// These keys match the from-keys in refreshListView, so a new row renders like the
			// loaded ones; "id" and "vehicle_name" are carried but not shown as columns.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", id);
			map.put("order_no", order_no);
			map.put("gross_weight", gross_weight);
			map.put("departure_station_name", station.getName());
			map.put("vehicle_name", v_name);
			map.put("scan_time", Util.formatDate(new Date(scan_time), "yyyy-MM-dd HH:mm"));
			// Inserting at index 0 puts the newest scan on top; list backs the adapter, so
			// notifying it redraws the table.
			list.add(0, map);
			tableAdapter.notifyDataSetChanged();
			
			txtOrderNo.setText("");
			
			// The count comes from the list size, e.g. 5 loaded rows plus one save shows 6.
			txtScanQty.setText("" + list.size());
			
		} catch (Exception ex) {
			// A failed save only logs; the order field is not cleared, so the user can retry.
			ex.printStackTrace();
		}

	}

	@Override
	protected void refreshListView() {
		// Replaces the list reference, so a new adapter is built over it rather than notifying the
		// old one.
		list = dao.listScans(null, scanType, "00"); 
		int size = list.size();
		// From-keys and view ids pair up by position: order_no→col_order_no, station
		// name→col_station, weight→col_gross_weight, time→col_scan_time.
		tableAdapter = new TplTableAdapter(this, list, 
				R.layout.scan_arrival_row, 
				new String[] {"order_no", "departure_station_name", "gross_weight", "scan_time"}, 
				new int[] {R.id.col_order_no, R.id.col_station, R.id.col_gross_weight, R.id.col_scan_time});
		
		listView.setAdapter(tableAdapter);
		
		txtScanQty.setText("" + size);
	}
	
	protected void getTitlebar() {
		txt_main = (TextView) this.findViewById(R.id.text_main);
		txt_main.setText("到件扫描");
		btn_title_left = (ImageView) this.findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		btn_title_left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	

	/**即时更新数据广播接收器*/
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			// Only fills the order field from the "order_no" extra; saving still needs Enter or a
			// button.
			if(intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo")){
				txtOrderNo.setText(intent.getExtras().getString("order_no"));
			};
		};
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

}
