/*
 * Binds list rows through SimpleAdapter and adds two-way binding for an optional chk_item
 * checkbox. Its state is read from the row map's "checked" entry and written back there, so
 * selections survive scrolling and row recycling.
 */
package com.ralledor.android56.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.ralledor.android56.R;

/**
 * 表格行适配器：行中的选择框chk_item按行数据的checked状态显示，点选时写回行数据
 */
public class TplTableAdapter extends SimpleAdapter {

	public TplTableAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		CheckBox chk = (CheckBox) row.findViewById(R.id.chk_item);
		if (chk != null) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> item = (Map<String, Object>) getItem(position);
			// Detach the old listener first: a recycled row still holds the listener for its
			// previous map, and setChecked would otherwise write this row's state into that map. A
			// missing or non-Boolean value shows unchecked.
			chk.setOnCheckedChangeListener(null);
			chk.setChecked(Boolean.TRUE.equals(item.get("checked")));
			chk.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
					item.put("checked", checked);
				}
			});
		}
		return row;
	}
}
