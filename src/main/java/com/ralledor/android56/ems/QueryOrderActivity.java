/*
 * Shows a paged list of delivery orders from the server and opens a tapped order in an entry
 * screen. A list query can start in five ways: from onCreate, from a pull-down refresh, from the
 * simple search button, from scrolling to the last loaded row, or from parameters returned by the
 * advanced search screen. Each of these resets or advances offset and queryParam and then calls
 * loadDataFromServer. That method runs the service call on a background executor and posts the
 * result to handler on the main looper, while item taps go through loadOrderDetail. The handler
 * appends each page to listItems, advances offset by the page size and rebuilds the adapter.
 * isUpPullLoad decides whether a progress dialog or the footer view marks the pending load.
 */
package com.ralledor.android56.ems;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运单查询
 * 
 */
public class QueryOrderActivity extends BaseActivity implements
		AbsListView.OnScrollListener {

	private ProgressDialog progressDialog;
	private PullToRefreshListView pullToRefreshListView;
	private OrderDao orderDao;

	// 下拉刷新，上拉加载更多 标志
	private boolean isUpPullLoad = false;

	/**
	 * Filter object sent with each list request; offset, rows and station_id are written into it
	 * just before the call, and a new search replaces it so filters from the last search do not
	 * carry over.
	 */
	private JSONObject queryParam;

	private EditText deliveryOrderNo; // 运单号
	private TextView findNothing;

	// 视图，用于在上底部显示加载更多
	private View footerMoreView;

	/**
	 * Row maps keyed by the adapter's from-keys; the item click reads the "id" entry of the tapped
	 * row.
	 */
	private List<Map<String, Object>> listItems; // listview对应的列表数据

	// 参数设置
	private int rows = 10; // 每次从服务器获取运单条数
	/**
	 * Also the index that lastItemIndex must reach for a scroll to trigger the next page, and the
	 * row the list is scrolled to after a page arrives.
	 */
	private int offset = 0; // 服务器返回数据偏移量(从第几条数据开始获取 0表示第1条，1表示第2条)
	private int totalRows = 0; // 服务器记录总行数
	private int pageRows = 0; // 本次获取的运单行数 或者 当前页单数
	/**
	 * Set in onScroll from the first visible position plus the visible count minus one.
	 */
	private int lastItemIndex = 0; // 最后一个可视记录索引
	/**
	 * Each list query captures its own number from this counter, so the handler can tell whether a
	 * page belongs to the newest query.
	 */
	private int loads = 0; // 已发出的列表查询次数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.lb_activity_query_order);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_common);
		TextView tv = (TextView) findViewById(R.id.tv_common_title);
		tv.setText(R.string.desktop_order_query_text);
		ImageView btnReturn = (ImageView) findViewById(R.id.iv_common_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QueryOrderActivity.this.finish();
			}
		});

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_order_list);
		deliveryOrderNo = (EditText) findViewById(R.id.et_delivery_orderno);
		findNothing = (TextView) findViewById(R.id.tv_find_nothing);

		LinearLayout parentView = new LinearLayout(this);
		footerMoreView = this.getLayoutInflater().inflate(
				R.layout.lb_item_load_more, null);
		parentView.addView(footerMoreView);

		pullToRefreshListView.setOnScrollListener(this);

		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position从1开始计数

				String orderId = (String) listItems.get(position - 1)
						.get("id");
				loadOrderDetail(orderId);

			}
		});

		// The DAO is given handler, and every result, list or detail, comes back through it.
		orderDao = new OrderDao(this, handler);
		listItems = new ArrayList<Map<String, Object>>();
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// 下拉刷新，列表初始偏移量清零
						offset = 0;
						// Marks this as a load without the progress dialog, so the handler hides
						// the footer instead of dismissing a dialog that was never shown.
						isUpPullLoad = true;
						// A fresh list makes the refreshed page replace the rows instead of being
						// appended to them.
						listItems = new ArrayList<Map<String, Object>>();
						queryParam = new JSONObject();
						try {
							queryParam.put("status", "000");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						loadDataFromServer();
					}
				});

		try {
			// queryParam is still null here, so the background task builds the default status 000
			// filter itself.
			loadDataFromServer();
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A page of a list query that a newer one replaced is dropped.
			if (msg.what == MsgTypes.COMMIT_SUCCESS && msg.arg1 == 100 && msg.arg2 != loads)
				return;

			// Every answer that gets this far ends the pending load: a pull or scroll load hides
			// the footer, any other load dismisses the dialog opened by loadDataFromServer or
			// loadOrderDetail.
			if (isUpPullLoad) {
				isUpPullLoad = false;
				footerMoreView.setVisibility(View.GONE);
			} else {
				progressDialog.dismiss(); // 消除进度框
			}

			if (msg.what == MsgTypes.COMMIT_SUCCESS) {
				Map<String, Object> rstMap = (Map<String, Object>) msg.obj;
				
				
				//msg.arg1=100，表示是获取的运单的列表；msg.arg1=101，表示是获取的指定运单的详情
				if (msg.arg1!=101) {
					// Index of the first row of the new page. With offset 10 and a page of 10,
					// offset becomes 20 and the list is scrolled to row 10.
					int preOffset = offset; // 前一次的偏移量
					// Total row count the server reports; onScrollStateChanged compares it with
					// offset to detect the last page.
					totalRows = Integer.parseInt(rstMap.get("totalRecords")
							.toString());
					JSONArray jsonArray = (JSONArray) rstMap.get("list");
					pageRows = jsonArray.length();
					offset += pageRows;
					try {
						queryParam.put("offset", offset);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}


				for (int i = 0; i < jsonArray.length(); i++) {
					
					Map<String, Object> map = null;
					try {
						// If a row fails to convert, the method returns; rows added before it stay
						// in listItems, but the adapter is not rebuilt.
						map = Util.toMap(jsonArray.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(QueryOrderActivity.this,
								e.getMessage(), Toast.LENGTH_LONG)
								.show();
						return;
					}

					Map<String, Object> itemData = new HashMap<String, Object>();

					itemData.put("id", map.get("id"));
					itemData.put("order_no", map.get("order_no"));
					itemData.put("order_date", Util.formatDate(map.get("order_date").toString(),"yyyy-MM-dd HH:mm"));
					itemData.put("status_name", map.get("status_name"));
					itemData.put("origin_party_id", map.get("origin_party_id"));
					itemData.put("origin_party_name",
							map.get("origin_party_name"));
					itemData.put("dest_party_id", map.get("dest_party_id"));
					itemData.put("dest_party_name", map.get("dest_party_name"));
					// Region name, a full-width space, party name, a space, then phones; any
					// missing part becomes an empty string.
					String originInfo = (map.get("origin_region_name") == null ? ""
							: (String) map.get("origin_region_name"))
							+ "　"
							+ (map.get("origin_party_name") == null ? ""
									: (String) map.get("origin_party_name"))
							+ " "
							+ (map.get("origin_phones") == null ? ""
									: (String) map.get("origin_phones"));
					String destInfo = (map.get("dest_region_name") == null ? ""
							: (String) map.get("dest_region_name"))
							+ "　"
							+ (map.get("dest_party_name") == null ? ""
									: (String) map.get("dest_party_name"))
							+ " "
							+ (map.get("dest_phones") == null ? ""
									: (String) map.get("dest_phones"));
					itemData.put("origin_info", originInfo);
					itemData.put("dest_info", destInfo);

					listItems.add(itemData);
				}

				// A new adapter over the whole of listItems is set for each page, which is why the
				// list is scrolled back to preOffset afterwards.
				SimpleAdapter simpleAdapter = new SimpleAdapter(
						QueryOrderActivity.this,
						listItems,
						R.layout.lb_item_order_list,
						new String[] { "order_no", "order_date",
								"status_name", "origin_info", "dest_info" },
						new int[] { R.id.tv_order_no, R.id.tv_send_time,
								R.id.tv_order_status, R.id.tv_origin_info,
								R.id.tv_dest_info });
				pullToRefreshListView.setAdapter(simpleAdapter);
				// Ends the pull-to-refresh header animation if a refresh started this load.
				pullToRefreshListView.onRefreshComplete();
				pullToRefreshListView.getRefreshableView()
						.setSelection(preOffset);
				// The "nothing found" label shows only when the list ended up with no rows.
				if (listItems.size() > 0) {
					findNothing.setVisibility(View.GONE);
				} else {
					findNothing.setVisibility(View.VISIBLE);
				}
				}
				//表示是获取的指定运单的详情
				else {

					Intent it=null;
					// When cust_self is "1", no intent is built and nothing opens. Otherwise
					// APP_MODE picks the screen: 2 opens LtlOrderActivity, 3 opens
					// QuickOrderEntryActivity, and any other value opens EmsOrderActivity.
					if (rstMap.get("cust_self") != null
							&& rstMap.get("cust_self").toString()
									.equals("1")) {

					} else {
						if (MyContext.APP_MODE==2) {//甩单模式
							it = new Intent(QueryOrderActivity.this, LtlOrderActivity.class);
						} else if(MyContext.APP_MODE==3) {//快速发单模式
							it = new Intent(QueryOrderActivity.this, QuickOrderEntryActivity.class);
					      }else {//ems模式
						it = new Intent(QueryOrderActivity.this,
								EmsOrderActivity.class);
					}
					}
					
					if(it!=null){
					Bundle bundle = new Bundle();
					// The whole detail result is passed as "orderBindData"; the cast requires the
					// DAO to return a HashMap.
					bundle.putSerializable("orderBindData", (HashMap)rstMap);
					it.putExtras(bundle);
					startActivity(it);
				}
			}

			}	else {
				// A failure can arrive with a null text, for example from an exception without a
				// message, so a default message is used.
				if (msg.obj == null)
					msg.obj = "获取数据失败！";
				Toast.makeText(QueryOrderActivity.this, msg.obj.toString(),
						Toast.LENGTH_LONG).show();
			}
		}
	};


	/**
	 * 从服务器端获取数据的方法
	 */
	private void loadDataFromServer() {

		// 上拉加载更多，不显示进度条
		if (!isUpPullLoad) {
			// Scroll loads show the footer instead of a dialog.
			progressDialog = ProgressDialog.show(QueryOrderActivity.this, "",
					"正在查询运单...", true);
		}
		// Captured before the task runs, so a query started later raises loads and the handler
		// drops this page if it arrives afterwards.
		final int load = ++loads;
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			public void run() {
				try {

					// Only the first load from onCreate reaches this with no filter object.
					if (queryParam == null) {
						queryParam = new JSONObject();
						queryParam.put("status", "000");
					}

					// Read on the worker thread when the task runs, so it picks up the offset the
					// handler advanced after the previous page.
					queryParam.put("offset", offset);
					queryParam.put("rows", rows);
					// The station filter is added only when a station is set in the shared
					// context.
					AtomicEntity station = MyContext.obj().getStation();
					if(station!=null){
						queryParam.put("station_id", station.getId());
					}
					Map<String, Object> resultMap = orderDao.serviceInvoke(
							"api.OrderService", "queryOrderList", queryParam,
							"运单查询失败!请稍后重试或联系技术支持！");

					Message msg = new Message();
					// A result with error_msg counts as a failure. Failure messages carry no load
					// number, so they are never dropped as stale.
					if (resultMap.containsKey("error_msg")) {
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					} else {
						msg.arg1 = 100;
						msg.arg2 = load;
						msg.what = MsgTypes.COMMIT_SUCCESS;
						msg.obj = resultMap;
					}
					handler.sendMessage(msg);

				} catch (Exception ex) {
					Message msg = new Message();
					msg.what = MsgTypes.COMMIT_FAILED;
					msg.obj = ex.getMessage();
					handler.sendMessage(msg);
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * 根据order_id从服务器端获取数据的方法
	 * 
	 * @param order_id
	 */
	private void loadOrderDetail(final String order_id) {

		progressDialog = ProgressDialog.show(QueryOrderActivity.this, "",
				"正在加载运单详情...", true);
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {

					// The detail call takes a positional array: entity name, method name, then the
					// order id.
					JSONArray param = new JSONArray();
					param.put("ilms.LmsOrder");
					param.put("selectForEdit");
					param.put(order_id);
					Map<String, Object> resultMap = orderDao.serviceInvoke(
							"api.OrderService", "queryForEditMap", param,
							"运单详情加载失败!请稍后重试或联系技术支持！");

					Log.i("-----根据order_id查询到的订单信息--------", resultMap + "");
					Message msg = new Message();
					if (resultMap.containsKey("error_msg")) {
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					} else {
						// arg1 101 routes the answer to the handler's detail branch; arg2 stays 0,
						// and the stale check only applies to arg1 100.
						msg.arg1=101;
						msg.what = MsgTypes.COMMIT_SUCCESS;
						msg.obj = resultMap;
					}
					handler.sendMessage(msg);

				} catch (Exception ex) {
					Message msg = new Message();
					msg.what = MsgTypes.COMMIT_FAILED;
					msg.obj = ex.getMessage();
					handler.sendMessage(msg);
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, final int scrollState) {
		// The list has a header at position 0, as the item click's position-1 shows, so the last
		// loaded row sits at index offset. Requiring isUpPullLoad to be false keeps a second page
		// request from starting while one is pending.
		if ((lastItemIndex == offset) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && !isUpPullLoad) {
			// For example, with totalRows 25 and offset 25, every row is already loaded.
			if (offset == totalRows) {
				Toast.makeText(this, "已经是最后一页了！", Toast.LENGTH_LONG).show();
			} else {
				footerMoreView.setVisibility(View.VISIBLE);
				isUpPullLoad = true;
				loadDataFromServer();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		lastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * 简易查询
	 * 
	 * @param view
	 */
	public void QueryButtonClick(View view) {
		try {
			// Clears the rows and offset before the new query; a blank order number falls back to
			// the status 000 filter, otherwise only order_no filters.
			listItems = new ArrayList<Map<String, Object>>();
			offset = 0;
			queryParam = new JSONObject();
			if (StringHelper.IsNullOrEmpty(deliveryOrderNo.getText().toString())) {
				queryParam.put("status", "000");
			} else {
				queryParam.put("order_no", deliveryOrderNo.getText().toString());
			}
			loadDataFromServer();

		} catch (JSONException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * 跳转至高级查询界面
	 * 
	 * @param view
	 */
	public void onSuperModeClick(View view) {
		Intent it = new Intent(QueryOrderActivity.this,
				QueryOrderSuperModeActivity.class);
		// "yes" makes the advanced screen add status 000 when the user sets no filter.
		it.putExtra("needStatus", "yes");
		// Request code 1 is what onActivityResult matches.
		startActivityForResult(it, 1);
	}

	/**
	 * QueryOrderSuperModeActivity用setResult()传值过来的返回结果方法
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result code 1 is what the advanced screen passes to setResult when it returns its
		// filters.
		if (requestCode == 1 && resultCode == 1) {
			// 取得查询参数
			Map<String, Object> map = (Map<String, Object>) intent
					.getSerializableExtra("param");

			// The returned map replaces the whole filter, and offset and rows are added again when
			// the query runs.
			queryParam = Util.toJson(map);

			listItems = new ArrayList<Map<String, Object>>();
			try {
				offset = 0;
				loadDataFromServer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
