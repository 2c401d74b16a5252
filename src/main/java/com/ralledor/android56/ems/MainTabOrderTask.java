/*
 * Shows a paged list of order tasks under four tabs (accept, pickup, delivery, query) that all
 * reuse one list view, and lets the user accept several orders at once on the accept tab. List
 * requests run on a single-thread executor and report back to handler on the main thread. Each
 * reply is a Message whose arg1 says whether to append (100) or replace (256) the rows, and whose
 * arg2 carries the load number. handler keeps offset, totalRows and datas in step and builds a new
 * OrderTaskAdapter over datas for each reply. onScrollStateChanged asks for the next page with the
 * same queryParam once the last loaded row is visible.
 */
package com.ralledor.android56.ems;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.util.DateUtil;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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

public class MainTabOrderTask extends Fragment implements AbsListView.OnScrollListener {

	private TextView findNothing; // 找不到数据时的提示
	private TextView btnFilter;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * The rows behind the list; the adapter's constructor points listItems at this same list, and
	 * each fresh load replaces it with an empty list before the reply arrives.
	 */
	private List<Map<String, Object>> datas;
	protected AtomicEntity vehicle; // 车
	protected AtomicEntity driver; // 司机
	private List<String> queryList; // 查询条件
	private String currTabId; // 当前的tabId
	private ProgressDialog progressDialog;
	private OrderTaskAdapter adapter;
	private BasicDao dao;
	private OrderDao orderDao;
	/**
	 * Gates onTabChangedListener so the tab changes made while onCreateView sets up the tabs start
	 * no load until the flag is raised.
	 */
	private boolean needTriggerTabChangeEvent;
	/**
	 * True while a pull-down refresh or a scroll page load is in flight: no progress dialog is
	 * shown, the reply is sent with arg1 100 so it appends, and handler clears the flag when the
	 * reply comes.
	 */
	private boolean isUpPullLoad;
	/**
	 * The same list object as datas once an adapter exists; the adapter and the click listeners
	 * read rows from here.
	 */
	private List<Map<String, Object>> listItems;
	/**
	 * Kept for paging: loadDataFromServer writes offset, rows and the tab's status filter into
	 * this object before each request.
	 */
	private JSONObject queryParam; // 查询条件
	/**
	 * Page size sent as rows with every request from loadDataFromServer.
	 */
	private int rows = 10;
	/**
	 * Count of rows loaded so far and the start of the next page; handler adds each page's length,
	 * and every fresh load resets it to 0 first.
	 */
	private int offset = 0;
	/**
	 * Parsed from the reply's totalRecords; offset reaching it means every record is loaded.
	 */
	private int totalRows = 0; // 总记录数
	private int pageRows = 0; // 当前页记录数
	private View footerMoreView;
	/**
	 * Position of the last visible row, set by onScroll and compared with offset to detect the end
	 * of the loaded rows.
	 */
	private int lastItemIndex = 0;
	private EditText etSearchBox;
	/**
	 * Chooses the row fields in getView; the values 330 or 370 switch non-delivery rows to
	 * destination fields.
	 */
	private String show_list_num = "111";
	private LinearLayout afterSelectDo;
	private TextView tvCancle;
	private TextView tvReceipt;
	private TextView tv_partSelect ;
	private LinearLayout shuxian;
	/**
	 * True while checkboxes are shown for choosing several orders to accept.
	 */
	boolean isPartSelect;
	/**
	 * Orders chosen for acceptance, each a map holding only order_id; entering and cancelling
	 * selection mode replace it with a new list.
	 */
	private List<Map<String, Object>> selectedOrderNO;
	/** Runs the tab's requests one after another, in the order they were asked for. */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	/**
	 * handler compares a success reply's arg2 with this value and drops pages from a load that a
	 * newer one superseded.
	 */
	private int loads = 0; // 已发出的列表查询次数

