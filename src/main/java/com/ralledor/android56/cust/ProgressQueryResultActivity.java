/*
 * Shows the tracking history of one waybill whose number arrives in the "order_no" intent extra.
 * onCreate wraps the number in a JSON parameter and calls loadData. loadData shows a progress
 * dialog and runs the remote query on a background thread through OrderDao.serviceInvoke. The
 * worker packs the outcome into a Message, holding the result map on success or an error text on
 * failure, and sends it to handler, which runs on the main looper. The handler dismisses the
 * dialog, then either fills the header fields and the timeline list or shows a toast. order_no and
 * progressDialog are shared between onCreate, the worker and the handler.
 */
package com.ralledor.android56.cust;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.adapter.OrderProgressAdapter;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressQueryResultActivity extends BaseActivity
{
	
	private OrderDao orderDao;
	private String order_no;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.lb_activity_progress_query_result);
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lb_titlebar_common);
		
		TextView textViewTitle = (TextView)findViewById(R.id.tv_common_title);
		textViewTitle.setText("运单详情");
		
		ImageView btnReturn = (ImageView)findViewById(R.id.iv_common_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {			
				finish();
			}
		});

		order_no = getIntent().getStringExtra("order_no");
		orderDao = new OrderDao(this,null);
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("order_no", order_no);
			
			loadData(jObject);
		} catch (JSONException e) {
			// If building the parameter fails, only a toast appears: no dialog is shown and no
			// query starts.
			Toast.makeText(this, e.getMessage(),Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}		
	}

	private void loadData(final JSONObject param)
	{
		// Kept in a field so the handler on the main thread can dismiss it when the worker reports
		// back.
		progressDialog = ProgressDialog.show(this, "", "正在查询运单物流信息...", true);

		// Each call creates its own single-thread executor, which runs just this one task.
		ExecutorService executorService = Executors.newSingleThreadExecutor();				
		executorService.submit(new Runnable()
		{			
			@Override
			public void run()
			{
				// Each path that the try/catch covers sets what and obj before the send below, so
				// the handler gets a message and the dialog is dismissed.
				Message msg = new Message();
								
				try
				{	
					String client_id = MyContext.obj().getClient().getId();
					// A client id equal to this fixed value selects orderTrackingFromK8, and any
					// other id selects orderTracking. Calling equals on the constant means a null
					// id quietly picks orderTracking instead of throwing.
					String apiMethod = "1187772742076416".equals(client_id)? "orderTrackingFromK8": "orderTracking";
					
					Map<String, Object> ret = orderDao.serviceInvoke(
						"api.QueryService" , 
						apiMethod,  	
						param, 
						"运单物流信息查询失败!请稍后重试或联系技术支持！");	
					
					// A result holding "error_msg" counts as a failure even if it has other keys,
					// and that value becomes the toast text.
					if(ret.containsKey("error_msg"))
					{
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = ret.get("error_msg");						
					}
					else
					{
						msg.what = MsgTypes.COMMIT_SUCCESS;
						msg.obj = ret;	
					}								
				}
				catch(Exception ex)
				{
					// Any exception, including one from the client lookup, is reported as a
					// failure carrying its message.
					msg.what = MsgTypes.COMMIT_FAILED;
					msg.obj = ex.getMessage();
				}
								
				handler.sendMessage(msg);
			}
		});					
	}

	Handler handler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{				
			// Checked first so the dialog is closed whichever branch follows.
			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(msg.what == MsgTypes.COMMIT_SUCCESS)
			{
				@SuppressWarnings("unchecked")
				Map<String, Object> returnMap = (Map<String, Object>)msg.obj;
				
				// The result must carry a JSONArray under "list". An empty array hides the info
				// panel and shows the error text view instead of a list.
				JSONArray jsonArray = (JSONArray)returnMap.get("list");
				if(jsonArray.length()==0)
				{
					TextView tvError = (TextView)findViewById(R.id.tv_order_progress_error);
					tvError.setVisibility(View.VISIBLE);
					LinearLayout info = (LinearLayout)findViewById(R.id.ll_order_progress_info);
					info.setVisibility(View.GONE);
					
					return;
				}
				
				// These labels only last until the first entry overwrites them. The loop runs at
				// least once here, so if that entry lacks "origin_region_name", the origin shows
				// "" instead.
				String customer_name = "客户名称";
				String origin_region_name = "始发地";
				String dest_region_name = "目的地";
				List<Map<String, Object>> listItems = new ArrayList<Map<String,Object>>();
				
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, Object> map = null;
					try {
						map = Util.toMap(jsonArray.getJSONObject(i));
					} catch (JSONException e) {
						Toast.makeText(ProgressQueryResultActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
						// One malformed entry aborts the whole render: a toast appears, the rows
						// built so far are dropped, and the header and list stay unfilled.
						return;
					}
					// Only the first entry supplies the header values; later entries add timeline
					// rows only.
					if(i==0)
					{
						customer_name = Util.getString(map, "customer_name","");
						origin_region_name = Util.getString(map, "origin_region_name","");
						dest_region_name = Util.getString(map, "dest_region_name","");
					}
			
					Map<String, Object> item = new HashMap<String, Object>();
					
					Log.i("数据的值时：", map.get("trx_date").toString());
					// The value is turned into text with ""+ before formatting, so a non-String
					// date is still accepted; the minute-level pattern drops the seconds.
					item.put("trx_date",Util.formatDate(""+map.get("trx_date"),"yyyy-MM-dd HH:mm"));
					// Each row keeps just the date and description, and rows keep the server's
					// array order.
					item.put("description", map.get("description"));
					listItems.add(item);
				}
				
				TextView tvOrderNo = (TextView) findViewById(R.id.tv_order_no);
				tvOrderNo.setText(order_no);
				
				TextView tvCustomerName = (TextView) findViewById(R.id.tv_customer_name);
				tvCustomerName.setText(customer_name);
				
				TextView tvOriginRegion = (TextView) findViewById(R.id.tv_delivery_origin);
				tvOriginRegion.setText(origin_region_name);
				
				TextView tvDestRegion = (TextView) findViewById(R.id.tv_delivery_dest);
				tvDestRegion.setText(dest_region_name);
				
				// A new adapter is built for each result, replacing whatever the list showed
				// before.
				OrderProgressAdapter listItemAdapter = new OrderProgressAdapter(ProgressQueryResultActivity.this, listItems);

				ListView listView = (ListView) findViewById(R.id.lv_order_progress);
				listView.setAdapter(listItemAdapter);
			}
			else
			{
				// On failure, obj holds the error text set by the worker.
				Toast.makeText(ProgressQueryResultActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
			}
		}
	};


	/**
	 * Returns fixed sample rows with the same keys as the live rows plus an empty
	 * "trx_station_name", listed from latest to earliest.
	 */
	private List<Map<String, Object>> CreateListData()
	{
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

		Map<String, Object> item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-22 13:47:56");
		item.put("description", "在浙江杭州西湖区电子街公司进行签收扫描，快件已被 签收");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-22 09:47:00");
		item.put("description", "在浙江杭州西湖区电子街公司进行派件扫描；派送业务员：李明；联系电话：13800000000");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-22 07:48:58");
		item.put("description", "到达目的地网点浙江杭州西湖区电子街公司，快件将很快进行派送");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-22 03:38:50");
		item.put("description", "从浙江杭州分拨中心发出，本次转运目的地：浙江杭州西湖区电子街公司");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-22 03:11:41");
		item.put("description", "在浙江杭州分拨中心进行中转集包扫描，将发往：浙江杭州西湖区电子街公司");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-21 00:09:58");
		item.put("description", "在北京张家湾分拨点进行装车扫描，即将发往：浙江杭州分拨中心");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-21 00:04:24");
		item.put("description", "在分拨中心北京张家湾分拨点进行称重扫描");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-20 20:06:20");
		item.put("description", "在河北大城县公司进行装车扫描，即将发往：北京分拨中心");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-20 20:06:20");
		item.put("description", "在河北大城县公司进行揽件扫描");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-20 19:55:52");
		item.put("description", "在河北大城县公司进行下级地点扫描，即将发往：浙江杭州网点包");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-20 17:45:48");
		item.put("description", "在河北大城县公司进行揽件扫描");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-20 17:45:45");
		item.put("description", "在河北大城县公司进行装车扫描，即将发往：北京分拨中心");
		datas.add(item);
		
		item = new HashMap<String, Object>();
		item.put("trx_station_name", "");
		item.put("trx_date", "2015-01-20 10:43:12");
		item.put("description", "卖家已发货");
		datas.add(item);
		
		return datas;
	}
}
