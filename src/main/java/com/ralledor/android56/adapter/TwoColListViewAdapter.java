/*
 * Backs a list of code and name pairs, showing each value in the code column with the name at the
 * same position beside it. Both arrays are indexed by one position and rows are counted from the
 * names, so the value array must be at least as long.
 */
package com.ralledor.android56.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralledor.android56.R;

public class TwoColListViewAdapter extends BaseAdapter {

	private Context _context;
	private String[] _nameArr;
	private String[] _valueArr;

	/**
	 * Never read by getView; it is kept only for getSelectedIndex and so does not change how rows
	 * look.
	 */
	private int _selectedIndex = 0;

	public TwoColListViewAdapter(Context context, String[] nameArr, String[] valueArr, String selectedValue) {
		_context = context;
		_nameArr = nameArr;
		_valueArr = valueArr;

		// Picks the first value equal to selectedValue; null or no match leaves index 0. Example:
		// values {"01","02"} with "02" gives 1.
		if (selectedValue != null) {
			for (int i = 0; i < _valueArr.length; i++) {
				if (_valueArr[i].equals(selectedValue) == true) {
					_selectedIndex = i;
					break;
				}
			}
		}
	}

	public int getCount() {
		return _nameArr.length;
	}

	public Object getItem(int position) {
		return _valueArr[position];
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup viewGroup) {
		ListViewHolder _holder = null;

		if (contentView == null) {
			_holder = new ListViewHolder();

			contentView = LayoutInflater.from(_context).inflate(R.layout.lb_item_select_site, null);
			_holder.tvItemCode = (TextView) contentView.findViewById(R.id.tv_site_code);
			_holder.tvItemText = (TextView) contentView.findViewById(R.id.tv_site_name);

			contentView.setTag(_holder);
		} else {
			_holder = (ListViewHolder) contentView.getTag();
		}

		_holder.tvItemCode.setText(_valueArr[position]);
		_holder.tvItemText.setText(_nameArr[position]);

		return contentView;
	}

	public int getSelectedIndex() {
		return _selectedIndex;
	}

	/**
	 * Only stores the index, with no check against the array length.
	 */
	public void setSelectedIndex(int index) {
		_selectedIndex = index;
	}

	private class ListViewHolder {
		public TextView tvItemCode;
		public TextView tvItemText;
	}

}
