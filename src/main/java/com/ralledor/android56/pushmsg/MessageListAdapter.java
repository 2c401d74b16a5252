/*
 * Adapts a list of message maps for a ListView and reuses inflated rows through a view holder kept
 * in each row's tag. Each getView fills the row from the map at that position and replaces the
 * row's click listener, so a recycled row always opens the message it currently shows.
 */
package com.ralledor.android56.pushmsg;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralledor.android56.R;
import com.ralledor.android56.util.DatetimeHelper;

import java.util.List;
import java.util.Map;

/**
 * Rows of the message list: title, sender org, time and an unread mark (read_flag "0"). A row tap
 * opens MessageDetailActivity with the message id.
 */
public class MessageListAdapter extends BaseAdapter {

	private Context _context;
	/**
	 * The list is held by reference, not copied; changes to it appear after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> listItems;

	public MessageListAdapter(Context context, List<Map<String, Object>> items) {
		_context = context;
		listItems = items;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> item = listItems.get(position);
		ListViewHolder holder = null;
		if (convertView == null) {
			holder = new ListViewHolder();
			// Inflated without a parent, so the root layout params from the XML are not applied.
			convertView = LayoutInflater.from(_context).inflate(R.layout.lb_item_message_list, null);

			holder.ivUnread = (ImageView) convertView.findViewById(R.id.iv_message_unread);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_message_title);
			holder.tvFrom = (TextView) convertView.findViewById(R.id.tv_message_from);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_message_time);
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		holder.tvTitle.setText((String) item.get("title"));
		holder.tvFrom.setText((String) item.get("from_org_name"));
		// A missing created value shows empty text instead of reaching the formatter. read_flag is
		// compared as text, so a numeric 0 and the string "0" both count as unread, and INVISIBLE
		// keeps the mark's space so rows stay aligned.
		holder.tvTime.setText(item.get("created") == null ? "" : DatetimeHelper.FormatDatetime(item.get("created").toString()));
		// 阅读标记,0—未读,1—已读
		holder.ivUnread.setVisibility("0".equals(String.valueOf(item.get("read_flag"))) ? View.VISIBLE : View.INVISIBLE);

		// No need_audit extra: the detail loads the message over the session login.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_context, MessageDetailActivity.class);
				// String.valueOf passes the id as text whatever its stored type.
				intent.putExtra("msg_id", String.valueOf(item.get("id")));
				_context.startActivity(intent);
			}
		});
		return convertView;
	}

	private class ListViewHolder {
		public ImageView ivUnread;
		public TextView tvTitle;
		public TextView tvFrom;
		public TextView tvTime;
	}
}
