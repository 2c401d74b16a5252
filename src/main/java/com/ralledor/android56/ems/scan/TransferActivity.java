/*
 * Transfer-scan screen: the user picks a carrier and optionally a carrier station through
 * SelectDialog pop-ups, then enters order numbers that are saved one by one as transfer scans.
 * Most state, including dao, list, tableAdapter, listView, carrier, carrierStation, contactName
 * and phones, is inherited from ScanActivity. onCreate fixes the scan type, binds views, title bar
 * and listeners, loads the saved scans into the table, and registers a receiver that fills the
 * order field from a broadcast; onDestroy unregisters it. Pressing Enter in the order field runs
 * saveScan, which stores the row through dao and puts it first in the shown list.
 */
package com.ralledor.android56.ems.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.component.SelectDialog;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 中转扫描标记，根据配套5个按钮，设置相应的实时监听
 */
public class TransferActivity extends ScanActivity implements View.OnClickListener{
	Button btnCarrier;
	Button btnCarrierStation;
	
	Button btnCommit;
	
	Button btnAdd;
	Button btnRemove;

	EditText txtCarrierOrderNo;

	ImageView btn_title_left;

	/**
	 * Created lazily on first use and then reused.
	 */
	SelectDialog carrierDlg;
	SelectDialog carrierStationDlg;
	
	TextView txt_main;

	@Override
	public void onClick(View view) {
		if (view == btnAdd) {
			addScan();
		} else if (view == btnRemove) {
			removeScans();
		} else if (view == btnCarrier) {
			// Each dialog is created on first use and reused after that. The station dialog keeps
			// the carrier id that was current when it was built, so it is built again after a
			// carrier pick.
			if(carrierDlg == null)carrierDlg = new SelectDialog(this,R.id.txt_carrier,"carrier",dao);
			carrierDlg.show();
			carrierStationDlg = null;
		} else if (view == btnCarrierStation) {
			// A station can only be chosen after a carrier, since the station dialog is built with
			// the carrier's id.
			if(carrier==null){Toast.makeText(this,"请指定中转服务商，再选择转货地!",Toast.LENGTH_SHORT).show();}
			else{
				if(carrierStationDlg == null)carrierStationDlg = new SelectDialog(this,R.id.txt_carrier_station,"carrierStation",dao,carrier.getId());
				carrierStationDlg.show();
			}
		} else if (view == btnCommit) {
			commitScans();
		} else if (view == btnRemove) {
			removeScans();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// scanType is set before any view or list work in onCreate.
		scanType = getScanType();
		
		initViews();
		getTitlebar();
		initListeners();
		refreshListView();
		// Registered here and unregistered in onDestroy; the two must stay paired or the receiver
		// outlives the activity.
		registerReceiver(broadcastReceiver, new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo"));
	}
	
	@Override
	protected int getContentView(){
		// requestWindowFeature must come before the content view is set, which is why it runs in
		// the method that supplies the layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.scan_activity_transfer;
	}
	
	protected String getScanType() {
		return SCAN_TYPE_TRANSFER;
	}
	
	protected void initViews(){
		btnCarrier = (Button) findViewById(R.id.btn_carrier);
		btnCarrierStation = (Button) findViewById(R.id.btn_carrier_station);
		btnAdd = (Button) findViewById(R.id.btn_add);
		btnRemove = (Button) findViewById(R.id.btn_remove);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		txtCarrier = (EditText) findViewById(R.id.txt_carrier);
		txtCarrierStation = (EditText) findViewById(R.id.txt_carrier_station);
		txtCarrierOrderNo = (EditText) findViewById(R.id.txt_carrier_order_no);
		
		txtOrderNo = (EditText) findViewById(R.id.txt_order_no);
		txtScanQty = (EditText) findViewById(R.id.txt_scan_qty);
		
		// The carrier text and the scan count are read-only for the user and are only set from
		// code.
		txtCarrier.setEnabled(false);
		txtScanQty.setEnabled(false);
	}
	
	protected void initListeners(){
		btnCarrier.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnRemove.setOnClickListener(this);
		// The commit and station buttons are null-checked because not every layout need contain
		// them.
		if (btnCommit != null)
			btnCommit.setOnClickListener(this);
		if (btnCarrierStation != null)
			btnCarrierStation.setOnClickListener(this);
		
		txtOrderNo.setOnKeyListener(enterKeyListener);
	}

	private View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				saveScan();
			}
			// Returning false lets the EditText still handle the key itself.
			return false;
		}
	};
	
	@Override
	protected void saveScan(){
		String order_no = txtOrderNo.getText().toString();
		// A field holding only a newline is cleared without saving anything.
		if ("\n".equals(order_no)) {
			txtOrderNo.setText("");
		} else {
			// Util.getNoStr may return null, and then the scan is silently skipped.
			order_no = Util.getNoStr(order_no);
			if (order_no == null) {
				return;
			} else {
				// A carrier is required, but the station is optional; without one, null station id
				// and name are saved.
				if (carrier == null) {
					Toast.makeText(this,"请指定中转服务商!",Toast.LENGTH_SHORT).show();
				} else {
					long scan_time = System.currentTimeMillis();
					try {
						String carrier_id = null;
						String carrier_name = null;
						if(carrier!=null){
							carrier_id = carrier.getId();
							carrier_name = carrier.getName();
						}
						
						String st_id = null;
						String st_name = null;
						if(carrierStation!=null){
							st_id = carrierStation.getId();
							st_name = carrierStation.getName();
						}

						String carrier_order_no = txtCarrierOrderNo.getText().toString();
						// The returned row id is kept in the row map so the row can be found again
						// later.
						long id = dao.saveTransferScan(order_no,carrier_id,carrier_name,st_id,st_name,carrier_order_no,contactName,phones,scan_time);

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", id);
						map.put("order_no", order_no);
						map.put("carrier_name", carrier_name);
						map.put("carrier_station_name", st_name);
						map.put("carrier_order_no", carrier_order_no);
						map.put("scan_time", Util.formatDate(new Date(scan_time),"yyyy-MM-dd HH:mm"));
						// Newest scans go to the top, and the count shown is the list's new size.
						list.add(0, map);
						tableAdapter.notifyDataSetChanged();

						txtOrderNo.setText("");
						txtScanQty.setText("" + list.size());
					} catch (Exception ex) {
						// On a failure the order field is left as it was, so the number can be
						// submitted again.
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	protected void refreshListView(){
		// Reloads the transfer scans ("25") from the dao, the type getScanType returns.
		list = dao.listScans(null,SCAN_TYPE_TRANSFER,"00");
		int size = list.size();
		// Only the four named keys are shown; id and scan_time stay in each map without a column.
		tableAdapter = new TplTableAdapter(this, list,
				R.layout.scan_transfer_row, new String[] { "order_no", "carrier_name","carrier_station_name","carrier_order_no" }, new int[] { R.id.col_order_no, R.id.col_carrier,R.id.col_carrier_station,R.id.col_carrier_order_no });
		listView.setAdapter(tableAdapter);
		txtScanQty.setText("" + size);
	}

	protected void getTitlebar(){
		txt_main = (TextView) findViewById(R.id.text_main);
		txt_main.setText("中转扫描");
		btn_title_left = (ImageView) findViewById(R.id.btn_title_left);
		btn_title_left.setBackgroundResource(R.drawable.back_home);
		btn_title_left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	//接收扫码界面返回的单号并填入单号输入框
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo")) {
				// This only fills the field; the scan is saved when Enter is pressed in it.
				txtOrderNo.setText(intent.getStringExtra("order_no"));
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
}
