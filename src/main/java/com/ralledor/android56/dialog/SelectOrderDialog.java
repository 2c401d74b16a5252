/*
 * Shows a dialog listing orders that the user can narrow with a text filter and then pick from.
 * Picking a row passes that order's id and code to the owning BizActivity and closes the dialog.
 * The constructor inflates the layout and wires the query button and the row clicks. show() opens
 * the dialog and loads the list, and refreshListView() rebuilds the adapter from dao.listOrders
 * each time it runs.
 */
package com.ralledor.android56.dialog;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.BizActivity;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.ems.R;

import java.util.List;
import java.util.Map;

public class SelectOrderDialog implements View.OnClickListener {

	private BizActivity activity;
	private View view;
	ProgressBar pb;
	BasicDao dao;
	Button btnQuery;
	EditText txtFilter;
	RadioButton rbCode,rbPhone,rbName;
	ListView listView;
	AlertDialog.Builder builder;
	AlertDialog dialog;
	public SelectOrderDialog(final BizActivity activity,BasicDao dao) {
		this.activity = activity;
		this.dao = dao;
		view = LayoutInflater.from(activity).inflate(R.layout.select_order_dialog, null);
        pb = (ProgressBar)view.findViewById(R.id.progressBar);
        
        btnQuery = (Button)view.findViewById(R.id.btn_query);
        txtFilter = (EditText)view.findViewById(R.id.txt_filter);
        rbCode = (RadioButton)view.findViewById(R.id.rb_filt_code);
        rbPhone = (RadioButton)view.findViewById(R.id.rb_filt_phone);
        rbName = (RadioButton)view.findViewById(R.id.rb_filt_name);
        
        
	    btnQuery.setOnClickListener(this);
	    pb.setVisibility(ProgressBar.GONE);
        listView = (ListView)view.findViewById(R.id.lv_orders);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String,Object> item = (Map<String,Object>)listView.getItemAtPosition(position);
				// Each row map must hold "order_id" and "code" string entries; both are read here,
				// and only "code" is also shown in the row.
				activity.setOrder(new AtomicEntity((String)item.get("order_id"),(String)item.get("code")));
				// The dialog field is assigned at the end of the constructor, before the dialog
				// can be shown, so it is set by the time a row can be clicked.
				dialog.dismiss();				
			}
		});
	    builder = new AlertDialog.Builder(activity);
	    builder.setView(view);
	    dialog = builder.create();

	}
	
	@Override
	public void onClick(View view) {
		if (view==btnQuery) {
			refreshListView();
		}
	}
	
	public void show() {
	    dialog.show();
	    // Loading after show() means the list is fetched again, with the current filter text, on
	    // every opening.
	    refreshListView();
	}
	
	public void refreshListView() {
		pb.setVisibility(ProgressBar.VISIBLE);
		
		// escape single quotes for the SQL literal
		String v = txtFilter.getText().toString().replace("'", "''");
		String filt = null;
		// An empty filter box leaves filt null, and listOrders is called with null. The name radio
		// takes precedence over phone, and the code column is the fallback, used even when no
		// radio is checked; for input 138 with code selected, the condition is o.code LIKE
		// '%138%'.
		if (v != null && !v.equals("")) {
			if (rbName.isChecked()) {
				filt = " o.origin_contact_name LIKE '%" +v+ "%'";
			} else if (rbPhone.isChecked()) {
				filt = " o.origin_phones LIKE '%" +v+ "%'";
			} else {
				filt = " o.code LIKE '%" +v+ "%'";
			}
		}
		
		List<Map<String, Object>> list = dao.listOrders(filt);
		// A new adapter replaces the old one on each refresh; keys and view ids pair up by index:
		// code to col_code, origin_phones to col_phone, origin_contact_name to col_name.
		SimpleAdapter adapter  = new TplTableAdapter(
				activity, 
				list,
				R.layout.select_order_row, 
				new String[]{"code","origin_phones","origin_contact_name"},
				new int[]{R.id.col_code,R.id.col_phone,R.id.col_name});
		listView.setAdapter(adapter);		
		// The query runs synchronously on the calling thread, so the progress bar is shown and
		// hidden within this one call.
		pb.setVisibility(ProgressBar.GONE);
	}	

}
