/*
 * Shows a paged list of order pickup timings fetched from the order service, starting with a
 * default date filter and letting the user search by order number or open a detailed filter
 * screen. LoadData runs each query on a worker thread and posts the reply to the main-thread
 * handler, which appends the page to listItems, advances offset and rebuilds the list adapter.
 * Scrolling the footer into view while idle calls LoadData again with the same queryParam to fetch
 * the next page. A new search or a filter result clears listItems and offset and starts over. Each
 * request carries a sequence number, and a success reply from a superseded request is ignored.
 */
package com.ralledor.android56.ems;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.util.DatetimeHelper;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderTimeActivity extends BaseActivity implements 
		OnScrollListener {
	/**
	 * True while a footer-triggered next-page load is running: the footer is shown instead of a
	 * progress dialog, and onScrollStateChanged starts no further load.
	 */
	private boolean isUpPullLoad = false; 
	private int rows = 10;
	/**
	 * Count of rows loaded so far, sent as the next query's start; it is also the list position of
	 * the footer, because the footer follows the loaded rows.
	 */
	private int offset = 0;
	private int totalRows = 0; 
	private int pageRows = 0; 
	/**
	 * Position of the last visible list item, footer included, updated by onScroll.
	 */
	private int lastItemIndex = 0; 
	/**
	 * Incremented by each LoadData call; the handler compares a reply's number with it to
	 * recognise the latest request.
	 */
	private int loads = 0;
	private View footerMoreView; 
	private EditText deliveryOrderNo;
	private ListView listView;
	private TextView findNothing;
	private ProgressDialog progressDialog;
	private OrderDao orderDao;
	/**
	 * Rows shown so far across all loaded pages, each a map keyed by the adapter's column names.
	 */
	private List<Map<String, Object>> listItems;
	/**
	 * Current query, reused for every following page with only its offset changed.
	 */
	private JSONObject queryParam ;
	
	/**
	 * Number of days subtracted from DatetimeHelper.GetDate() for the default date filter; with 0
	 * the filter is GetDate() itself. The filter screen reads it too.
	 */
	public final static int days = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.lb_activity_order_time);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_common);
		((TextView)findViewById(R.id.tv_common_title)).setText("接单时效");
		ImageView imageButton = (ImageView)findViewById(R.id.iv_common_return);
		imageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				OrderTimeActivity.this.finish();
			}
		});
		
		listView = (ListView)this.findViewById(R.id.lv_order_list);
		deliveryOrderNo = (EditText)this.findViewById(R.id.et_delivery_orderno);
		findNothing = (TextView)this.findViewById(R.id.tv_find_nothing);
		LinearLayout parentView = new LinearLayout(this);
		footerMoreView = getLayoutInflater().inflate(R.layout.lb_item_load_more, null);
		parentView.addView(footerMoreView);
		// Once rows are loaded, this footer sits at list position offset, which the scroll check
		// depends on.
		listView.addFooterView(parentView); 
		listView.setOnScrollListener(this);
		
		//实例化订单服务访问对象    
		orderDao = new OrderDao(this, handler);
		
		listItems = new ArrayList<Map<String, Object>>();
		queryParam = new JSONObject();
		//加载默认查询条件数据
		try {
			// The date is sent as its epoch milliseconds wrapped in a "$Date{...}" string.
			Date date = DatetimeHelper.AddDateDays(DatetimeHelper.GetDate(), -days);
			queryParam.put("order_date_ge", "$Date{" + date.getTime() + "}");
			queryParam.put("offset", this.offset);
			queryParam.put("rows", this.rows);
			LoadData(queryParam);
		} catch (JSONException e) {
			Toast.makeText(OrderTimeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		
	}
	
	private void LoadData(final JSONObject param) {
		try {
			// A page load shows the footer (set by the caller) instead, so a dialog is only opened
			// for a fresh query.
			if (!isUpPullLoad) {
				progressDialog = ProgressDialog.show(OrderTimeActivity.this, "",
						"正在查询接单时效...", true);
			}
			// Captured as final so the worker can tag its reply with the number of this request.
			final int load = ++loads;
			// The service call runs off the main thread; its result comes back only through
			// handler.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				@Override
				public void run() {
						Map<String, Object> resultMap = orderDao.serviceInvoke("api.OrderService", "queryPickupTimes", 
							param, "接单时效查询失败!请稍后重试或联系技术支持！");
						Message msg = new Message();
						// An "error_msg" key in the result marks a failed call; its text travels
						// in msg.obj to be shown as a toast.
						if (resultMap.containsKey("error_msg")) {
							msg.what = MsgTypes.COMMIT_FAILED;
							msg.obj = resultMap.get("error_msg");
						} else {
							msg.arg1 = 100;//100请求操作状态
							msg.what = MsgTypes.COMMIT_SUCCESS;//服务调用返回成功
							msg.arg2 = load;
							msg.obj = resultMap;
						}
						handler.sendMessage(msg);
					}
			});
		} catch (Exception e) {
			// If submitting fails, undo whichever loading indicator was opened so the screen does
			// not stay busy.
			if (isUpPullLoad) { 
				isUpPullLoad = false;
				footerMoreView.setVisibility(View.GONE);}
			else {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			Toast.makeText(OrderTimeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Bound to the main looper so the list, footer and dialog are changed on the UI thread even
	 * though LoadData posts from a worker.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A page of a query that a newer one replaced is dropped.
			if (msg.what == MsgTypes.COMMIT_SUCCESS && msg.arg2 != loads)
				return;
			if(isUpPullLoad){
				//上拉加载处理
				isUpPullLoad = false;
				footerMoreView.setVisibility(View.GONE);
			}else{
				//关闭请求执行进度条
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			
			if (msg.what == MsgTypes.COMMIT_SUCCESS) {
				@SuppressWarnings("unchecked")
				Map<String, Object> rstMap = (Map<String, Object>) msg.obj;
				// LoadData sets arg1 to 100 on success, so its replies take this branch.
				if (msg.arg1 != 101) {
					//装载当前状态的原始数据
					int preOffset = OrderTimeActivity.this.offset;
					OrderTimeActivity.this.totalRows = Integer.parseInt(rstMap.get("totalRecords").toString());
					JSONArray jsonArray = (JSONArray) rstMap.get("list");
					//设置当前分页大小
					OrderTimeActivity.this.pageRows = jsonArray.length();
					//设置当前页索引起始位置
					OrderTimeActivity.this.offset += OrderTimeActivity.this.pageRows;
					try {
						//设置新的查询开始位置
						queryParam.put("offset", OrderTimeActivity.this.offset);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					// If a row cannot be converted, a toast is shown and the update stops there,
					// before the adapter is rebuilt.
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, Object> row = null;
						try {
							row = Util.toMap(jsonArray.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(OrderTimeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							return;
						}
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", row.get("id"));
						map.put("order_no", row.get("order_no"));
						// Missing names and dates are replaced by placeholder text so each list
						// cell always gets a value.
						map.put("origin_party_name", 
								row.get("origin_party_name")==null?"没有指定":row.get("origin_party_name"));
						map.put("pickup_receipt_date", 
								row.get("pickup_receipt_date") == null ? "等待接单" : 
								DatetimeHelper.FormatDatetime(row.get("pickup_receipt_date").toString(), "yyyy-MM-dd HH:mm"));
						map.put("pickup_date", 
								row.get("pickup_date") == null ? "等待揽件" : 
								DatetimeHelper.FormatDatetime(row.get("pickup_date").toString(), "yyyy-MM-dd HH:mm"));
						map.put("status_name", row.get("status_name"));
						// 以下三个时效保留两位小数显示
						DecimalFormat df = new DecimalFormat("0.00");
						// Durations are shown with two decimals and an "h" suffix, so 1.5 becomes
						// "1.50h"; a null becomes a placeholder.
						map.put("pickup_receipt_times", 
								row.get("pickup_receipt_times") == null 
								? "暂无" 
								: df.format(Double.valueOf(row.get("pickup_receipt_times").toString()+ "")) + "h");
						map.put("pickup_times", 
								row.get("pickup_times") == null
								? "暂无" 
								: df.format(Double.valueOf(row.get("pickup_times").toString()+ "")) + "h");
						map.put("pickup_total_times", 
								row.get("pickup_total_times") == null 
								? "暂无" 
								: df.format(Double.valueOf(row.get("pickup_total_times").toString()+ "")) + "h");
						
						OrderTimeActivity.this.listItems.add(map);
					}
					
					// The adapter is rebuilt over the whole accumulated listItems, so earlier
					// pages stay visible after each append.
					SimpleAdapter simpleAdapter = new SimpleAdapter(
							OrderTimeActivity.this, listItems, R.layout.lb_item_order_time_list,
							new String[] { "order_no", "origin_party_name","pickup_receipt_date", 
									"pickup_date", "pickup_receipt_times","pickup_times",
									"status_name" },
							new int[] { R.id.tv_delivery_orderno, R.id.tv_origin_party_name, R.id.tv_get_order_date,
									R.id.tv_receive_order_date, R.id.tv_get_order_time_rate, R.id.tv_receive_order_time_rate,
									R.id.tv_order_status });
					OrderTimeActivity.this.listView.setAdapter(simpleAdapter);
					// Scrolls to the first row of the new page, since replacing the adapter would
					// otherwise return the list to the top.
					OrderTimeActivity.this.listView.setSelection(preOffset);
					if (OrderTimeActivity.this.listItems.size() > 0) {
						OrderTimeActivity.this.findNothing.setVisibility(View.GONE);
					} else {
						OrderTimeActivity.this.findNothing.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// A failure without text falls back to a generic message so toString() is never
				// called on null.
				if (msg.obj == null)
					msg.obj = "获取数据失败！";
				Toast.makeText(OrderTimeActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page only when the footer is the last visible item and scrolling has
		// stopped: with 10 rows loaded, the footer is at position 10, which equals offset.
		if(this.lastItemIndex == this.offset && scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isUpPullLoad){
			if(this.offset == this.totalRows){
				Toast.makeText(OrderTimeActivity.this, "已经是最后一页了！", Toast.LENGTH_LONG).show();
			}else{
				footerMoreView.setVisibility(View.VISIBLE);
				isUpPullLoad = true;
				LoadData(queryParam);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible 4 with 7 visible items gives 10.
		this.lastItemIndex = firstVisibleItem+visibleItemCount-1;
	}
	
	public void onQueryClick(View view){
		try {
			// A fresh search replaces the accumulated rows and restarts paging at 0, with either a
			// date filter or an order number filter.
			this.listItems = new ArrayList<Map<String, Object>>();
			this.offset = 0;
			queryParam = new JSONObject();
			if (StringHelper.IsNullOrEmpty(deliveryOrderNo.getText().toString())){
				Date date = DatetimeHelper.AddDateDays(DatetimeHelper.GetDate(), -days);
				queryParam.put("order_date_ge", "$Date{" + date.getTime() + "}");
			} else {
				queryParam.put("order_no", deliveryOrderNo.getText().toString());
			}
			queryParam.put("offset", this.offset);
			queryParam.put("rows", this.rows);
			LoadData(queryParam);
		} catch (JSONException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	public void onSuperModeClick(View view){
		Intent it = new Intent(this, OrderTimeSuperQueryActivity.class);
		// Request code 1 is the only one onActivityResult handles.
		startActivityForResult(it, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 1:
			// Result code 1 is what the filter screen sets when it returns a query; its map
			// becomes the new queryParam and paging restarts at 0.
			if (resultCode == 1) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) intent.getSerializableExtra("param");
				queryParam = Util.toJson(map);
				listItems = new ArrayList<Map<String, Object>>();
				offset = 0;
				try {
					queryParam.put("offset", offset);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LoadData(queryParam);
			}
			break;
		}
	}

}
