/*
 * Binds a list of contact maps to rows showing name, phones, region and detail address. A row tap
 * either hands the item to MyContactListActivity.selectItem, when requestType is "selectContact",
 * or opens MyContactActivity on it with request code 1. The detail icon opens the editor only when
 * APP_MODE is 4. The context must be an Activity, and a MyContactListActivity in select mode.
 */
package com.ralledor.android56;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyContactAdapter extends BaseAdapter {

	private Context _context;
	private Handler _handler;
	private List<Map<String, Object>> listItems;
	/**
	 * Chooses what a row tap does; only the exact value "selectContact" switches it to selection.
	 */
	private String requestType;

	public MyContactAdapter(Context context, 
			List<Map<String, Object>> datas, 
			Handler handler,
			String requestType) {
		_context = context;
		listItems = datas;
		_handler = handler;
		this.requestType=requestType;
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
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Items must be HashMaps; the cast fails otherwise. The map itself is put in the intent as
		// a Serializable extra.
		final HashMap<String, Object> item = (HashMap<String, Object>) listItems.get(position);
		ListViewHolder holder = null;
		// Recycled rows reuse the holder stored in the tag, so findViewById runs only when a row
		// is first inflated.
		if (convertView == null) {
			holder = new ListViewHolder();
			convertView = LayoutInflater.from(_context).inflate(R.layout.cust_item_mycontact_list, null);
		
			holder.tvPartyName = (TextView) convertView.findViewById(R.id.tv_party_name);
			holder.tvPhones = (TextView) convertView.findViewById(R.id.tv_phones);
			holder.tvRegionName = (TextView) convertView.findViewById(R.id.tv_region_name);
			holder.tvLocationName = (TextView) convertView.findViewById(R.id.tv_location_name);
			holder.info_linearlayout=(LinearLayout)convertView.findViewById(R.id.Info_linearlayout);
			holder.iv_view_detail=(ImageView)convertView.findViewById(R.id.iv_view_detail);
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}
		
		
		holder.tvPartyName.setText((String) item.get("name"));
		holder.tvPhones.setText((String) item.get("phones"));
		holder.tvRegionName.setText((String) item.get("geo_full_name"));
		holder.tvLocationName.setText((String) item.get("location_name"));

		// Listeners are set again on every bind so that a recycled row acts on its current item,
		// not the one it showed before.
		holder.info_linearlayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if("selectContact".equals(requestType)){
					((MyContactListActivity) _context).selectItem(item);
				}else{
					Intent intent = new Intent(_context, MyContactActivity.class);
					intent.putExtra(MyContactActivity.MYCONTACT_DETAIL_KEY, item);
					((Activity) _context).startActivityForResult(intent, 1);
				}
			}
		});
		holder.iv_view_detail.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Outside APP_MODE 4 the icon tap does nothing.
				if(MyContext.APP_MODE ==4){
					Intent intent = new Intent(_context, MyContactActivity.class);
					intent.putExtra(MyContactActivity.MYCONTACT_DETAIL_KEY, item);
					((Activity) _context).startActivityForResult(intent, 1);
				}
				
			}
		});
		return convertView;
	}

	private class ListViewHolder {
		public TextView tvPartyName;
		public TextView tvPhones;
		public TextView tvRegionName;
		public TextView tvLocationName;
		public LinearLayout info_linearlayout;
		public ImageView iv_view_detail;
	}

}