	/**
	 * Builds the tabs and the list, wires every button, and starts the first load by selecting the
	 * accept tab; the views used by switchTab, and dao, must be assigned before the tab listener
	 * is installed.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.ems_fragment_task, container,
				false);

		// 初始化TabHost的标签页面
		TabHost tabs = (TabHost) layout.findViewById(R.id.th_message);
		// setup() is required before adding tabs when the TabHost comes from an inflated layout.
		tabs.setup();

		View tabAccept = getActivity().getLayoutInflater().inflate(
				R.layout.ems_tab_item, null);
		TextView tvTabAccept = (TextView) tabAccept
				.findViewById(R.id.tv_tab_title);
		tvTabAccept.setText("接单");

		View tabPickup = getActivity().getLayoutInflater().inflate(
				R.layout.ems_tab_item, null);
		TextView tvTabPickup = (TextView) tabPickup
				.findViewById(R.id.tv_tab_title);
		tvTabPickup.setText("揽货");

		View tabDelivery = getActivity().getLayoutInflater().inflate(
				R.layout.ems_tab_item, null);
		TextView tvTabDelivery = (TextView) tabDelivery
				.findViewById(R.id.tv_tab_title);
		tvTabDelivery.setText("派送");

		View tabQuery = getActivity().getLayoutInflater().inflate(
				R.layout.ems_tab_item, null);
		TextView tvTabQuery = (TextView) tabQuery
				.findViewById(R.id.tv_tab_title);
		tvTabQuery.setText("查询");

		// All four tabs show the same ll_tab_common content; only the query conditions and the row
		// fields differ per tab.
		tabs.addTab(tabs.newTabSpec("accept").setIndicator(tabAccept)
				.setContent(R.id.ll_tab_common));

		tabs.addTab(tabs.newTabSpec("pickup").setIndicator(tabPickup)
				.setContent(R.id.ll_tab_common));

		tabs.addTab(tabs.newTabSpec("delivery").setIndicator(tabDelivery)
				.setContent(R.id.ll_tab_common));

		tabs.addTab(tabs.newTabSpec("query").setIndicator(tabQuery)
				.setContent(R.id.ll_tab_common));

		// 初始化listview
		pullToRefreshListView = (PullToRefreshListView) layout
				.findViewById(R.id.lv_tab_common_list);

		// 找不到数据时的提示
		findNothing = (TextView) layout.findViewById(R.id.tv_tab_nothing);
		selectedOrderNO = new ArrayList<>();
		afterSelectDo = (LinearLayout) layout.findViewById(R.id.after_seleted_do);
		tvCancle = (TextView) layout.findViewById(R.id.tv_cancle);
		tvReceipt = (TextView) layout.findViewById(R.id.tv_receipt);
		isPartSelect = false;
		// 搜索
		etSearchBox = (EditText) layout.findViewById(R.id.et_search_box);
		ImageView btnSearch = (ImageView) layout.findViewById(R.id.btn_search);
		btnFilter = (TextView) layout.findViewById(R.id.btn_filter);
		shuxian = (LinearLayout) layout.findViewById(R.id.shuxian);
		tv_partSelect = (TextView) layout.findViewById(R.id.tv_partSelect);

		LinearLayout parentView = new LinearLayout(getActivity());
		footerMoreView = getActivity().getLayoutInflater().inflate(
				R.layout.lb_item_load_more, null);
		parentView.addView(footerMoreView);

		// Scroll callbacks drive paging through onScroll and onScrollStateChanged.
		pullToRefreshListView.setOnScrollListener(this);

		pullToRefreshListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> adapter,
					View view, int position, long item) {
				// Positions from the pull-to-refresh list count its leading header row, so one is
				// subtracted to index listItems.
				position -= 1;
				HashMap<String, Object> orderData = (HashMap<String, Object>) listItems
						.get(position);

				// 转到详情页面
				Intent intent = new Intent(getActivity(),
						OrderTaskActivity.class);
				intent.putExtra("orderData", orderData);
				intent.putExtra("trxType", currTabId);
				// With request code 1, onActivityResult reloads the first page when the detail
				// screen returns result 1.
				startActivityForResult(intent, 1);
			}
		});

		// 绑定事件
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取查询条件
				String queryCondition = etSearchBox.getText().toString()
						.trim();

				// Emptying datas and resetting offset make this a fresh load; with isUpPullLoad
				// false the reply comes as arg1 256 and replaces the list.
				datas = new ArrayList<Map<String, Object>>();
				if (!StringHelper.IsNullOrEmpty(queryCondition)) {
					JSONObject queryParams = new JSONObject();
					try {
						offset = 0;
						// The same text is matched against the sender name, the receiver name and
						// the order number.
						queryParams.put("o.origin_contact_name",
								queryCondition);
						queryParams.put("o.dest_contact_name", queryCondition);
						queryParams.put("o.order_no", queryCondition);
						loadDataFromServer(queryParams);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					offset = 0;
					JSONObject queryParams = new JSONObject();
					loadDataFromServer(queryParams);
				}

				// The box is cleared once the request is queued; later scroll pages keep the
				// conditions through queryParam, not the box text.
				etSearchBox.setText("");
			}

		});

		// 绑定事件
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getActivity(),
						QueryOrderSuperModeActivity.class);
				it.putExtra("from_MTOD", "yes");
				it.putExtra("needStatus", "no");
				// With request code 2, onActivityResult queries with the conditions the filter
				// screen returns.
				startActivityForResult(it, 2);
			}
		});

		vehicle = MyContext.obj().getVehicle();
		driver = MyContext.obj().getPerson();

		dao = new BasicDao(getActivity(), handler);

		// 默认
		needTriggerTabChangeEvent = false;
		isUpPullLoad = false;
		listItems = new ArrayList<Map<String, Object>>();

		offset = 0;
		totalRows = 0;
		pageRows = 0;

		tabs.setOnTabChangedListener(onTabChangedListener);

		// TabHost ignores selecting the tab that is already current, and tab 0 is current after
		// addTab; moving to tab 1 while the gate is closed lets the move back to tab 0 fire
		// onTabChanged and run switchTab for the first load.
		tabs.setCurrentTab(1);

		needTriggerTabChangeEvent = true;

		tabs.setCurrentTab(0);
		currTabId = "accept";
		
		//选择显示，其实是全部改为可选择
		tv_partSelect
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enters selection mode: a new selection list, the action bar shown, and every
				// loaded row marked isPart yes so getView shows its checkbox in place of ivOp1.
				isPartSelect = true;
				if(selectedOrderNO != null){
					selectedOrderNO = new ArrayList<>();
				}
				afterSelectDo.setVisibility(View.VISIBLE);
				if(listItems != null){
					for (Map<String, Object> map : listItems) {
						map.put("isPart", "yes");
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		tvReceipt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				orderDao = new OrderDao(getActivity());
				progressDialog = ProgressDialog.show(getActivity(), "",
						"正在提交订单",true);
				// acceptOrder is called once per selected order, on the executor. Each call that
				// succeeds shows a toast, closes the dialog and reloads from the first page; after
				// the last call the submit dialog is closed, also when none succeeded.
				if (selectedOrderNO.size() != 0) {
					// The selection list and the dialog are captured so the loop and the final
					// dismiss use these objects even if the fields are replaced meanwhile.
					final List<Map<String, Object>> selected = selectedOrderNO;
					final ProgressDialog submitting = progressDialog;
					executorService.submit(new Runnable() {
						public void run() {
							for (int i = 0; i < selected.size(); i++) {
								JSONObject args = new JSONObject(); 
								try {
									args.put("order_id",(String) selected.get(i).get("order_id"));
									Map<String, Object> orderResult = orderDao
											.serviceInvoke("api.OrderService",
													"acceptOrder", args,
													"数据提交失败！请稍后重试或联系技术支持！");
									 if ( !orderResult.containsKey("error_msg")) {
										// Each success reloads from offset 0 and raises loads, so
										// when several orders succeed only the page of the last
										// reload is shown.
										handler.post(new Runnable() {
											public void run() {
												Toast.makeText(getActivity(), "接单成功！", Toast.LENGTH_SHORT).show();
												if (progressDialog != null) {
													progressDialog.dismiss();
												}
												afterSelectDo.setVisibility(View.GONE);
												queryParam = new JSONObject();
												offset = 0;
												loadDataFromServer(queryParam);
											}
										});
									} 
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							handler.post(new Runnable() {
								public void run() {
									submitting.dismiss();
								}
							});
						}
					});
				} else if (progressDialog != null) {
					// 没有选中任何订单时关闭提示框
					progressDialog.dismiss();
				}
			}
		});
		tvCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves selection mode: rows go back to isPart no, and initdata resets every
				// checkbox flag to false.
				if(isPartSelect){
					afterSelectDo.setVisibility(View.GONE);
					if(listItems != null){
						for (Map<String, Object> map : listItems) {
							map.put("isPart", "no");
						}
					}
					adapter.initdata();
				}
				if(selectedOrderNO.size() != 0){
					selectedOrderNO = new ArrayList<>();
				}
				isPartSelect = false;
				adapter.notifyDataSetChanged();
			}
		});

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down reloads from offset 0 with empty conditions, dropping any
						// search or filter; with isUpPullLoad true no dialog is shown and the
						// reply is appended to the emptied datas.
						offset = 0;
						isUpPullLoad = true;
						datas = new ArrayList<Map<String, Object>>();
						afterSelectDo.setVisibility(View.GONE);
						queryParam = new JSONObject();
						loadDataFromServer(queryParam);
					}
				});

		return layout;
	}

	/**
	 * Both branches start a fresh first page: code 1 reloads the current tab, and code 2 queries
	 * with the conditions returned by the filter screen.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1 && resultCode == 1) {
			datas = new ArrayList<Map<String, Object>>();
			offset = 0;
			queryParam = new JSONObject();

			loadDataFromServer(queryParam);
		}
		if (requestCode == 2 && resultCode == 1) {
			offset = 0;
			datas = new ArrayList<Map<String, Object>>();
			// param is read as a Serializable map; each condition is added only when its value is
			// non-null, while the person and client ids are always added.
			Map<String, Object> map = (Map<String, Object>) intent.getSerializableExtra("param");
			JSONObject filterParam = new JSONObject();
			try {
				if(map.get("status") != null)
				filterParam.put("o.status", map.get("status"));
				if(map.get("order_no") != null)
				filterParam.put("o.order_no_like", map.get("order_no"));
				if(map.get("origin_party_name_like") != null)
				filterParam.put("o.origin_contact_name_like", map.get("origin_party_name_like"));
				if(map.get("dest_party_name_like") != null)
				filterParam.put("o.dest_contact_name_like", map.get("dest_party_name_like"));
				filterParam.put("person_id", MyContext.obj().getPerson().getId());
				filterParam.put("o.client_id", MyContext.obj().getClient()
						.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The scroll pager goes on with these conditions.
			queryParam = filterParam;
			// This first request carries no offset, rows or status keys; loadDataFromServer adds
			// them only when scroll paging sends queryParam through it. The request is numbered
			// like loadDataFromServer's, so a later tab switch or search makes handler drop this
			// reply.
			final int load = ++loads;
			// This request runs on the executor. The reply goes to handler with arg1 100, so it
			// fills the datas emptied above.
			executorService.submit(new Runnable() {
				public void run() {
					Map<String, Object> resultMap = dao.serviceInvoke("api.OrderService",
							"queryOrderTasks", filterParam, "运单查询失败!请稍后重试或联系技术支持！");
					
					Message msg = new Message();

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
				}
			});
		}

	}

	/**
	 * Runs on the main thread and applies every list reply: it clears the loading state, advances
	 * offset by the page length and rebuilds the adapter over datas.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Nothing to show once the screen is gone, and a page of a load that a newer one
			// replaced (tab, search, filter) is dropped.
			if (getActivity() == null || (msg.what == MsgTypes.COMMIT_SUCCESS && msg.arg2 != loads))
				return;

			// A pull-down or page load hides the footer, and a normal load closes its progress
			// dialog. Only success replies are checked against loads, so a failure always reaches
			// the toast below.
			if (isUpPullLoad) {
				isUpPullLoad = false;
				footerMoreView.setVisibility(View.GONE);
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			if (msg.what == MsgTypes.COMMIT_SUCCESS) {

				// preOffset keeps where the new page begins: with 10 rows loaded and a page of 10
				// returned, preOffset is 10, offset becomes 20, and the list is scrolled to row
				// 10.
				int preOffset = offset;
				Map<String, Object> rstMap = (Map<String, Object>) msg.obj;
				JSONArray jsonArray = (JSONArray) rstMap.get("list");
				// The reply must hold both totalRecords and a JSONArray under list.
				totalRows = Integer.parseInt(rstMap.get("totalRecords")
						.toString());
				pageRows = jsonArray.length();
				// 累加
				offset += pageRows;

				// 更新界面
				if (msg.arg1 == 100) {
					// Appends to datas, which is empty after a pull-down or filter load and holds
					// the earlier pages during scroll paging.
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject o = jsonArray.getJSONObject(i);
							datas.add(Util.toMap(o));
						} catch (JSONException e) {
							e.printStackTrace();
							// On a bad row the adapter is not rebuilt, and the rows parsed so far
							// stay in datas.
							Toast.makeText(getActivity(), e.getMessage(),
									Toast.LENGTH_LONG).show();
							return;
						}
					}

					// 加载完成后展示数据
					adapter = new OrderTaskAdapter(datas);
					pullToRefreshListView.setAdapter(adapter);
					pullToRefreshListView.onRefreshComplete();
					pullToRefreshListView.getRefreshableView()
							.setSelection(preOffset);
					// The label shows the server total, not the number of rows loaded; the select
					// button is shown on the accept tab only when there are rows.
					if( datas.size() >0 ){
						findNothing.setText("总计："+totalRows+" 条记录");		
						findNothing.setVisibility(View.VISIBLE);
						if( "accept".equals(currTabId)){
							tv_partSelect.setVisibility(View.VISIBLE);
						}
						}else{
							findNothing.setText("没有符合条件的数据。");
							findNothing.setVisibility(View.VISIBLE);
							if( "accept".equals(currTabId)){
								tv_partSelect.setVisibility(View.GONE);
							}
						}

					return;
				} else if (msg.arg1 == 256) {// 首次刷新列表
					// arg1 256 is a fresh load, so datas is replaced rather than appended to and
					// the list is not scrolled.
					datas = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject o = jsonArray.getJSONObject(i);
							datas.add(Util.toMap(o));
						} catch (JSONException e) {
							Toast.makeText(getActivity(), e.getMessage(),
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
							return;
						}
					}

					// 加载完成后展示数据
					adapter = new OrderTaskAdapter(datas);
					pullToRefreshListView.setAdapter(adapter);
					pullToRefreshListView.onRefreshComplete();
					if( datas.size() >0 ){
						findNothing.setText("总计："+totalRows+" 条记录");
						findNothing.setVisibility(View.VISIBLE);
						if( "accept".equals(currTabId)){
							tv_partSelect.setVisibility(View.VISIBLE);
						}}else{
							findNothing.setText("没有符合条件的数据。");
							findNothing.setVisibility(View.VISIBLE);
							if( "accept".equals(currTabId)){
								tv_partSelect.setVisibility(View.GONE);
							}
						}
				}
			} else {
				// A failure without a message gets a default text; onRefreshComplete also ends a
				// pull-down that failed.
				if (msg.obj == null)
					msg.obj = "获取数据失败！";
				pullToRefreshListView.onRefreshComplete();
				Toast.makeText(getActivity(), msg.obj.toString(),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	private TabHost.OnTabChangeListener onTabChangedListener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			// Tab changes are ignored until needTriggerTabChangeEvent is set at the end of tab
			// setup.
			if (needTriggerTabChangeEvent) {
				switchTab(tabId);
			}
		}
	};

	/**
	 * Shows the part-select button only on accept and the filter button only on query, then
	 * reloads from offset 0 with empty conditions and a cleared search box.
	 */
	private void switchTab(String tabId) {
		currTabId = tabId;
		// 对“部分接单”按钮显示与隐藏操作
		if("accept".equals(currTabId)){
			tv_partSelect.setVisibility(View.VISIBLE);
		}else{
			tv_partSelect.setVisibility(View.GONE);
			afterSelectDo.setVisibility(View.GONE);
		}
		// 对筛选按钮显示与隐藏操作
		if ("query".equals(currTabId)) {
			btnFilter.setVisibility(View.VISIBLE);
			shuxian.setVisibility(View.VISIBLE);
		} else {
			btnFilter.setVisibility(View.GONE);
			shuxian.setVisibility(View.GONE);
			if ("pickup".equals(currTabId) || "accept".equals(currTabId)) {
				show_list_num = "111";
			}
		}

		datas = new ArrayList<Map<String, Object>>();
		offset = 0;
		etSearchBox.setText("");// 切换时清空搜索框
		queryParam = new JSONObject();// 置空后就是重新查询
		loadDataFromServer(queryParam);
	}

