/*
 * Problem-shipment scanning screen: the user picks an exception type and an organisation through
 * select dialogs, and each order number confirmed with Enter is then saved through the dao with
 * that type and organisation and put at the top of a table. Selected rows can be deleted after a
 * confirmation. commitExceptions, also behind a confirmation, runs dao.commitExceptions on a
 * worker thread and reports back through theHandler, which reloads the table and restores the
 * progress and count views. A receiver for order broadcasts, registered in onCreate and removed in
 * onDestroy, fills the order field.
 */
package com.ralledor.android56.ems.scan;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.component.SelectDialog;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExceptionActivity extends ScanActivity implements OnClickListener {
	
	Button	btnExpType, btnOrg, btnAdd, btnRemove, btnCommit;
	ImageView btn_title_left;
	TextView   txt_main;
	
	/**
	 * Shows the chosen exception type's name; setLov keeps the type's code in exp_type.
	 */
	EditText  	txtExpType;
	/**
	 * Returning false lets the EditText still handle the key.
	 */
	private OnKeyListener enterKeyListener = new OnKeyListener()    //订单号回车事件
	{

		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_ENTER)
			{
				saveScan ();    //添加扫描
			}
			return false;
		}
		
	};
	
	/**
	 * Both dialogs are built on the first tap of their button and then reused.
	 */
	SelectDialog orgDlg, lovDlg;
	/**
	 * exp_type holds the selected type's code and exp_type_name its label; saveScan will not save
	 * while exp_type is null or empty.
	 */
	String exp_type, exp_type_name;
	
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch views;
	 * the commit worker thread posts FINISH_COMMIT here instead of changing views itself.
	 */
	Handler theHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			
			switch (msg.what)
			{
				// Reloads the table from the dao rather than editing the list, because the
				// in-memory list may no longer match what is stored after the commit. It then
				// hides the progress bar and shows the count again.
				case MsgTypes.FINISH_COMMIT:    //提交完成
					refreshListView();
					if (pb != null)
				     pb.setVisibility(View.GONE);
					txtScanQty.setVisibility(View.VISIBLE);
					break;
			}
			
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		getTitlebar();
		initListeners();
		
		// Runs after initViews because it writes the count into txtScanQty.
		refreshListView();
		
		//动态注册广播接收器
		IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo");
		// Paired with unregisterReceiver in onDestroy.
		this.registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_exception, menu);
		return true;
	}
	
	protected int getContentView()
	{
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
		return R.layout.scan_activity_exception;
	}
	
	protected void initViews()
	{
		btnExpType = (Button)findViewById(R.id.btn_exp_type);
		btnOrg = (Button)findViewById(R.id.btn_org);
		btnAdd = (Button)findViewById(R.id.btn_add);
		btnRemove = (Button)findViewById(R.id.btn_remove);
		btnCommit = (Button)findViewById(R.id.btn_commit);
		pb = (ProgressBar)findViewById(R.id.progressBar);
		txtExpType = (EditText)findViewById(R.id.txt_exp_type);
		txtOrg = (EditText)findViewById(R.id.txt_org);
		txtOrderNo = (EditText)findViewById(R.id.txt_order_no);
		txtScanQty = (EditText)findViewById(R.id.txt_scan_qty);
		
		pb.setVisibility(View.GONE);
		// The organisation is only set through the select dialog, so its text field is disabled;
		// the count field is display-only.
		txtOrg.setEnabled(false);
		txtScanQty.setEnabled(false);
		
	}
	
	protected void initListeners()
	{
		btnExpType.setOnClickListener(this);
		btnOrg.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnRemove.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
		txtOrderNo.setOnKeyListener(enterKeyListener);
	}
	
	 /**
	  * Receives a chosen code and display name for the field with the given id; only the
	  * exception-type field is handled here, and other ids are ignored.
	  */
	 public void setLov(int id, String code, String name)
	 {
		 if (id == R.id.txt_exp_type)
		 {
			 exp_type = code;
			 exp_type_name = name;
			 txtExpType.setText(name);
		 }
	 }
	 

	@Override
	public void onClick(View v) {

		if (v == btnAdd)
		{
			addScan ();	
		}
		else if(v == btnRemove)
		{
			removeExceptions ();
		}
		else if(v == btnCommit)
		{
			commitExceptions ();
		}
		else if(v == btnOrg)
		{
			if (orgDlg == null)
				orgDlg = new SelectDialog(this, R.id.txt_org, "org", dao);
			orgDlg.show();
		}
		else if(v == btnExpType)
		{
			if (lovDlg == null)
				lovDlg = new SelectDialog(this, R.id.txt_exp_type, "ems.ExceptionInfo.exp_type", dao);
			lovDlg.setTitle("选择问题原因");
			lovDlg.show();
		}
		
	}
	
	@Override
	protected void saveScan ()
	{
		
		String order_no = txtOrderNo.getText().toString();
		order_no = Util.getNoStr(order_no);
		// All three must hold: a usable order number, a non-empty exception type and an inherited
		// org that is not null. If any is missing, the scan is dropped silently and the field
		// keeps its text.
		if ( order_no != null
			&& exp_type != null && !exp_type.equals("") && org != null	)
		{
			long scan_time = System.currentTimeMillis();
			try
			{
				
				// Arguments are order number, type code, type name, organisation id, organisation
				// name and scan time; the returned row id is stored under "id", which is not a
				// displayed column.
				long id = dao.saveException(order_no,
						                    exp_type, exp_type_name, org.getId(), org.getName(),
						                    scan_time);
				
				Map<String, Object> map = new HashMap<String, Object> ();
				 
				map.put("id", id);
				map.put("order_no", order_no);
				map.put("exp_type_name", exp_type_name);
				map.put("recv_org_name", org.getName());
				map.put("scan_time", Util.formatDate(new Date (scan_time), "yyyy-MM-dd HH:mm"));
				
				// Newest first without a reload; the map keys must match the adapter's key array
				// for the row's cells to fill.
				list.add(0, map);
				tableAdapter.notifyDataSetChanged();
				txtOrderNo.setText("");
				txtScanQty.setText( ""+ list.size());
			} catch (Exception ex) {
			  ex.printStackTrace();
			} 
		}
		
	}
	
	@Override
	protected void refreshListView() {
		// Loads exceptions with status code "00"; each key pairs with the row view at the same
		// index, so recv_org_name fills col_recv_org.
		list = dao.listExceptions(null, "00");
		int size = list.size();
		tableAdapter = new TplTableAdapter(this,
				                                        list, 
				                                        R.layout.scan_exception_row, 
				                                        new String[]{"order_no", "exp_type_name", "recv_org_name", "scan_time"}, 
				                                        new int[]{R.id.col_order_no, R.id.col_exp_type, R.id.col_recv_org, R.id.col_scan_time})
		                                      ;
	listView.setAdapter(tableAdapter);
		txtScanQty.setText( ""+ size);		
	}
	
	
	protected void removeExceptions ()
	{
		// With nothing selected, no dialog is shown and nothing happens.
		if (selectIds.size() > 0)
		{
	       AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
	       dialog.setTitle("删除问题件记录").setMessage("确认要删除所选的记录吗?");            
	       dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {    
	                  
	               @Override    
	               public void onClick(DialogInterface dialog, int which) {               
	            	   // Deletes the chosen ids from the m56_exception table, then clears the
	            	   // selection before reloading, so ids of deleted rows are not kept.
	            	   dao.delete("m56_exception", selectIds);
	                   selectIds.clear();
                       refreshListView();
	               }   
	           });  
	         dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {    
	               @Override    
	               public void onClick(DialogInterface dialog, int which) {    
	                   dialog.cancel();    
	               }    
	           }).create().show();
		}
	 }
	
	protected void commitExceptions ()
	{
	       // Asks for confirmation on every tap, even when the table is empty.
	       AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
	       dialog.setTitle("提交问题件记录").setMessage("确认要提交问题件记录到服务器吗?");            
	       dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {    
	                  
	               @Override    
	               public void onClick(DialogInterface dialog, int which) {
	            	   // INVISIBLE rather than GONE keeps the count field's space in the layout
	            	   // while the progress bar is shown.
	            	   if (pb != null )
	            	  {  pb.setVisibility(View.VISIBLE);
	            	     txtScanQty.setVisibility(View.INVISIBLE);
	            	     
	            	  }
	            	   //创建服务线程
						Thread t = new Thread(new Runnable()
						{

							public void run()
							{
								dao.commitExceptions ();
								Message message = new Message(); 
								message.what = MsgTypes.FINISH_COMMIT;
								theHandler.sendMessage(message);
							}

						});

						// 运行线程
						t.start();
	               }   
	           });  
	         dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {    
	               @Override    
	               public void onClick(DialogInterface dialog, int which) {    
	                   dialog.cancel();    
	               }    
	           }).create().show();
	}
	
	protected void getTitlebar(){
		txt_main = (TextView)findViewById(R.id.text_main);
		txt_main.setText("问题件扫描");
		btn_title_left = (ImageView)findViewById(R.id.btn_title_left);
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
			if(intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo")){
				// Only fills the order field; saving still needs saveScan.
				txtOrderNo.setText(intent.getStringExtra("order_no"));
			}
		}
	};
	
	/**
	 * Unregisters the receiver registered in onCreate.
	 */
	public void onDestroy(){
		super.onDestroy();
		
		//取消注册广播接收器
		this.unregisterReceiver(broadcastReceiver);
	}

}
