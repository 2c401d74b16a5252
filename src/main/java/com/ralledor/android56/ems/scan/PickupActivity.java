/*
 * Records door-to-door pickup scans. Each order number is saved with the gross weight, the chosen
 * order id and the operator, then added to the top of the on-screen list. onCreate makes the
 * logged-in person the default operator, sets the pickup scan type and binds the views before
 * refreshListView loads stored scans and shows how many there are. Pressing Enter in the order
 * field calls saveScan. The task-number button opens an order dialog, and a chosen order arrives
 * in setOrder, which sets order_id. A broadcast receiver registered in onCreate fills the order
 * field and is unregistered in onDestroy.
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
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.component.SelectDialog;
import com.ralledor.android56.dialog.SelectOrderDialog;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PickupActivity extends ScanActivity implements OnClickListener{
	Button btnDriver;
	Button btnAdd;
	Button btnRemove;
	Button btnCommit;
	Button btnTaskNo;
	EditText txtGrossWeight;
	EditText txtTaskNo;
	SelectDialog personDlg;
	SelectOrderDialog orderDlg;
	
	protected String order_id;// 选中的订单或任务id,保存扫描条目时一并保存
	
	@Override
	protected int getContentView() {
		// Android accepts requestWindowFeature only before any content is set, so the title bar is
		// removed here, where the layout id is supplied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.scan_activity_pickup;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AtomicEntity loginPerson = MyContext.obj().getPerson();
		// A new entity is built with the login person's id and name; saveScan stores both with
		// every scan.
		person = new AtomicEntity(loginPerson.getId(), loginPerson.getName());//默认登录用户是操作人员
		scanType = SCAN_TYPE_PICKUP;
		
		// initViews must run before refreshListView, which writes the row count into txtScanQty
		// and needs the fields it binds.
		initViews();
		initTitlebar();
		initListeners();
		refreshListView();
		// This registration is paired with unregisterReceiver in onDestroy; without that call the
		// receiver would outlive the activity.
		registerReceiver(broadcastReceiver, new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_pickup, menu);
		return true;
	}
	
	TextView txt_main;
	ImageView btn_title_left;
	protected void initTitlebar(){
		txt_main = (TextView)findViewById(R.id.text_main);
		txt_main.setText("上门揽件");
		
		//左侧的title-图标
		btn_title_left = (ImageView)findViewById(R.id.btn_title_left);
		btn_title_left.setBackgroundResource(R.drawable.back_home);
		//标题的左侧按钮
		btn_title_left.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				PickupActivity.this.finish();
			}
			
		});
	}
	
	protected void initViews(){
		btnDriver = (Button)findViewById(R.id.btn_driver);
		btnAdd = (Button)findViewById(R.id.btn_add);
		btnRemove = (Button)findViewById(R.id.btn_remove);
		btnCommit = (Button)findViewById(R.id.btn_commit);
		btnTaskNo = (Button)findViewById(R.id.btn_task_no);
		pb = (ProgressBar)findViewById(R.id.progressBar);
		txtPerson = (EditText)findViewById(R.id.txt_driver);
		txtGrossWeight = (EditText)findViewById(R.id.txt_gross_weight);
		txtTaskNo = (EditText)findViewById(R.id.txt_task_no);
		txtOrderNo = (EditText) findViewById(R.id.txt_order_no);
		txtScanQty = (EditText) findViewById(R.id.txt_scan_qty);
		
		pb.setVisibility(ProgressBar.GONE);
		
		txtPerson.setText(person.getName());
		// These fields are for display only. The task number changes only through setOrder and the
		// clearing after each save.
		txtPerson.setEnabled(false);
		txtScanQty.setEnabled(false);
		txtTaskNo.setEnabled(false);
	}
	
	protected void initListeners(){
		btnDriver.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnRemove.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
		btnTaskNo.setOnClickListener(this);
		
		txtOrderNo.setOnKeyListener(enterKeyListener);
	}
	
	/* 响应回车事件 */
	private OnKeyListener enterKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning false lets the EditText also handle the key, so a newline can reach the
			// field; saveScan treats a lone newline as empty input.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				saveScan();
			}
			return false;
		}
	};

	public void onClick(View v){
		if(v == btnAdd){
			 addScan();
		}else if(v == btnRemove){
			 removeScans();
		}else if(v == btnDriver){
			// Each dialog is created on the first click and the same instance is shown on every
			// later click.
			if(personDlg == null){
				personDlg = new SelectDialog(this, R.id.txt_driver, "person",dao);
			}
			personDlg.show();
		}else if(v == btnTaskNo){
			if(orderDlg == null){
				orderDlg = new SelectOrderDialog(this,dao);
			}
			orderDlg.show();
		}else if(v == btnCommit){
			commitScans();
		}else if (v == btnRemove) {
			removeScans();
		}
	}
	
	/** 刷新列表 */
	protected void refreshListView(){
		list = dao.listScans(null, scanType, "00");
		int size = list.size();
		// 动态刷新列表
		tableAdapter = new TplTableAdapter(this, list, R.layout.scan_pickup_row,
				new String[] { "order_no", "scan_time", "driver_name" },
				new int[] { R.id.pick_col_order_no, R.id.pick_col_scan_time,R.id.pick_col_driver});
		// Only stored scans of this activity's scanType are listed. The adapter binds the
		// order_no, scan_time and driver_name values of each map to the three row columns.
		listView.setAdapter(tableAdapter);
		
		txtScanQty.setText(""+size);
	}
	
	/** 保存扫描结果 */
	protected void saveScan() {
		String order_no = txtOrderNo.getText().toString();
		// 处理回车换行：
		if ("\n".equals(order_no)) {
			// A bare newline left by the Enter key is cleared without saving anything.
			txtOrderNo.setText("");
		} else {
			// When Util.getNoStr returns null, nothing is saved and the field keeps its text.
			order_no = Util.getNoStr(order_no);
			if (order_no != null) {
				if (person == null) {
					Toast.makeText(PickupActivity.this, "请选择一个业务员!",
							Toast.LENGTH_SHORT).show();
				} else {
					long scan_time = System.currentTimeMillis();
					Map<String, Object> map;
					try {
						// The weight text must be a valid decimal, for example "1.5". An empty
						// field cannot be parsed, and the catch below skips the save.
						BigDecimal gross_weight = new BigDecimal(txtGrossWeight.getText().toString());
						// The row id returned by the save is kept under "id" so the list entry
						// matches the stored scan.
						long id = dao.savePickupScan(order_no,order_id,gross_weight,scan_time,person.getId(),person.getName());
						map = new HashMap<String, Object>();
						map.put("id", id);
						map.put("order_no", order_no);
						map.put("driver_name", person.getName());
						map.put("scan_time", Util.formatDate(new Date(scan_time),"yyyy-MM-dd HH:mm"));
						// Inserting at index 0 puts the newest scan first. The map uses the same
						// keys the adapter reads, so notifying it is enough and no reload from dao
						// is needed.
						list.add(0, map);
						tableAdapter.notifyDataSetChanged();

						txtOrderNo.setText("");//每次扫描完，清空文本框，准备下次的。
						// Only the task text is cleared. order_id keeps its value, so later scans
						// are still saved with the last chosen order until setOrder runs again.
						txtTaskNo.setText("");
						txtScanQty.setText(""+list.size());
					} catch (Exception e) {
						// A parse or save failure is only printed. The order field keeps its text,
						// so the user can correct the weight and press Enter again.
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/** 选择订单后的回调，设置订单id并显示任务号 */
	@Override
	public void setOrder(AtomicEntity order) {
		// From now on order_id goes to savePickupScan with every scan. The order's name is shown
		// in the task field.
		this.order_id = order.getId();
		txtTaskNo.setText(order.getName());
	}

	//接收扫码界面返回的单号并填入单号输入框
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver only fills the field; the scan is saved when the user presses Enter.
			if (intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo")) {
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
