/*
 * Runs the bag-in scan screen, which pairs a bag number with each scanned order number. onCreate
 * sets up the title bar, then doInit fixes the scan type, binds the views and listeners, loads
 * this type's pending rows from dao and registers a receiver. Input flows through two fields.
 * Enter in the bag field moves focus to the order field, and Enter there saves the pair through
 * dao.saveBagScan. handleScanInfo sends scanner input to the bag field while it is focused and
 * empty, and otherwise to the superclass. Saved rows go first in the shared list so the table and
 * count update in place. onDestroy unregisters the receiver.
 */
package com.ralledor.android56.ems.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BagInActivity extends ScanActivity implements OnClickListener {

	Button btnAdd;
	Button btnRemove;
	Button btnCommit;

	EditText txtBagNo;
	
	
	/**
	 * Passed to dao.saveBagScan with scanType on every save.
	 */
	String scanTypeName; // 扫描类型名称
	ImageView btn_title_left;
	TextView txt_main;
	
	@Override
	protected int getContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.scan_activity_bag_in;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getTitlebar();
		
		// Runs after getTitlebar; doInit sets scanType before refreshListView queries by it.
		doInit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_bag_in, menu);
		return true;
	}

	protected void doInit() {
		scanType = SCAN_TYPE_BAG_IN;		// 装袋扫描
		scanTypeName = "装袋扫描";
		
		initViews();
		initListeners();
		refreshListView();
		
		
		IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo");
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
	protected void initViews() {
		btnAdd = (Button) this.findViewById(R.id.btn_add); 
		btnRemove = (Button) this.findViewById(R.id.btn_remove);
		btnCommit = (Button) this.findViewById(R.id.btn_commit);
		
		pb = (ProgressBar) this.findViewById(R.id.progressBar);
		txtBagNo = (EditText) this.findViewById(R.id.txt_bag_no);
		// On focus the whole bag number is selected, so the next scan or typing replaces it
		// instead of appending.
		txtBagNo.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					txtBagNo.setText(txtBagNo.getText().toString());
					txtBagNo.selectAll();
				}
			}
		});
		txtOrderNo = (EditText) this.findViewById(R.id.txt_order_no);
		txtScanQty = (EditText) this.findViewById(R.id.txt_scan_qty);
		pb.setVisibility(View.GONE);
		txtScanQty.setEnabled(false);
	}
	
	
	
	protected void initListeners() {
		btnAdd.setOnClickListener(this); 
		btnRemove.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
		txtOrderNo.setOnKeyListener(enterKeyListener);
		// Both fields share one listener, which tells them apart by the view argument.
		txtBagNo.setOnKeyListener(enterKeyListener);
	}

	private OnKeyListener enterKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				// Enter in the bag field only moves focus to the order field; Enter in the order
				// field saves.
				if (view == txtBagNo) {
					txtOrderNo.requestFocus();
				} else {
					saveScan();
				}
				
			}
			// Not consuming the event lets the field still process the key.
			return false;
		}
	};
	
	@Override
	public void onClick(View view) {
		if (view == btnAdd) {
			addScan();
		} else if (view == btnRemove) {
			removeScans();
		} else if (view == btnCommit) {
			commitScans();
		} else if (view == btnRemove) {
			removeScans();
		}
	}
	
	@Override
	protected void handleScanInfo(String scanInfo) {
		String bag_no = txtBagNo.getText().toString();
		// Scanned text goes to the bag field only when it is focused and empty; if the bag field
		// already holds text, the scan goes to the superclass handler instead.
		if (txtBagNo.isFocused() && Util.isEmpty(bag_no)) {
			if (!Util.isEmpty(scanInfo)) {
				txtBagNo.setText(scanInfo);
			}
		} else {
			super.handleScanInfo(scanInfo);
		}
	}

	@Override
	protected void saveScan() {
		String order_no = txtOrderNo.getText().toString();
		if ("\n".equals(order_no)) { // 防止录入一些回车、换行等控制字符
			txtOrderNo.setText("");
			return;
		}
		
		String bag_no = txtBagNo.getText().toString();
		// A bag number is required; when it is missing a toast is shown and focus returns to the
		// bag field, and otherwise the normalized value is written back.
		bag_no = Util.getNoStr(bag_no);
		if (bag_no == null) {
			Toast.makeText(this, "请输入袋号!", Toast.LENGTH_SHORT).show();
			txtBagNo.requestFocus();
			return;
		} else {
			txtBagNo.setText(bag_no);
		}
		
		order_no = Util.getNoStr(order_no);
		// A missing order number returns silently and leaves the bag number in place.
		if (order_no == null) return;
		
		long scan_time = System.currentTimeMillis();
		
		try {
			long id = dao.saveBagScan(bag_no, order_no, scan_time, scanType, scanTypeName);
			
			// The keys match the from-keys in refreshListView, so the new row displays like the
			// loaded ones; "id" is carried but not shown.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", id);
			map.put("bag_no", bag_no);
			map.put("order_no", order_no);
			map.put("scan_time", Util.formatDate(new Date(scan_time), "yyyy-MM-dd HH:mm"));
			// Newest scan first; notifying the adapter redraws the table over the shared list.
			list.add(0, map);
			tableAdapter.notifyDataSetChanged();
			
			// Only the order field is cleared, so the same bag number stays for the next order.
			txtOrderNo.setText("");
			
			// Shows the row count, e.g. 3 loaded plus one saved shows 4.
			txtScanQty.setText("" + list.size());
			
		} catch (Exception ex) {
			// A failed save only logs; the row is not added and the order field keeps its text.
			ex.printStackTrace();
		}

	}



	@Override
	protected void refreshListView() {
		// Replaces the list reference, so a fresh adapter is bound rather than notifying the old
		// one.
		list = dao.listScans(null, scanType, "00");
		int size = list.size();
		tableAdapter = new TplTableAdapter(this, list, 
				R.layout.scan_bag_row, 
				new String[] {"bag_no", "order_no", "scan_time"}, 
				new int[] {R.id.col_bag_no, R.id.col_order_no, R.id.col_scan_time});
		
		listView.setAdapter(tableAdapter);
		
		txtScanQty.setText("" + size);
	}
	
	
	/**获取标题栏*/
	protected void getTitlebar(){
		txt_main = (TextView) this.findViewById(R.id.text_main);
		txt_main.setText("装袋扫描");
		btn_title_left = (ImageView) this.findViewById(R.id.btn_title_left);
		btn_title_left.setBackgroundResource(R.drawable.back_home);
		btn_title_left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 finish();
			}
		});
	}
	
	/**即时更新数据广播接收器*/
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			// Fills only the order field from the "order_no" extra; it does not save.
			if(intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo")){
				txtOrderNo.setText(intent.getExtras().getString("order_no"));
			};
		};
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in doInit.
		unregisterReceiver(broadcastReceiver);
	}

}
