/*
 * Queries committed receipts by receipt date or by order number, with an optional receiver name,
 * and opens photo upload for one order. onCreate binds the views, fills in today's date, wires the
 * query button and shows the current list. The query runs dao.queryCommitedReceipts on a new
 * thread, which stores the rows in list and posts FINISH_QUERY to myHandler. refreshListView
 * rebuilds the adapter and the count from list. The right title button passes the typed order
 * number and a transaction type to MyContext before starting UploadPhotoActivity.
 */
package com.ralledor.android56.ems.scan;

import android.content.Intent;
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
import com.ralledor.android56.MyContext;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class QryReceiptsActivity extends ScanActivity implements OnClickListener{
	Button btnQuery;
	EditText txtReceiptDate;
	EditText txtReceiptMan;
	
	/**
	 * Row ids are added when a row is ticked and removed when it is unticked, and no id appears
	 * twice.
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
		return R.layout.activity_qry_receipts;
	}

	/**初始化页面控件*/
	protected void initViews() {
		txtOrderNo = (EditText) findViewById(R.id.txt_order_no);
		txtReceiptDate = (EditText) findViewById(R.id.txt_receipt_date);
		txtReceiptMan = (EditText) findViewById(R.id.txt_receipt_man);
		
		Date date = new Date();
		// Today's date is filled in, so a query by date works without any typing.
		txtReceiptDate.setText(Util.formatDate(date, "yyyy-MM-dd"));
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(ProgressBar.GONE);
		btnQuery = (Button) findViewById(R.id.btn_query);

		txtScanQty = (EditText) findViewById(R.id.txt_scan_qty);
		txtScanQty.setEnabled(false);

	}
	
	/** 初始化数据列表 */
	@Override
	protected void initListView() {
		listView = (ListView) findViewById(R.id.lv_scans);
		listView.setOnItemClickListener(new OnItemClickListener() {  

			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk_item);
				// The checkbox is toggled in code, and its resulting state decides what happens to
				// the row's id.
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
	}

	/** 实现OnClickListener借口后的点击事件 */
	public void onClick(View v){
		if(v == btnQuery){//查询签收记录
			String dateStr = txtReceiptDate.getText().toString();
			String orderNo = txtOrderNo.getText().toString();
			// The receiver name is passed to the query as typed. Unlike the date and the order
			// number, an empty name is not turned into null.
			final String receiptMan = txtReceiptMan.getText().toString();
			
			if(dateStr==null || dateStr.equals("")){//如果date没有值，就使用null，空代表查询所有。
				dateStr = null;
			}
			
			if(orderNo==null || orderNo.equals("")){//如果运单号没有值，就使用null
				orderNo = null;
			}
			
			// A date or an order number must be given; the receiver name alone is not enough.
			if(dateStr==null && orderNo==null){//2个条件不能都是空。。。
				Toast.makeText(this, "必须要输入[签收时间]或[运单号]!", 2000).show();
			    return;
			}
			
			// 查询扫描结果
			long dateMillis = 0;
			if(dateStr!=null){
				// dateMillis stays 0 when the date field is blank.
				Date date = Util.toDate(dateStr, 1);
				dateMillis = date.getTime();
			}
			
			if(orderNo!=null){
				// Newlines are removed before querying, so "123\n" becomes "123".
				orderNo = orderNo.replaceAll("\n", "");
			}
			
			final String queryOrderNo = orderNo;
			
			// When an order number is present, the date is ignored by setting it to 0, even if the
			// date field is filled.
			if(queryOrderNo!=null){//有运单号时不按日期查询
				dateMillis = 0;
			}
			final long queryDate = dateMillis;

			pb.setVisibility(ProgressBar.VISIBLE);
			txtScanQty.setVisibility(EditText.INVISIBLE);

			Thread t = new Thread(new Runnable(){
				public void run(){
					// The last argument is always null here. list is replaced on this worker
					// thread, and then FINISH_QUERY is sent to myHandler.
					list = dao.queryCommitedReceipts(queryDate, queryOrderNo,receiptMan,null);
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
		// list must be non-null when this runs, including the first call from onCreate.
		int size = list.size();
		// 动态刷新列表
		tableAdapter = new TplTableAdapter(this, list, R.layout.qry_receipts_row,
				new String[]{"order_no","receipt_date","receipt_man_name","driver_name"},
				new int[]{R.id.col_order_no, R.id.col_receipt_date, R.id.col_receipt_man, R.id.col_driver });
		// The adapter binds order_no, receipt_date, receipt_man_name and driver_name of each row
		// map to the four columns.
		listView.setAdapter(tableAdapter);
		
		txtScanQty.setText(""+size);
	}
	
	TextView txt_main;
	ImageView btn_title_left;
	ImageView btn_title_right;
	protected void getTitlebar(){
		txt_main = (TextView)findViewById(R.id.text_main);
		txt_main.setText("签收查询");
		
		//左侧的title-图标
		btn_title_left = (ImageView)findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		//标题的左侧按钮
		btn_title_left.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				QryReceiptsActivity.this.finish();
			}
			
		});
		
		//右侧的title-图标
		btn_title_right = (ImageView)findViewById(R.id.btn_title_right);		
		btn_title_right.setBackgroundResource(R.drawable.scan_uploaded_photo);		
		//标题的右侧按钮
		btn_title_right.setOnClickListener( new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The raw field text is used here, so any newline is not stripped as it is
						// for queries.
						String code = txtOrderNo.getEditableText().toString();
						if(code==null || code.equals("")){
							Toast.makeText(QryReceiptsActivity.this, "请输入运单号", Toast.LENGTH_LONG).show();
							return;
						}
						//跳转到上传照片界面
						MyContext.setOwner_no(code);
					    MyContext.setTrx_type("Receipt");
						// The order number and the "Receipt" type go through static MyContext
						// setters rather than intent extras, so both are set before the activity
						// is started.
						Intent intent = new Intent(QryReceiptsActivity.this,UploadPhotoActivity.class);
						startActivity(intent);
					}
				}
		);
	}
}