	/**
	 * 在后台线程按当前标签页的状态条件查询订单任务，结果交给handler处理
	 */
	private void loadDataFromServer(final JSONObject params) {
		// The progress dialog is shown only for normal loads; pull-down and page loads use their
		// own indicators.
		if (!isUpPullLoad) {
			progressDialog = ProgressDialog.show(getActivity(), "",
					"正在加载数据...", true);
		}
		// The request runs off the UI thread on the tab's executor, after any request asked for
		// before it, and the result always comes back through handler.
		final int load = ++loads;
		executorService.submit(new Runnable() {
			public void run() {
				// A null params reuses the previous queryParam; a non-null object becomes the new
				// conditions and is then filled in place.
				if (params != null) {
					queryParam = params;
				}
				if (queryParam == null) {
					queryParam = new JSONObject();
				}
				AtomicEntity user = MyContext.obj().getPerson();
				try {
					// offset and rows are written into the shared object each time, replacing the
					// values from the previous page request.
					queryParam.put("offset", offset);
					queryParam.put("rows", rows);
					// Accept and pickup filter on the pickup person, delivery on the delivery
					// person, and query on person_id with a wider status list; the client id is
					// added for every tab.
					if ("accept".equals(currTabId)) {
						queryParam.put("o.status_in", "('030')");
						queryParam.put("o.pickup_man_id", user.getId());
					} else if ("pickup".equals(currTabId)) {
						queryParam.put("o.status_in", "('035')");
						queryParam.put("o.pickup_man_id", user.getId());
					} else if ("delivery".equals(currTabId)) {
						queryParam.put("o.status_in", "('240','330')");
						queryParam.put("o.delivery_man_id", user.getId());
					}
					if ("query".equals(currTabId)) {
						queryParam
								.put("o.status_in",
										"('030','032','035','040','045','330','350','360','370','900','910')");
						queryParam.put("person_id", user.getId());
					}
					queryParam.put("o.client_id", MyContext.obj().getClient()
							.getId());

					Map<String, Object> resultMap = dao.serviceInvoke(
							"api.OrderService", "queryOrderTasks",
							queryParam, "加载数据失败!请稍后重试或联系技术支持！");

					Message msg = new Message();

					if (resultMap.containsKey("error_msg")) {
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					} else {
						msg.what = MsgTypes.COMMIT_SUCCESS;
						// isUpPullLoad is read when the request runs and chooses append (100) or
						// replace (256) for handler.
						if (isUpPullLoad) {
							msg.arg1 = 100;
						} else {
							msg.arg1 = 256;
						}
						msg.arg2 = load;
						msg.obj = resultMap;
					}
					handler.sendMessage(msg);

				} catch (JSONException ex) {
					// JSON errors are sent as failures without a load number.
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
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Loads the next page when scrolling stops with the last loaded row visible: with 10 rows
		// loaded offset is 10, and the last row's position is also 10 because of the leading
		// header row the item click listener subtracts.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastItemIndex == offset && !isUpPullLoad) {
			// offset equal to totalRows means every record is loaded, for example 23 of 23 after
			// pages of 10, 10 and 3.
			if (offset == totalRows) {
				Toast.makeText(getActivity(), "已经是最后一页了！", Toast.LENGTH_LONG)
						.show();
			} else {
				footerMoreView.setVisibility(View.VISIBLE);
				// Set before the request so the reply appends and no dialog is shown; handler
				// clears it.
				isUpPullLoad = true;

				// Reuses queryParam, so the next page keeps the current tab's search or filter
				// conditions.
				loadDataFromServer(queryParam);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, a first visible position of 0 with 11 rows visible gives 10.
		lastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * 列表适配器
	 */
	private class OrderTaskAdapter extends BaseAdapter {

		// 记录每一行复选框的选中状态
		private HashMap<Integer, Boolean> isSelected;

		private String listType;

		/**
		 * Points the fragment's listItems at the given list, so the list view, the click handlers
		 * and datas share one list, and starts every row unselected.
		 */
		public OrderTaskAdapter(List<Map<String, Object>> datas) {
			listItems = datas;
			listType = currTabId;
			isSelected = new HashMap<Integer, Boolean>();
			initdata();
		}

		/**
		 * Sizes the flags from the fragment's datas, the same list as listItems, so each loaded
		 * position has a false flag for getView to read.
		 */
		private void initdata() {
			for (int i = 0; i < datas.size(); i++) {
				getIsSelected().put(i, false);
			}
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int index) {
			return listItems.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			Map<String, Object> item = listItems.get(position);
			ViewHolder viewHolder;


			if (convertView == null) {

				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.ems_item_order_task, null);
				viewHolder = new ViewHolder();

				viewHolder.tvCode = (TextView) convertView
						.findViewById(R.id.tv_code);
				viewHolder.tvOrderDate = (TextView) convertView
						.findViewById(R.id.tv_order_date);
				viewHolder.tvStatusName = (TextView) convertView
						.findViewById(R.id.tv_status_name);

				viewHolder.tvContactName = (TextView) convertView
						.findViewById(R.id.tv_contact_name);
				viewHolder.tvPhones = (TextView) convertView
						.findViewById(R.id.tv_phones);
				viewHolder.tvLocationName = (TextView) convertView
						.findViewById(R.id.tv_location_name);
				viewHolder.tvDemandDate = (TextView) convertView
						.findViewById(R.id.tv_demand_date);
				viewHolder.ivOp1 = (ImageView) convertView
						.findViewById(R.id.iv_op1);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.cb_part_select);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			
			
			viewHolder.tvCode.setText((String) item.get("order_no"));// 运单号
			// The value from Util.getLong is passed to Date as epoch milliseconds.
			long time = Util.getLong(item, "order_date");
			viewHolder.tvOrderDate.setText(DateUtil.formatDate(
					new Date(time), "yyyy-MM-dd HH:mm"));

			viewHolder.tvStatusName.setText((String) item.get("status_name"));// 状态

			viewHolder.tvDemandDate.setText("");
			// Delivery rows show the receiver and the required arrival time; other rows show the
			// sender and the required pickup time unless show_list_num is 330 or 370.
			if ("delivery".equals(currTabId)) { // 派件
				viewHolder.tvContactName.setText((String) item
						.get("dest_contact_name"));
				viewHolder.tvPhones.setText((String) item.get("dest_phones"));
				viewHolder.tvLocationName.setText((String) item
						.get("dest_location_name"));
				time = Util.getLong(item, "demand_arrival_date");
				// With no date (0 or less), the date view stays empty.
				if (time > 0)
					viewHolder.tvDemandDate.setText(DateUtil.formatDate(
							new Date(time), "yyyy-MM-dd HH:mm"));
			} else if (show_list_num.equals("330")
					|| show_list_num.equals("370")) {
				viewHolder.tvContactName.setText((String) item
						.get("dest_contact_name"));
				viewHolder.tvPhones.setText((String) item.get("dest_phones"));
				viewHolder.tvLocationName.setText((String) item
						.get("dest_location_name"));
				time = Util.getLong(item, "demand_arrival_date");
				if (time > 0)
					viewHolder.tvDemandDate.setText(DateUtil.formatDate(
							new Date(time), "yyyy-MM-dd HH:mm"));
			} else {
				viewHolder.tvContactName.setText((String) item
						.get("origin_contact_name"));
				viewHolder.tvPhones.setText((String) item.get("origin_phones"));
				viewHolder.tvLocationName.setText((String) item
						.get("origin_location_name"));
				time = Util.getLong(item, "demand_pickup_time");
				if (time > 0)
					viewHolder.tvDemandDate.setText(DateUtil.formatDate(
							new Date(time), "yyyy-MM-dd HH:mm"));
			}
			// isPart yes shows the checkbox in place of ivOp1, and no restores ivOp1 and unchecks
			// it; a row without the key keeps the recycled view's visibility.
			String isPart = (String) listItems.get(position).get("isPart" );
			if(isPart != null && isPart.equals("yes")){
				viewHolder.ivOp1.setVisibility(View.GONE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);

			}else if(isPart != null && isPart.equals("no")){
				viewHolder.ivOp1.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.checkBox.setChecked(false);
			}
			// orderId is captured at each bind, so the listener acts on the row this recycled view
			// now shows.
			final String orderId =  (String) item.get("order_id");
			viewHolder.checkBox
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flags are keyed by list position: unchecking removes entries with the same
					// order_id, and checking adds a new map holding only order_id.
					if(isSelected.get(position)){
						isSelected.put(position, false);
						setIsSelected(isSelected);
						if(selectedOrderNO.size() != 0){
							for(int i=0;i< selectedOrderNO .size();i++){
								if(	orderId.equals(selectedOrderNO.get(i).get("order_id")) ||
										orderId == (	 selectedOrderNO.get(i).get("order_id") )){
									selectedOrderNO.remove(i);
								}
							}
						}
					}else{
						isSelected.put(position, true);
						setIsSelected(isSelected);
						Map<String,Object> map = new HashMap<String, Object>();
						map.put("order_id", orderId);
						selectedOrderNO.add(map);
					}
				}
			});
			// Rebinds the checked state for this position, since a recycled checkbox keeps the
			// state of the row it showed before.
			if(isSelected.size() != 0){
				viewHolder.checkBox.setChecked(getIsSelected().get(position));
			}
			return convertView;
		}

		public HashMap<Integer, Boolean> getIsSelected() {
			return isSelected;
		}

		/**
		 * The click listener passes back the same map it has just changed.
		 */
		public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
			this.isSelected = isSelected;
		}

	
		/**
		 * Holds each row's views, found once when the row is inflated, so rebinding skips
		 * findViewById.
		 */
		private class ViewHolder {
			public TextView tvCode;
			public TextView tvOrderDate;
			public TextView tvStatusName;

			public TextView tvContactName;
			public TextView tvPhones;
			public TextView tvLocationName;
			public TextView tvDemandDate;
			public ImageView ivOp1;
			public CheckBox checkBox;
		}
	}

}
