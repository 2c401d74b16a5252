/*
 * Driver delivery scanning screen: the logged-in person is fixed as the driver, and each order
 * number confirmed with Enter is saved through the inherited dao as a delivery scan and put at the
 * top of a table. onCreate must call initViews before getTitlebar, initListeners and
 * refreshListView, because those use the view fields it assigns. refreshListView loads the table
 * from the dao once, and after that saveScan edits the same list and notifies the adapter instead
 * of reloading. A receiver for order broadcasts is registered in onCreate and unregistered in
 * onDestroy.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.component.SelectDialog;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// 司机派件扫描界面
public class DeliveryActivity extends ScanActivity implements OnClickListener {
	/**
	 * Created on the first tap of the driver button and reused after that, so the dialog is built
	 * at most once per screen.
	 */
	SelectDialog personDlg;

	Button btnDriver, btnAdd, btnRemove;
	ImageView btn_title_left;
	TextView txt_main;

	/**
	 * requestWindowFeature only works before the content view is set, so it is called here, where
	 * the layout id is handed back to the caller.
	 */
	protected int getContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.scan_activity_delivery;
	}

	private OnKeyListener enterKeyListener = new OnKeyListener() // 订单号回车事件
	{

		// Returning false lets the EditText still handle the key itself.
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				saveScan();
			}
			return false;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The driver is a new AtomicEntity built from the session person's id and name, so this
		// screen works on its own object rather than the session's.
		AtomicEntity current = MyContext.obj().getPerson();
		person = new AtomicEntity(current.getId(), current.getName());
		// scanType must be set before refreshListView, which filters stored scans by it, and
		// before saveScan runs.
		scanType = SCAN_TYPE_DELIVERY;
		// initViews runs first because the title bar, the listeners and the list refresh all read
		// the view fields it assigns.
		initViews();
		getTitlebar();
		initListeners();
		refreshListView();

		// 动态注册广播接收器
		IntentFilter intentFilter = new IntentFilter(
				"com.ralledor.broadcast.newOrder.yongTuo");
		// Paired with unregisterReceiver in onDestroy; the receiver only fills the order field and
		// does not save anything.
		this.registerReceiver(broadcastReceiver, intentFilter);
	}

	protected void initViews() {
		btnDriver = (Button) findViewById(R.id.btn_driver);
		btnAdd = (Button) findViewById(R.id.btn_add);
		btnRemove = (Button) findViewById(R.id.btn_remove);
		pb = (ProgressBar) findViewById(R.id.pb_delivery);
		txtPerson = (EditText) findViewById(R.id.txt_driver);
		txtOrderNo = (EditText) findViewById(R.id.txt_order_no);
		txtScanQty = (EditText) findViewById(R.id.txt_scan_qty);

		pb.setVisibility(View.GONE);

		txtPerson.setText(person.getName());
		// The driver field is read-only because the driver is always the session person; the count
		// field only displays the list size.
		txtPerson.setEnabled(false);
		txtScanQty.setEnabled(false);

	}

	protected void initListeners() {
		btnDriver.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnRemove.setOnClickListener(this);
		txtOrderNo.setOnKeyListener(enterKeyListener);
	};

	public void onClick(View v) {
		if (v == btnAdd) {
			addScan();
		} else if (v == btnRemove) {
			removeScans();
		} else if (v == btnDriver) {
			if (personDlg == null)
				personDlg = new SelectDialog(this, R.id.txt_driver, "person",
						dao);
			personDlg.show();
		} else if (v == btnRemove) {
			removeScans();
		}
	}

	@Override
	protected void refreshListView() {
		// Reloads scans of this screen's type with status code "00" and rebuilds the adapter; the
		// key array and the view id array pair up by index, so order_no goes to col_order_no,
		// scan_time to col_scan_time and driver_name to col_driver.
		list = dao.listScans(null, this.scanType, "00");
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

		String order_no = txtOrderNo.getText().toString();
		// Util.getNoStr normalises the typed text; a null result means nothing usable was entered,
		// and the method then does nothing.
		order_no = Util.getNoStr(order_no);
		if (order_no != null) {
			long scan_time = System.currentTimeMillis();
			try {
				// The dao returns the new row's id, which is kept in the row map under "id" even
				// though it is not a displayed column.
				long id = dao.saveDeliveryScan(order_no, scan_time,
						person.getId(), person.getName());
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("order_no", order_no);
				map.put("driver_name", person.getName());
				map.put("scan_time",
						Util.formatDate(new Date(scan_time), "yyyy-MM-dd HH:mm"));
				// Inserting at index 0 keeps the newest scan at the top without reloading from the
				// dao; the map keys must match the adapter's keys for the cells to fill.
				list.add(0, map);
				tableAdapter.notifyDataSetChanged();
				txtOrderNo.setText("");
				txtScanQty.setText("" + list.size());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	protected void getTitlebar() {
		txt_main = (TextView) findViewById(R.id.text_main);
		txt_main.setText("派件扫描");
		btn_title_left = (ImageView) findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		btn_title_left.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				finish();
			}

		});

	}

	// 广播接收器
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.ralledor.broadcast.newOrder.yongTuo")) {
				// Only fills the field; nothing is stored until saveScan runs, for example on
				// Enter.
				txtOrderNo.setText(intent.getStringExtra("order_no"));
			}
		}
	};

	/**
	 * Unregisters the receiver registered in onCreate, so it does not outlive the activity.
	 */
	public void onDestroy() {
		super.onDestroy();

		// 取消注册广播接收器
		this.unregisterReceiver(broadcastReceiver);
	}
}
