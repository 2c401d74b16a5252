/*
 * Backs a single-choice list where each row shows a name with a radio icon, and the row at the
 * selected index gets the selected icon. Names and values are parallel arrays: rows are counted
 * from the names, but getItem returns the value at the same position, so the value array must be
 * at least as long.
 */
package com.ralledor.android56.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;

public class SingleColComboAdapter extends BaseAdapter {

	private Context _context;
	private String[] _nameArr;
	private String[] _valueArr;

	/**
	 * Stays 0 when selectedValue is null or matches no value, so the first row then shows as
	 * selected.
	 */
	private int _selectedIndex = 0;

	public SingleColComboAdapter(Context context, String[] nameArr, String[] valueArr, String selectedValue) {
		_context = context;
		_nameArr = nameArr;
		_valueArr = valueArr;

		if (selectedValue != null) {
			// Example: values {"A","B","C"} with "B" gives 1 and with "Z" gives 0. The first match
			// wins if values repeat, and a null entry in the value array throws here.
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

			contentView = LayoutInflater.from(_context).inflate(R.layout.lb_item_single_col_radio_button, null);
			_holder.ivItemIcon = (ImageView) contentView.findViewById(R.id.iv_radio_button_icon);
			_holder.tvItemText = (TextView) contentView.findViewById(R.id.tv_radio_button_text);

			contentView.setTag(_holder);
		} else {
			_holder = (ListViewHolder) contentView.getTag();
		}

		_holder.tvItemText.setText(_nameArr[position]);

		// Only the selected row's icon follows the theme; other rows always get the standard
		// unselected icon, which also resets recycled views.
		if (_selectedIndex == position) {
			// 主题
			if (MyContext.obj().getThemeId() == R.style.LbexTheme) {
				_holder.ivItemIcon.setImageResource(R.drawable._lbex_icon_radio_button_select);
			} else {
				_holder.ivItemIcon.setImageResource(R.drawable.icon_radio_button_select);
			}
		} else {
			_holder.ivItemIcon.setImageResource(R.drawable.icon_radio_button_unselect);
		}

		return contentView;
	}

	public int getSelectedIndex() {
		return _selectedIndex;
	}

	/**
	 * Only stores the index, with no range check; rows show the new selection once getView runs
	 * again, such as after notifyDataSetChanged.
	 */
	public void setSelectedIndex(int index) {
		_selectedIndex = index;
	}

	private class ListViewHolder {
		public ImageView ivItemIcon;
		public TextView tvItemText;
	}

}
