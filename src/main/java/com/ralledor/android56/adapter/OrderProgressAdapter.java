/*
 * Lists order progress entries as a vertical timeline, each row showing an item's "description"
 * and "trx_date" next to a node icon. Row 0 is drawn as the highlighted end node, with drawable
 * and colors chosen by the current theme, while later rows use the plain node icon and text color.
 * A connecting line is drawn beneath each node but the final one.
 */
package com.ralledor.android56.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;

import java.util.List;
import java.util.Map;

public class OrderProgressAdapter extends BaseAdapter {

	private Context _context;
	/**
	 * Held by reference; each map must hold non-null "description" and "trx_date" values, since a
	 * missing one makes toString() throw.
	 */
	private List<Map<String, Object>> _listItems;

	public OrderProgressAdapter(Context context, List<Map<String, Object>> listItems) {
		_context = context;
		_listItems = listItems;
	}

	public int getCount() {
		return _listItems.size();
	}

	public Object getItem(int position) {
		return _listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup viewGroup) {
		ListViewHolder _holder = null;

		// The holder is stored in the view's tag so recycled rows skip inflation and findViewById.
		if (contentView == null) {
			_holder = new ListViewHolder();

			contentView = LayoutInflater.from(_context).inflate(R.layout.lb_item_order_progress, null);
			_holder.ivNodeIcon = (ImageView) contentView.findViewById(R.id.iv_progress_item_icon);
			_holder.tvNodeText = (TextView) contentView.findViewById(R.id.tv_progress_item_text);
			_holder.tvNodeTime = (TextView) contentView.findViewById(R.id.tv_progress_item_time);
			_holder.llNodeLine = (LinearLayout) contentView.findViewById(R.id.ll_progress_item_line);

			contentView.setTag(_holder);
		} else {
			_holder = (ListViewHolder) contentView.getTag();
		}

		// Icon and colors are set in both branches because a recycled view may still carry row 0's
		// highlighted look. Only the LbexTheme style gets the _lbex_ drawable and color; any other
		// theme id falls back to the standard ones.
		if (position == 0) {
			// 主题
			if (MyContext.obj().getThemeId() == R.style.LbexTheme) {
				_holder.ivNodeIcon.setImageResource(R.drawable._lbex_icon_progress_node_end);
				_holder.tvNodeText.setTextColor(_context.getResources().getColor(R.color.lbex_standard_button_bg));
				_holder.tvNodeTime.setTextColor(_context.getResources().getColor(R.color.lbex_standard_button_bg));
			} else {
				_holder.ivNodeIcon.setImageResource(R.drawable.icon_progress_node_end);
				_holder.tvNodeText.setTextColor(_context.getResources().getColor(R.color.standard_button_bg));
				_holder.tvNodeTime.setTextColor(_context.getResources().getColor(R.color.standard_button_bg));
			}
		} else {
			_holder.ivNodeIcon.setImageResource(R.drawable.icon_progress_node);
			_holder.tvNodeText.setTextColor(_context.getResources().getColor(R.color.standard_editbox_text));
			_holder.tvNodeTime.setTextColor(_context.getResources().getColor(R.color.standard_editbox_text));
		}

		_holder.tvNodeText.setText(_listItems.get(position).get("description").toString());
		_holder.tvNodeTime.setText(_listItems.get(position).get("trx_date").toString());

		// Example: with three items, positions 0 and 1 keep the line and position 2 hides it; a
		// single item is both the highlighted first row and the line-less last row.
		if (position == _listItems.size() - 1) {
			_holder.llNodeLine.setVisibility(View.GONE);	// 尾项不显示连接线
		} else {
			// Restores the line on a recycled view that last showed the final row.
			if (_holder.llNodeLine.getVisibility() == View.GONE) {
				_holder.llNodeLine.setVisibility(View.VISIBLE);
			}
		}

		return contentView;
	}

	private class ListViewHolder {
		public ImageView ivNodeIcon;
		public TextView tvNodeText;
		public TextView tvNodeTime;
		public LinearLayout llNodeLine;
	}
}
