/*
 * Dispatch scanning screen: the user picks a next station, which is required, and optionally a
 * vehicle, a transfer mode and a schedule number. Each order number confirmed with Enter is then
 * saved through the dao as a scan of the type given by getScanType and put at the top of a table.
 * onCreate reads getScanType once, and its value drives both the listing in refreshListView and
 * the type passed to saveIssueScan, so overriding it changes which scans this screen lists and
 * saves. Several optional views are null-checked, so the same code runs when they are absent. A
 * receiver for order broadcasts lives from onCreate to onDestroy.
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
import android.view.View.OnKeyListener;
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IssueActivity extends ScanActivity implements
		OnClickListener {

	/**
	 * transfer_mode and its name stay null until the transfer-mode spinner reports a selection;
	 * schedule_no starts at "01" and keeps that value when the layout has no schedule spinner.
	 */
	String transfer_mode, transfer_mode_name, schedule_no = "01";
	/**
	 * Each dialog is built on the first tap of its button and then reused.
	 */
	SelectDialog vehicleDlg, stationDlg;

	Button btnStation, btnAdd, btnRemove, btnCommit, btnVehicle;
	/**
	 * While this is null, saveScan sends a null bag number.
	 */
	EditText txtBagNo;
	ImageView btn_title_left;
	TextView txt_main;
	private OnKeyListener enterKeyListener = new OnKeyListener() // 订单号回车事件
	{

		// Returning false lets the EditText still handle the key.
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				saveScan(); // 添加扫描
			}
			return false;
		}

	};

	protected int getContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.scan_activity_issue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read through a method so a subclass can supply another type; it must be set before
		// refreshListView, which filters by it.
		scanType = getScanType();
		initViews();
		getTitlebar();
		initListeners();
		refreshListView();

		// 动态注册广播接收器
		IntentFilter intentFilter = new IntentFilter(
				"com.ralledor.broadcast.newOrder.yongTuo");
		this.registerReceiver(broadcastReceiver, intentFilter);
	}

	protected String getScanType() {
		return SCAN_TYPE_ISSUE;
	}

	protected void initViews() {

		btnStation = (Button) findViewById(R.id.btn_station);
		btnAdd = (Button) findViewById(R.id.btn_add);
		btnRemove = (Button) findViewById(R.id.btn_remove);
		btnVehicle = (Button) findViewById(R.id.btn_vehicle);

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		txtStation = (EditText) findViewById(R.id.txt_station);
		txtOrderNo = (EditText) findViewById(R.id.txt_order_no);
		txtScanQty = (EditText) findViewById(R.id.txt_scan_qty);

		// The station is only set through the select dialog, so its text field is disabled; the
		// count field is display-only.
		txtStation.setEnabled(false);
		txtScanQty.setEnabled(false);

		txtVehicle = (EditText) findViewById(R.id.txt_vehicle);

		// 发件方式下拉列表
		Spinner spnTransferMode = (Spinner) findViewById(R.id.spn_transfer_mode);

		// Stores the selected entity's id as the mode code and its name as the label; both are
		// passed with every saved scan.
		spnTransferMode.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				AtomicEntity e = (AtomicEntity) parent
						.getItemAtPosition(position);
				transfer_mode = e.getId();
				transfer_mode_name = e.getName();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// ArrayAdapter labels each item with its toString, and the items are the AtomicEntity
		// objects in MyContext.TRANSFER_MODES, which is why getItemAtPosition can be cast to
		// AtomicEntity.
		ArrayAdapter<AtomicEntity> transferModeAdapter = new ArrayAdapter<AtomicEntity>(this,
				android.R.layout.simple_spinner_item, MyContext.TRANSFER_MODES);

		spnTransferMode.setAdapter(transferModeAdapter);
		transferModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 调度顺序下拉列表
		Spinner spnScheduleNo = (Spinner) findViewById(R.id.spn_schedule_no);

		// The schedule spinner is optional in the layout; without it schedule_no stays at its
		// default.
		if (spnScheduleNo != null) {
			spnScheduleNo.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					AtomicEntity e = (AtomicEntity) parent
							.getItemAtPosition(position);
					schedule_no = e.getId();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});

			ArrayAdapter<AtomicEntity> scheduleAdapter = new ArrayAdapter<AtomicEntity>(
					this, android.R.layout.simple_spinner_item,
					MyContext.SCHEDULES);

			spnScheduleNo.setAdapter(scheduleAdapter);
			scheduleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

	protected void initListeners() {
		btnStation.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnRemove.setOnClickListener(this);
		// Only buttons that are not null get a listener.
		if (btnCommit != null)
			btnCommit.setOnClickListener(this);
		if (btnVehicle != null)
			btnVehicle.setOnClickListener(this);
		txtOrderNo.setOnKeyListener(enterKeyListener);
	};

	@Override
	public void onClick(View v) {
		if (v == btnAdd) {
			addScan();
		} else if (v == btnRemove) {
			removeScans();
		} else if (v == btnStation) {
			if (stationDlg == null)
				stationDlg = new SelectDialog(this, R.id.txt_station, "station",
						dao);
			stationDlg.show();
		} else if (v == btnVehicle) {
			if (vehicleDlg == null)
				vehicleDlg = new SelectDialog(this, R.id.txt_vehicle, "vehicle",
						dao);
			vehicleDlg.show();
		} else if (v == btnCommit) {
			commitScans();
		} else if (v == btnRemove) {
			removeScans();
		}
	}

	@Override
	protected void saveScan() {

		String order_no = txtOrderNo.getText().toString();
		// A field holding only a newline is cleared, and nothing is saved.
		if ("\n".equals(order_no)) {
			txtOrderNo.setText("");
		} else {
			order_no = Util.getNoStr(order_no);
			if (order_no != null) {
				// The next station is required; without it a toast asks for it, and the order
				// number stays in the field.
				if (station == null) {
					Toast.makeText(this, "请指定发件的下一站!", Toast.LENGTH_SHORT)
							.show();
				} else {

					long scan_time = System.currentTimeMillis();
					try {
						String bag_no = null;
						if (txtBagNo != null) {
							bag_no = txtBagNo.getText().toString();
						}

						// Vehicle and driver are optional; when unset, their ids and names go to
						// the dao as null.
						String v_id = null, v_name = null;
						if (vehicle != null) {
							v_id = vehicle.getId();
							v_name = vehicle.getName();
						}

						String d_id = null, d_name = null;
						if (driver != null) {
							d_id = driver.getId();
							d_name = driver.getName();
						}
						// Arguments are positional: order number, bag, transfer mode code and
						// name, time, scan type, station id and name, vehicle id and name, driver
						// id and name, then schedule number.
						long id = dao.saveIssueScan(order_no, bag_no,
								transfer_mode, transfer_mode_name, scan_time,
								this.scanType, station.getId(),
								station.getName(), v_id, v_name, d_id, d_name,
								schedule_no);
						Map<String, Object> map = new HashMap<String, Object>();

						map.put("id", id);
						map.put("order_no", order_no);
						map.put("bag_no", bag_no);
						map.put("arrival_station_name", station.getName());
						// vehicle_name and id are kept in the row map but are not among the
						// adapter's displayed keys.
						map.put("vehicle_name", v_name);
						map.put("scan_time", Util.formatDate(new Date(scan_time), "yyyy-MM-dd HH:mm"));
						// Newest first without a reload from the dao.
						list.add(0, map);
						tableAdapter.notifyDataSetChanged();
						txtOrderNo.setText("");
						txtScanQty.setText("" + list.size());
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}
		}

	}

	@Override
	protected void refreshListView() {
		// Lists scans of the current scanType with status code "00"; keys and view ids pair up by
		// index, so arrival_station_name fills col_station.
		list = dao.listScans(null, scanType, "00");
		int size = list.size();
		tableAdapter = new TplTableAdapter(
				this,
				list,
				R.layout.scan_issue_row,
				new String[] { "order_no", "bag_no", "arrival_station_name",
						"scan_time" }, new int[] { R.id.col_order_no,
						R.id.col_bag_no, R.id.col_station, R.id.col_scan_time });
		listView.setAdapter(tableAdapter);

		txtScanQty.setText("" + size);
	}

	protected void getTitlebar() {
		txt_main = (TextView) findViewById(R.id.text_main);
		txt_main.setText("发件扫描");
		btn_title_left = (ImageView) findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		btn_title_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	// 广播接收器
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.ralledor.broadcast.newOrder.yongTuo")) {
				// Only fills the order field; saving still needs saveScan.
				txtOrderNo.setText(intent.getStringExtra("order_no"));
			}
		}
	};

	/**
	 * Unregisters the receiver registered in onCreate.
	 */
	public void onDestroy() {
		super.onDestroy();

		// 取消注册广播接收器
		this.unregisterReceiver(broadcastReceiver);
	}

}
