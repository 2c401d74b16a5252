/*
 * Shows counts of pickups, receipts and problem items for today and for the current month.
 * onCreate binds the six count fields and creates a ScanDao that holds this activity's handler.
 * Each onStart shows the progress bar and runs scanDao.queryPerformances() on a new thread. The
 * handler runs on the main thread. On FINISH_QUERY it fills the fields from the shared
 * MyContext.result_value map, and on a login or network error it shows MyContext.result_msg. It
 * hides the progress bar in all three cases.
 */
package com.ralledor.android56.ems.scan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.dao.ScanDao;
import com.ralledor.android56.ems.R;

import java.util.Map;

public class PerformanceActivity extends BaseActivity {
	protected TextView txtPickupToday;// 今日上门揽件
	protected TextView txtPickupMonth;// 本月上门揽件
	
	protected TextView txtReceiptToday;// 今日签收数量
	protected TextView txtReceiptMonth;// 本月签收数量
	
	protected TextView txtExceptionToday;// 今日问题件
	protected TextView txtExceptionMonth;// 本月问题件
	protected ProgressBar pb;
	ScanDao scanDao;
	
	/**
	 * The handler is created while the activity is constructed on the main thread, so it uses that
	 * thread's looper and may write to views directly. Message codes other than the three handled
	 * here leave the progress bar showing.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg){
			switch(msg.what){
			case MsgTypes.FINISH_QUERY://query 成功
				// The result comes through a static field, not inside the message. A null map
				// keeps the numbers already shown but still hides the progress bar.
				Map<String,Object> m = (Map<String,Object>)MyContext.result_value;
				if(m!=null){
					// Appending "" turns each value into text, so a missing key shows as "null".
					txtPickupToday.setText(m.get("count_pickup_today")+"");
					txtPickupMonth.setText(m.get("count_pickup_month")+"");
					
					txtReceiptToday.setText(m.get("count_receipt_today")+"");
					txtReceiptMonth.setText(m.get("count_receipt_month")+"");
					
					txtExceptionToday.setText(m.get("count_exception_today")+"");
					txtExceptionMonth.setText(m.get("count_exception_month")+"");
				}
				pb.setVisibility(ProgressBar.GONE);
				break;
			case MsgTypes.USER_OR_PASSWORD_ERROR:
				pb.setVisibility(ProgressBar.GONE);
				Toast.makeText(PerformanceActivity.this, MyContext.result_msg, Toast.LENGTH_SHORT).show();
				break;
			case MsgTypes.NETWORK_ERROR:
				pb.setVisibility(ProgressBar.GONE);
				Toast.makeText(PerformanceActivity.this, MyContext.result_msg, Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_performance);
		getTitlebar();
		txtPickupToday = (TextView) findViewById(R.id.txt_pickup_today);
		txtPickupMonth = (TextView) findViewById(R.id.txt_pickup_month);
		
		txtReceiptToday = (TextView) findViewById(R.id.txt_receipt_today);
		txtReceiptMonth = (TextView) findViewById(R.id.txt_receipt_month);
		
		txtExceptionToday = (TextView) findViewById(R.id.txt_exception_today);
		txtExceptionMonth = (TextView) findViewById(R.id.txt_exception_month);
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(ProgressBar.GONE);
		// The dao is built after the views exist because the handler it receives writes into them.
		scanDao = new ScanDao(this, handler);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs every time the screen becomes visible again, so the counts are reloaded on
		// each return and not only when the activity is first created.
		pb.setVisibility(ProgressBar.VISIBLE);
		// The worker thread touches no views; anything shown to the user is left to the handler.
		Thread t = new Thread(new Runnable(){
			public void run(){
				scanDao.queryPerformances();
			}
		});

		t.start();
	}
	
	TextView txt_main;
	ImageView btn_title_left;
	protected void getTitlebar(){
		txt_main = (TextView)findViewById(R.id.text_main);
		txt_main.setText("业绩统计");
		
		//左侧的title-图标
		btn_title_left = (ImageView)findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		//标题的左侧按钮
		btn_title_left.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				PerformanceActivity.this.finish();
			}
			
		});
	}
}
