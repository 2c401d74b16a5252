/*
 * Scan screen for warehouse-held parcels, built on ScanActivity with scanType SCAN_TYPE_STAY. Each
 * order number is saved together with a reason that a SelectDialog places into txtDescription.
 * saveScan writes through dao.saveStayScan, puts the new row at the top of the shared list and
 * updates the count, while refreshListView reloads everything from the DAO. Numbers from the
 * camera capture screen come back by broadcast and only fill the field.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.component.SelectDialog;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public  class StayActivity extends ScanActivity  implements View.OnClickListener  {

	Button btnDescription,btnAdd,btnRemove; 
	EditText txtDescription;
	TextView txt_main;
	ImageView btn_title_left;
	SelectDialog lovDlg;
	/**
	 * ENTER in the order field saves; returning false lets the key event continue to the field's
	 * own handling.
	 */
	private View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
            	saveScan();
            }
            return false;
        }
    };
	
	@Override
	protected int getContentView() {
		// Must run before setContentView, which ScanActivity.onCreate calls right after
		// getContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.scan_activity_stay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so it is still null while initDevice runs; refreshListView and
		// commitScans use it later.
		scanType=ScanActivity.SCAN_TYPE_STAY;
		initViews();
		getTitlebar();//标题栏的图片监听事件
		initListeners();
		// Loads rows before listening; this receiver stays registered until onDestroy, unlike the
		// base receiver, which is removed in onStop.
		refreshListView();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.ralledor.broadcast.newOrder.yongTuo");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_stay, menu);
		return true;
	}

	protected void initViews(){
		
		 btnDescription=(Button) findViewById(R.id.btn_description);
		 btnAdd=(Button) findViewById(R.id.btn_add);
		 btnRemove=(Button) findViewById(R.id.btn_remove);
		 pb=(ProgressBar) findViewById(R.id.progressBar);
		 txtOrderNo=(EditText)findViewById(R.id.txt_order_no);
		 txtDescription=(EditText) findViewById(R.id.txt_description);
		 txtScanQty=(EditText) findViewById(R.id.txt_scan_qty);
		 // A read-only counter, kept equal to the list size.
		 pb.setVisibility(View.GONE);
		 txtScanQty.setEnabled(false);
	}
	
	protected void initListeners() {
		 btnDescription.setOnClickListener(this);
		 btnAdd.setOnClickListener(this);
		 btnRemove.setOnClickListener(this);
		 txtOrderNo.setOnKeyListener(enterKeyListener);
	}
	
	@Override
	public void onClick(View v) {
		if(v==btnAdd){
			addScan();
		}else if(v==btnRemove){
			removeScans();
		}else if(v==btnDescription){
			if (lovDlg==null){
				// Built once and reused; the lookup key chooses the reason list the DAO supplies,
				// and the choice comes back through setLov.
				lovDlg=new SelectDialog(this,R.id.txt_description,"ems.ExceptionInfo.exp_type",dao);
			}
			lovDlg.setTitle("选择问题原因");
			lovDlg.show();
		}else if(v==btnRemove){
			removeScans();
		}
	}

	@Override
	public void setLov(int fieldId,String key,String value){
		// Shows the chosen reason as "key - value", e.g. key "01" and value "X" give "01 - X";
		// saveScan stores this whole text.
		if (fieldId==R.id.txt_description){
			txtDescription.setText(key+" - "+value);
		}
	}

	@Override
	protected void refreshListView(){
		// Asks the DAO for stay-type rows with status "00", puts them in a new adapter and shows
		// their count; saveScan later adds to this same list.
		list = dao.listScans(null, scanType, "00");
		int size = list.size();
		tableAdapter=new TplTableAdapter(this,list,R.layout.stay_row
				,new String[]{"order_no","description","scan_time"}
			    ,new int[]{R.id.col_order_no,R.id.col_description,R.id.col_scan_time}
			    );
		listView.setAdapter(tableAdapter);
		txtScanQty.setText(""+size);
	}
	
	
	@Override
	protected void saveScan(){
		String order_no = txtOrderNo.getText().toString();
		String description = txtDescription.getText().toString();
		// Nothing is saved when Util.getNoStr returns null or no reason is chosen, and the field
		// keeps its text.
		order_no = Util.getNoStr(order_no);
		if (order_no != null && description!=null && !description.equals("")) {
		   // One timestamp serves both the stored record and the displayed row.
		   long scan_time = System.currentTimeMillis();
           try{
        	   long id = dao.saveStayScan( order_no, description, scan_time);          
               Map<String, Object> map = new HashMap<String, Object>();
  			   map.put("id", id);
  			   map.put("order_no", order_no);
  			   map.put("description", description);
  			   map.put("scan_time", 
      			    Util.formatDate(new Date(scan_time),"yyyy-MM-dd HH:mm"));
  			  // Puts the new row at the top without reloading from the DAO; the count uses the
  			  // size after the insert.
  			  list.add(0,map);
  			  tableAdapter.notifyDataSetChanged();
  			  // The field must be cleared because handleScanInfo appends each read to its text.
  			  txtOrderNo.setText("");
  			  txtScanQty.setText(""+list.size());	 
           }catch(Exception ex){
        	   ex.printStackTrace();
           }
		}
	}
	
	//接收扫码界面返回的单号并填入单号输入框
	BroadcastReceiver broadcastReceiver =new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only fills the field; saving still needs ENTER, Add or a reader event.
			if(intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo")){
				txtOrderNo.setText(intent.getExtras().getString("order_no"));
			}
		}
	};
	
	protected void getTitlebar() {
		txt_main = (TextView) findViewById(R.id.text_main);
		txt_main.setText("留仓件扫描");
		btn_title_left = (ImageView) findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		// The back icon closes the screen.
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});// 点击关闭当前界面
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
	}
}
