/*
 * Lets the user look up committed scans either by scan type and day or by a single order number,
 * and shows the matches in a table whose rows can be ticked. On creation a worker thread loads the
 * scan-type list from the local dao, syncs it from the server when the list is empty, and posts
 * FINISH_QUERY_SCAN_TYPES to theHandler, which fills the spinner; choosing an item sets scanType.
 * The query button reads the date and order fields and runs dao.queryCommitedScans on another
 * thread, which stores the result in list and posts MsgTypes.FINISH_QUERY to myHandler. Ticking a
 * row adds its id to selectIds.
 */
package com.ralledor.android56.ems.scan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class QryScansActivity extends ScanActivity implements View.OnClickListener {

	/**
	 * Message code posted by the scan-type loader thread and matched in theHandler's switch.
	 */
	protected static final int FINISH_QUERY_SCAN_TYPES = 400;
	Spinner spnScanType;
	EditText txtScanTime;
	Button btnQuery;
	TextView txt_main;
	ImageView btn_title_left;
	String scanType;

	/**
	 * Ids of ticked rows; an id appears at most once because onItemClick checks contains before
	 * adding it.
	 */
	List<String> selectIds = new ArrayList<String>();
	List<Map<String, Object>> list_scan_type = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first, because initListeners uses btnQuery and refreshListView writes
		// into txtScanQty.
		initViews();
		getTitlebar();
		initListeners();
		refreshListView();
	}

	@Override
	protected int getContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.activity_qry_scans;
	}

	protected void initViews() {
		spnScanType = (Spinner) this.findViewById(R.id.spn_scan_type);
		txtScanTime = (EditText) this.findViewById(R.id.txt_scan_time);
		txtOrderNo = (EditText) this.findViewById(R.id.txt_order_no);
		pb = (ProgressBar) this.findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		btnQuery = (Button) this.findViewById(R.id.btn_query);
		txtScanQty = (EditText) this.findViewById(R.id.txt_scan_qty);
		txtScanQty.setEnabled(false);
		Date date = new Date();
		// The date field starts with today's date, so a query by date works without typing.
		txtScanTime.setText(Util.formatDate(date, "yyyy-MM-dd"));

		spnScanType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						AtomicEntity item = (AtomicEntity) parent
								.getItemAtPosition(position);
						// scanType holds the chosen type's code, because theHandler builds each
						// entity's id from the "code" column; it stays null while the spinner has
						// no items.
						scanType = item.getId();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread: it reads the local list, and if that list is empty it
				// syncs from the server once and reads again; if the list is still empty,
				// theHandler sets no spinner adapter.
				list_scan_type = dao.listLovs("ilms.ScanItem.scan_type");
				if (list_scan_type.size() == 0) {
					dao.syncLovsFromServer("ilms.ScanItem.scan_type");
					list_scan_type = dao.listLovs("ilms.ScanItem.scan_type");
				}
				Message msg = new Message();
				msg.what = QryScansActivity.FINISH_QUERY_SCAN_TYPES;
				// The spinner is filled in theHandler, not here, because views may only be changed
				// on the thread that created them.
				theHandler.sendMessage(msg);
			}

		});

		t.start();

	}

	@Override
	protected void initListView() {
		listView = (ListView) this.findViewById(R.id.lv_scans);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckBox checkBox;
				checkBox = (CheckBox) view.findViewById(R.id.chk_item);
				// The checkbox is toggled first so that isChecked below reports the new state.
				checkBox.toggle();

				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) tableAdapter
						.getItem(position);
				if (checkBox.isChecked()) {
					// Ticking an already stored id adds nothing; unticking removes one occurrence.
					if (!selectIds.contains(item.get("id"))) {
						selectIds.add((String) item.get("id"));
					}
				} else {
					selectIds.remove(item.get("id"));
				}

			}
		});
	}

	protected void initListeners() {
		btnQuery.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == btnQuery) {
			String dateStr = txtScanTime.getText().toString();
			String orderNo = txtOrderNo.getText().toString();

			// Empty input becomes null, so that "no filter" has a single meaning below.
			if (dateStr == null || dateStr.equals("")) {
				dateStr = null;
			}
			if (orderNo == null || orderNo.equals("")) {
				orderNo = null;
			}

			if (dateStr != null || orderNo != null) {
				long dateMillis = 0;
				if (dateStr != null) {
					Date date = Util.toDate(dateStr, 1);
					dateMillis = date.getTime();
				}

				if (orderNo != null) {
					orderNo = orderNo.replaceAll("\n", "");
				}
				final String queryOrderNo = orderNo;
				// An order number takes priority: the date becomes 0 and the query gets a null
				// scanType. For example, with both the date and an order number filled in, only
				// the order number filters the results.
				if(queryOrderNo !=null){
					dateMillis = 0;
				}
				final long queryDate = dateMillis;

				// The progress bar replaces the count while the query runs.
				pb.setVisibility(View.VISIBLE);
				txtScanQty.setVisibility(View.INVISIBLE);

				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {

						// The worker thread assigns the result to list, then posts
						// MsgTypes.FINISH_QUERY to myHandler for the UI update.
						list = dao.queryCommitedScans((queryOrderNo != null)?null:scanType, queryDate, queryOrderNo);
						Message message = new Message();
						message.what = MsgTypes.FINISH_QUERY;
						myHandler.sendMessage(message);
					}
				});
				t.start();

			} else {
				Toast.makeText(this, "必须要输入[扫描时间]或[运单号]!", 2000)
						.show();
			}
		}
	}

	@Override
	protected void refreshListView() {
		// listView is set only in initListView, which must have run before this; the adapter is
		// rebuilt from the current list each time.
		int size = list.size();
		tableAdapter = new TplTableAdapter(this, list,
				R.layout.qry_scans_row, new String[] { "order_no",
						"scan_type_name", "departure_party_name",
						"arrival_party_name", "bag_no", "scan_man_name",
						"scan_time" }, new int[] { R.id.col_order_no,
						R.id.col_scan_type, R.id.col_dp_station,
						R.id.col_ar_station, R.id.col_bag_no,
						R.id.col_scan_man, R.id.col_scan_time });

		listView.setAdapter(tableAdapter);

		txtScanQty.setText("" + size);
	}

	/**
	 * handle all of the message
	 */
	Handler theHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler was created with the activity, so this runs on the activity's thread and
			// may update the spinner.
			switch (msg.what) {
			case FINISH_QUERY_SCAN_TYPES: {
				int size = list_scan_type.size();
				if (size > 0) {
					AtomicEntity[] scan_types = new AtomicEntity[size];
					for (int i = 0; i < size; i++) {
						Map<String, Object> m = list_scan_type.get(i);
						scan_types[i] = new AtomicEntity((String) m.get("code"),
								(String) m.get("name"));
					}

					ArrayAdapter<AtomicEntity> adapter = new ArrayAdapter<AtomicEntity>(
							QryScansActivity.this,
							android.R.layout.simple_spinner_item,
							scan_types);
					spnScanType.setAdapter(adapter);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				}
				break;
			}
			default:
				break;
			}

		}
	};

	protected void getTitlebar() {
		txt_main = (TextView) this.findViewById(R.id.text_main);
		txt_main.setText("扫描查询");
		btn_title_left = (ImageView) this.findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		btn_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();// 返回
			}
		});
	}
}
