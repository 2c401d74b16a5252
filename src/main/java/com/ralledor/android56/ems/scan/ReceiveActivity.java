/*
 * Records site receiving scans for the logged-in person. onCreate copies that person into person
 * and sets scanType to SCAN_TYPE_RECEIVE before it builds the views, so the name field and the
 * scan list use them. Each order number entered with Enter is stored through dao.saveReceiveScan
 * with the current time and added to the top of the table; a refresh reloads the table with
 * dao.listScans(null, scanType, "00"). A broadcast fills the order field, the driver button opens
 * a person SelectDialog tied to txt_driver, and the title's right-hand text removes the selected
 * scans.
 */
package com.ralledor.android56.ems.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReceiveActivity extends ScanActivity implements View.OnClickListener {

	
	SelectDialog personDlg;
	
	Button btnDriver;
	Button btnAdd;
	ImageView btn_title_left;
	TextView txt_main;
	TextView text_title_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AtomicEntity loginPerson = MyContext.obj().getPerson();
		// person is a new entity built from the login person's id and name, not the login object
		// itself.
		person = new AtomicEntity(loginPerson.getId(),loginPerson.getName());
		// This must be set before refreshListView, which filters the list by scanType.
		scanType = SCAN_TYPE_RECEIVE;
		
		initViews();
		initTitlebar();
		initListeners();
		refreshListView();
		
		IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo");
        registerReceiver(broadcastReceiver, intentFilter);

	}

	@Override
	protected int getContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.scan_activity_receive;
	}

	protected void initViews() {
		btnDriver = (Button) this.findViewById(R.id.btn_driver);
		btnAdd = (Button) this.findViewById(R.id.btn_add);
		pb = (ProgressBar) this.findViewById(R.id.pb_delivery);

		txtPerson = (EditText) this.findViewById(R.id.txt_driver);
		txtOrderNo = (EditText) this.findViewById(R.id.txt_order_no);
		txtScanQty = (EditText) this.findViewById(R.id.txt_scan_qty);

		pb.setVisibility(View.GONE);
		// This relies on person being set in onCreate before initViews runs.
		txtPerson.setText(person.getName());
		
		// The name and count fields cannot be edited by hand.
		txtPerson.setEnabled(false);
		txtScanQty.setEnabled(false);
	}

	protected void initListeners() {
		btnDriver.setOnClickListener(this);
		btnAdd.setOnClickListener(this);

		txtOrderNo.setOnKeyListener(enterKeyListener);

	}

	@Override
	public void onClick(View view) {

		if (view == btnAdd) {
			addScan();
		} else if (view == btnDriver) {
			
			// The dialog is created on the first click and reused on later clicks.
			if(null == personDlg){
				personDlg = new SelectDialog(ReceiveActivity.this,R.id.txt_driver,"person",dao);
			}
			personDlg.show();
		} 
		
	}

	@Override
	protected void refreshListView() {
		// Reloads the scans of this activity's type from the dao and rebuilds the adapter.
		list = dao.listScans(null, scanType,"00");
		int size = list.size();

		tableAdapter = new TplTableAdapter(this, list,
				R.layout.scan_delivery_row, new String[] { "order_no",
						"scan_time", "driver_name" }, new int[] {
						R.id.col_order_no, R.id.col_scan_time, R.id.col_driver });

		listView.setAdapter(tableAdapter);

		txtScanQty.setText("" + size);
	}

	@Override
	protected void saveScan() {
		Log.i("执行至此：", "ReceiveActivity--saveScan()");
		String order_no = txtOrderNo.getText().toString();
		// A null result from Util.getNoStr means no usable order number, so nothing is saved.
		order_no = Util.getNoStr(order_no);
		
		if (order_no != null) {
			// One timestamp is used both for storage and for the displayed minute-precision value,
			// so the two agree.
			long scan_time = System.currentTimeMillis();
			try {
				long id = dao.saveReceiveScan(order_no, scan_time, person.getId(),
						person.getName());
				Log.i("id", id+"");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("order_no", order_no);
				map.put("driver_name", person.getName());
				map.put("scan_time", Util.formatDate(new Date(scan_time),
						"yyyy-MM-dd HH:mm"));

				list.add(0, map);
				tableAdapter.notifyDataSetChanged();

				txtOrderNo.setText("");

				txtScanQty.setText("" + list.size());
			} catch (Exception ex) {
				// On failure a toast appears, and the order field keeps its text so the user can
				// retry.
				ex.printStackTrace();
				Toast.makeText(this, "保存失败!", Toast.LENGTH_SHORT).show();
			}

		}
	}

	private View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Any event with the Enter key code saves; returning false lets the view handle the
			// key as usual.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				saveScan();
			}
			return false;
		}
	};

	/**
	 * 初始化标题
	 */
	protected void initTitlebar() {
		txt_main = (TextView) this.findViewById(R.id.text_main);
		txt_main.setText("站点收件");
		btn_title_left = (ImageView) this.findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		btn_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();// 返回

			}
		});
		text_title_right = (TextView)this.findViewById(R.id.text_title_right);
		text_title_right.setText("删除");
		text_title_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes the scans currently selected in the table.
				removeScans();
			}
		
		});
	}
	
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo")) {
                Bundle bundle = intent.getExtras();
                String order_no = bundle.getString("order_no");
                txtOrderNo.setText(order_no);
            }
        }
    };
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(broadcastReceiver);
    }

}
