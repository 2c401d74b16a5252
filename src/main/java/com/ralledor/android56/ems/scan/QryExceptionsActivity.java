/*
 * Queries committed problem items by handle date or by order number, optionally limited to an
 * organisation picked in a dialog. onCreate binds the views, fills in today's date, wires the
 * buttons and shows the current list. The query button runs dao.queryCommitedExceptions on a new
 * thread, which stores the rows in list and posts FINISH_QUERY to myHandler. refreshListView
 * rebuilds the adapter from list and shows its size. Tapping a row toggles its checkbox and
 * records the ids of ticked rows in selectIds.
 */
package com.ralledor.android56.ems.scan;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.component.SelectDialog;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class QryExceptionsActivity extends ScanActivity implements OnClickListener{
	Button btnQuery;
	EditText txtHandleDate;
	Button btnOrg;
	SelectDialog orgDlg;
	
	/**
	 * Each ticked row's id is held here at most once, and unticking the row removes it.
	 */
	List<String> selectIds = new ArrayList<String>();//被勾选的

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		getTitlebar();
		initListeners();
		refreshListView();
	}
	
	/* 获取主界面界面内容 */
	@Override
	protected int getContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.activity_qry_exceptions;
	}

	/**初始化页面控件*/
	protected void initViews() {
		txtOrderNo = (EditText) findViewById(R.id.txt_order_no);
		txtHandleDate = (EditText) findViewById(R.id.txt_handle_date);
		txtOrg = (EditText) findViewById(R.id.txt_org);
		
		Date date = new Date();
		// Today's date is filled in, so a query works without typing anything.
		txtHandleDate.setText(Util.formatDate(date, "yyyy-MM-dd"));
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(ProgressBar.GONE);
		btnQuery = (Button) findViewById(R.id.btn_query);
		btnOrg = (Button) findViewById(R.id.btn_org);
		
		txtScanQty = (EditText) findViewById(R.id.txt_scan_qty);
		// This field is for display only; refreshListView writes the row count here.
		txtScanQty.setEnabled(false);

	}
	
	/** 初始化数据列表 */
	@Override
	protected void initListView() {
		listView = (ListView) findViewById(R.id.lv_scans);
		listView.setOnItemClickListener(new OnItemClickListener() { 

			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk_item);
				// The checkbox is toggled in code, so its new state decides whether the row's id
				// is added or removed.
				checkBox.toggle();

				// 取得ListView选择的数据条目
				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) tableAdapter.getItem(position);
				
				if (checkBox.isChecked()) {//把该条目的id放到selectIds
					if(!selectIds.contains(item.get("id"))){
						selectIds.add((String)item.get("id"));
					}
				}else{
					selectIds.remove(item.get("id"));
				}
			}
		});	
	}
	
	/** 初始化页面按钮事件 */
	protected void initListeners(){
		btnQuery.setOnClickListener(this);
		btnOrg.setOnClickListener(this);
	}

	/** 实现OnClickListener借口后的点击事件 */
	public void onClick(View v){
		if(v == btnOrg){
			if(orgDlg == null){
				// The dialog is created on first use and then reused. It receives txt_org's id as
				// its target field.
				orgDlg = new SelectDialog(this, R.id.txt_org, "org",dao);
			}
			orgDlg.show();
		}else if(v == btnQuery){//
			String dateStr = txtHandleDate.getText().toString();
			String orderNo = txtOrderNo.getText().toString();
			final String orgName = txtOrg.getText().toString();
			
			// Blank fields become null, and the checks below read null as "not given".
			if(dateStr==null || dateStr.equals("")){//如果date没有值，就使用null，空代表查询所有。
				dateStr = null;
			}
			
			if(orderNo==null || orderNo.equals("")){//如果运单号没有值，就使用null
				orderNo = null;
			}
			
			if(orgName!=null && orgName.equals("")){
				
			}
			
			// A date or an order number is required; an organisation alone cannot start a query.
			if(dateStr==null && orderNo==null){//2个条件不能都是空。。。
				Toast.makeText(this, "必须要输入[登记时间]或[运单号]!", 2000).show();
			    return;
			}
			
			// 查询扫描结果
			long dateMillis = 0;
			// dateMillis stays 0 when no date was entered.
			if(dateStr!=null){
				Date date = Util.toDate(dateStr, 1);
				dateMillis = date.getTime();
			}
			
			if(orderNo!=null){
				// Newlines are stripped, so "123\n" becomes "123".
				orderNo = orderNo.replaceAll("\n", "");
			}
			final String queryOrderNo = orderNo;
			
			// The order number takes priority. When both fields are filled, the date is set to 0
			// and the query uses the order number alone.
			if(queryOrderNo!=null){//有运单号时不按日期查询
				dateMillis = 0;
			}
			final long queryDate = dateMillis;

			pb.setVisibility(ProgressBar.VISIBLE);
			// The count is hidden while the query runs.
			txtScanQty.setVisibility(EditText.INVISIBLE);

			Thread t = new Thread(new Runnable(){
				public void run(){
					// org is inherited and may be null when no organisation was chosen, in which
					// case null is passed. list is replaced on this worker thread before
					// FINISH_QUERY is sent.
					list = dao.queryCommitedExceptions(queryDate, queryOrderNo, org==null?null:org.getId());
					Message message = new Message();
					message.what = MsgTypes.FINISH_QUERY;//查询完成后发送消息，通知刷新列表
					myHandler.sendMessage(message);
				}
			});

			t.start();
		}
	}

	/** 刷新列表 */
	@Override
	protected void refreshListView() {
		// list must be non-null here, including the first call from onCreate.
		int size = list.size();
		// 动态刷新列表
		tableAdapter = new TplTableAdapter(this, list, R.layout.qry_exceptions_row,
				new String[]{"order_no","exp_type_name","recv_org_name","handle_date"},
				new int[]{R.id.col_order_no, R.id.col_exp_type, R.id.col_recv_org, R.id.col_handle_date });
		// The adapter binds order_no, exp_type_name, recv_org_name and handle_date of each row map
		// to the four columns.
		listView.setAdapter(tableAdapter);
		
		txtScanQty.setText(""+size);
	}
	
	TextView txt_main;
	ImageView btn_title_left;
	protected void getTitlebar(){
		txt_main = (TextView)findViewById(R.id.text_main);
		txt_main.setText("问题件查询");
		
		//左侧的title-图标
		btn_title_left = (ImageView)findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		//标题的左侧按钮
		btn_title_left.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				QryExceptionsActivity.this.finish();
			}
			
		});
	}
}
