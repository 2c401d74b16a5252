/*
 * Records delivery receipts, each with an order number, a date and time, a receiver name and an
 * optional description. Entries are saved through dao.saveReceipt and shown newest first in a
 * table that is loaded with dao.listReceipts(null, "00"). Pressing Enter in the order field saves
 * the current entry, and a broadcast carrying an order_no extra fills that field. The photo button
 * opens Tittle_bar_Dialog with the typed order number. The remove button deletes the selected
 * receipts from m56_receipt after the user confirms.
 */
package com.ralledor.android56.ems.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReceiptActivity extends ScanActivity implements View.OnClickListener {

	EditText txtReceiptDate;
	EditText txtReceiptMan;
	EditText txtDescription;

	Button btnAdd;
	Button btnRemove;

	ImageButton btnTakePhoto;
	ImageButton btnScanPhoto;
	ImageButton btnBack;
	
	String picPath;
	String TAG = "ReceiptActivity";
	
	String code=null;
	/**
	 * Message codes for theHandler; they only need to differ from MsgTypes.FINISH_COMMIT, the
	 * other case in its switch.
	 */
	public static final int UPLOAD_SUCCESS = 36;
	public static final int UPLOAD_FAIL = 37;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initListeners();
		refreshListView();
		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// unregistering a receiver that was never registered throws.
		IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo");
        registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_receipt, menu);
		return true;
	}

	@Override
	protected int getContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.scan_activity_receipt;
	}

	protected void initViews() {
		btnAdd = (Button) this.findViewById(R.id.btn_add);
		btnRemove = (Button) this.findViewById(R.id.btn_remove);
		btnTakePhoto = (ImageButton) this.findViewById(R.id.imageButton_take_photo);
		btnBack= (ImageButton) this.findViewById(R.id.imagebutton_back_main);
		
		pb = (ProgressBar) this.findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		txtReceiptDate = (EditText) this.findViewById(R.id.txt_receipt_date);
		txtReceiptMan = (EditText) this.findViewById(R.id.txt_receipt_man);
		txtDescription = (EditText) this.findViewById(R.id.txt_description);
		txtOrderNo = (EditText) this.findViewById(R.id.txt_order_no);
		txtScanQty = (EditText) this.findViewById(R.id.txt_scan_qty);
		
		txtScanQty.setEnabled(false);
		// The date is prefilled to the minute; saveScan parses it back with Util.toDate(dateStr,
		// 1).
		txtReceiptDate.setText(Util.formatDate(new Date(System
				.currentTimeMillis()), "yyyy-MM-dd HH:mm"));

	}

	
	protected void initListeners() {
		btnAdd.setOnClickListener(this);
		btnRemove.setOnClickListener(this);
		txtOrderNo.setOnKeyListener(enterKeyListener);
		btnTakePhoto.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == btnAdd) {
			addScan();
		} else if (view == btnRemove) {
			removeReceipts();	
		} else if (view == btnRemove) {
			removeScans();
		} else if (view == btnTakePhoto) {
			// The order number is read when the button is clicked and passed as the "code" extra.
			code = txtOrderNo.getEditableText().toString();
			Intent intent = new Intent(ReceiptActivity.this, Tittle_bar_Dialog.class);
			intent.putExtra("code", code);
			startActivity(intent);
		} else if (view == btnBack) {
			finish();
		} 
	}

	@Override
	protected void refreshListView() {
		// Each refresh reloads the list from the dao and builds a new adapter, so rows inserted
		// locally by saveScan are replaced by the stored rows.
		list = dao.listReceipts(null, "00");
		int size = list.size();
		tableAdapter = new TplTableAdapter(ReceiptActivity.this, list,
				R.layout.scan_receipt_row, new String[] { "order_no",
						"receipt_man_name", "receipt_date" }, new int[] {
						R.id.col_order_no, R.id.col_receipt_man,
						R.id.col_receipt_date });

		listView.setAdapter(tableAdapter);

		txtScanQty.setText("" + size);

	}
	
	@Override
	protected void saveScan() {
		String order_no = txtOrderNo.getText().toString();
		String dateStr = txtReceiptDate.getText().toString();
		String receiptMan = txtReceiptMan.getText().toString();

		// Util.getNoStr yields the order number to use; a null result means nothing is saved.
		order_no = Util.getNoStr(order_no);

		// The order number, date and receiver are required; the description may be empty.
		if (order_no != null && (dateStr != null && !dateStr.equals(""))
				&& (receiptMan != null && !receiptMan.equals(""))) {

			Date d = Util.toDate(dateStr, 1);

			String description = txtDescription.getText().toString();

			try {
				// The id returned by the dao goes into the row map, so later deletes by id can
				// refer to this row.
				long id = dao.saveReceipt(order_no, d.getTime(), receiptMan,
						description);

				AtomicEntity person = MyContext.obj().getPerson();

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("order_no", order_no);
				map.put("receipt_man_name", receiptMan);
				map.put("driver_name", person.getName());
				map.put("receipt_date", dateStr);

				// The new row goes in at index 0 so the newest receipt shows on top, and the
				// adapter is notified instead of rebuilt.
				list.add(0, map);
				tableAdapter.notifyDataSetChanged();
				// The form is reset for the next entry, and the date is set to the current time
				// again.
				txtReceiptDate.setText(Util.formatDate(new Date(System
						.currentTimeMillis()), "yyyy-MM-dd HH:mm"));
				txtOrderNo.setText("");
				txtReceiptMan.setText("");
				txtDescription.setText("");

				txtScanQty.setText("" + list.size());

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	protected void removeReceipts() {
		// No dialog appears when nothing is selected.
		if (selectIds.size() > 0) {
			android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
			dialog.setTitle("删除签收记录").setMessage("确认要删除所选的签收记录吗?");
			dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes by the selected ids, clears the selection so it holds no stale ids,
					// and then reloads so the table matches the store.
					dao.delete("m56_receipt", selectIds);
					selectIds.clear();
					refreshListView();
				}
        	});
			dialog.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {    
   
            public void onClick(DialogInterface dialog, int which) {    
                dialog.cancel();    
            }}).create().show();    
		}
	}

	protected void commitReceipts() {
	}

	private View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Any event with the Enter key code triggers a save; returning false leaves the event
			// to the view's normal handling.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {

				saveScan();

			}
			return false;
		}
	};

	/**
	 * handle all of the message
	 */
	Handler theHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// After a commit the list is reloaded, the progress bar is hidden and the count is
			// shown again.
			case MsgTypes.FINISH_COMMIT:
				refreshListView();
				if (pb != null) {
					pb.setVisibility(View.GONE);
				}
				txtScanQty.setVisibility(View.VISIBLE);
				break;
			case UPLOAD_SUCCESS:
				Toast.makeText(ReceiptActivity.this, "上传图片成功",
						Toast.LENGTH_LONG).show();
				break;
			case UPLOAD_FAIL:
				Toast.makeText(ReceiptActivity.this, "上传图片失败",
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
	Uri photoUri;
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // The received order_no only fills the field; it is saved only when the user presses
            // Enter.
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
