/*
 * Shows a paged list of the user's consigners ("origin" tab) or consignees ("dest" tab), fetched
 * from the server, with a code-name search, an add-new button and load-more on scroll. Tab
 * changes, searches and returns from the add screen reset paging and call loadDataFromServer. That
 * method runs the request on a worker thread and posts the result to the main-thread handler. The
 * handler appends rows to datas, advances offset, rebuilds the adapter and restores the scroll
 * position. The fields offset, totalRows, datas, queryParam and isUpPullLoad carry paging state
 * between these steps.
 */
package com.ralledor.android56;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.util.StringHelper;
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

public class MyContactListActivity extends BaseActivity implements AbsListView.OnScrollListener{
	private OrderDao orderDao;
	/**
	 * Stays false while onCreate preselects the opposite tab, so only the final tab selection
	 * triggers a load.
	 */
	private boolean needTriggerTabChangeEvent;
	private String currTabId;
	private EditText etCodeName; 
	/**
	 * Rows from every page loaded so far; replaced with an empty list on search or tab switch and
	 * appended to by the handler.
	 */
	List<Map<String, Object>> datas;
	private ProgressDialog progressDialog;
	private ListView listView;
	private TextView findNothing;
	private View footerMoreView;
	private boolean isUpPullLoad;
	private int rows = 20;
	/**
	 * Count of rows loaded so far, which is also the start index sent with the next request.
	 */
	private int offset = 0;
	private int totalRows = 0;
	private int pageRows = 0;
	private int lastItemIndex = 0;
	/**
	 * Body of the last request, reused by the scroll load so its filters carry over to later
	 * pages.
	 */
	JSONObject queryParam;
	private String requestType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_contact_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_common);		
		requestType = this.getIntent().getStringExtra("requestType");
		listView = (ListView) findViewById(R.id.lv_mycontacts);		
		findNothing = (TextView)findViewById(R.id.tv_nothing);
		etCodeName = (EditText) findViewById(R.id.et_code_name); 
		ImageView imgQueryButton = (ImageView) findViewById(R.id.img_query_button);
		TextView btnAddNew = (TextView) findViewById(R.id.tv_add_new);
		LinearLayout parentView = new LinearLayout(this);
		footerMoreView = getLayoutInflater().inflate(R.layout.lb_item_load_more, null);
		parentView.addView(footerMoreView);
		// The footer row always stays in the list at position offset; only footerMoreView inside
		// it is shown or hidden.
		listView.addFooterView(parentView);
		listView.setOnScrollListener(this);
		final TabHost tabs = (TabHost) findViewById(R.id.th_message);
		tabs.setup();
		View tabOrigin = getLayoutInflater().inflate(R.layout.til_item_message_tab, null);
		((TextView)tabOrigin.findViewById(R.id.tv_message_tab_title)).setText("发货人");
		View tabDest = getLayoutInflater().inflate(R.layout.til_item_message_tab, null);
		((TextView)tabDest.findViewById(R.id.tv_message_tab_title)).setText("收货人");
		tabs.addTab(tabs.newTabSpec("origin").setIndicator(tabOrigin).setContent(R.id.ll_tab_common));
		tabs.addTab(tabs.newTabSpec("dest").setIndicator(tabDest).setContent(R.id.ll_tab_common));
		
		((TextView) findViewById(R.id.tv_common_title)).setText("收发货人管理");
		ImageView imageButton = (ImageView) findViewById(R.id.iv_common_return);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyContactListActivity.this.finish();
			}
		});
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {				
				// Ignores the tab selections made during setup, before the flag is set.
				if(needTriggerTabChangeEvent){
					currTabId = tabId;
					switchTab();
				}
			}
		});
		 
		imgQueryButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				// Restarts paging from row zero, keeping the search box text, which becomes the
				// code_name filter.
				datas = new ArrayList<Map<String, Object>>();
				offset = 0;
				loadDataFromServer(null);
			}
		});
		
		btnAddNew.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				Intent it = new Intent(MyContactListActivity.this, MyContactActivity.class); 
				// Any tab other than "origin", including a null currTabId, maps to consignee.
				it.putExtra("relation_type", "origin".equals(currTabId) ? "consigner" : "consignee");
				it.putExtra("relation_type_name", "origin".equals(currTabId) ? "发货人" : "收货人");
				it.putExtra("addNew", "yes");
				startActivityForResult(it, 1);
			}
		});
		orderDao = new OrderDao(MyContactListActivity.this, handler);
		needTriggerTabChangeEvent = false; 
		isUpPullLoad = false;
		offset = 0;
		totalRows = 0;
		pageRows = 0;
		String contacts_type = getIntent().getStringExtra("info_type");
		String from_where = getIntent().getStringExtra("now_cur_id");
		// Select the other tab first so that switching to the wanted one fires the change event
		if(from_where != null){
			// If from_where is set but is not "Tab_First", or contacts_type is missing or
			// unmatched, the flag stays false and no initial load starts.
			if(from_where.equals("Tab_First") && contacts_type != null){
				if(contacts_type.equals("receive")){
					tabs.setCurrentTab(0);
					needTriggerTabChangeEvent = true; 
					tabs.setCurrentTab(1);							
					currTabId = "dest";
				}else if(contacts_type.equals("send")){
					tabs.setCurrentTab(1);
					needTriggerTabChangeEvent = true;
					tabs.setCurrentTab(0);
					currTabId = "origin";
				}
			}
		}
		else{
			tabs.setCurrentTab(1);
			needTriggerTabChangeEvent = true; 
			tabs.setCurrentTab(0);							
			currTabId = "origin";
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 1 with result code 1 reloads the current tab from the first page.
		if(requestCode == 1 && resultCode == 1)
			switchTab();
	}
	Map<String,Object> selectedItem = null;
	public void selectItem(Map<String, Object> item){
		this.selectedItem = item;
		Intent intent = getIntent();
		// The cast requires the item to be a HashMap, otherwise it throws ClassCastException; the
		// contact goes back to the caller with result code 2.
		intent.putExtra("selected_contact", (HashMap<String, Object>)item);
		setResult(2, intent);
		finish();
	}
	/**
	 * Also clears the search text, so a tab switch always shows the unfiltered list.
	 */
	private void switchTab(){
		datas = new ArrayList<Map<String, Object>>();
		offset = 0;
		etCodeName.setText("");
		loadDataFromServer(null);
	}
	Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) { 
			// Hides whichever loading indicator loadDataFromServer showed: the footer for scroll
			// loads, the dialog otherwise.
			if(isUpPullLoad){
				isUpPullLoad = false;
				footerMoreView.setVisibility(View.GONE);
			} else if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if (msg.what == MsgTypes.COMMIT_SUCCESS) {
				// 256 marks a contact-list response, as set in loadDataFromServer.
				if(msg.arg1 == 256){
					// Example: after a first page of 20, offset goes from 0 to 20; the next page
					// of 20 gives preOffset 20 and offset 40, and setSelection(20) keeps the first
					// new row in view.
					int preOffset = offset;
					@SuppressWarnings("unchecked")
					Map<String, Object> rstMap = (Map<String, Object>) msg.obj;	
					totalRows = Integer.parseInt(rstMap.get("totalRecords").toString());
					JSONArray jsonArray = (JSONArray) rstMap.get("list");
					pageRows = jsonArray.length();
					offset += pageRows;
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject o = jsonArray.getJSONObject(i);
							datas.add(Util.toMap(o));
						} catch (JSONException e) {
							Toast.makeText(MyContactListActivity.this,
									e.getMessage(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
							// Returning here skips the adapter refresh, although offset already
							// counts the whole page.
							return;
						}
					}
					// A new adapter over the full datas list resets the scroll, so the selection
					// on the next line restores it.
					MyContactAdapter adapter = new MyContactAdapter(MyContactListActivity.this,
							datas, handler, requestType);
					listView.setAdapter(adapter);
					listView.setSelection(preOffset);
					if(datas.size() > 0) {					
						findNothing.setText("总计：" + totalRows + " 条记录");
						findNothing.setVisibility(View.VISIBLE);
					}else{
						findNothing.setText("什么也没找到哦！请检查查询条件。");
						findNothing.setVisibility(View.VISIBLE);
					}
				}
			}else{
				// A failure without a message gets a default error text.
				if (msg.obj == null) {
					msg.obj = "获取数据失败！";
				}
				Toast.makeText(MyContactListActivity.this,
						msg.obj.toString(), Toast.LENGTH_LONG)
						.show();
			}
		}
	};
	private void loadDataFromServer(final JSONObject params) {
		try {
			if(!isUpPullLoad)
				progressDialog = ProgressDialog.show(MyContactListActivity.this, "", "正在加载数据...", true);
			// Each load creates its own single-thread executor.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				public void run() {
					try {
						if(params == null)
							queryParam = new JSONObject();
						else
							queryParam = params;
						// offset is read when the task runs, so the reused queryParam gets the
						// current start index.
						queryParam.put("offset", offset);
						queryParam.put("rows", rows);
						// code_name is sent only when the search box is non-empty.
						if(!StringHelper.IsNullOrEmpty(etCodeName.getText().toString()))
							queryParam.put("code_name", etCodeName.getText().toString());
						queryParam.put("relation_type", "origin".equals(currTabId) ? "consigner" : "consignee");		
						// Adds is_client for app modes 1, 2 and 3.
						if(MyContext.APP_MODE == 2 || MyContext.APP_MODE == 3 || MyContext.APP_MODE == 1){
							queryParam.put("is_client", true);
						}
						Map<String, Object> resultMap = orderDao.serviceInvoke("api.MemberService", "queryMyContactList", queryParam, "加载数据失败!请稍后重试或联系技术支持！");
						Message msg = new Message();
						// Any error_msg key in the result marks the call as failed, whatever else
						// the map holds.
						if(resultMap.containsKey("error_msg")){
							msg.what = MsgTypes.COMMIT_FAILED;
							msg.obj = resultMap.get("error_msg");
						} else{
							msg.what = MsgTypes.COMMIT_SUCCESS;
							msg.arg1 = 256;
							msg.obj = resultMap;
						}
						handler.sendMessage(msg);
					} catch (JSONException e) {
						Toast.makeText(MyContactListActivity.this, e.getMessage(),
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			// Covers a failure to show the dialog or submit the task, clearing the same indicators
			// as the handler.
			if(isUpPullLoad){
				isUpPullLoad = false;
				footerMoreView.setVisibility(View.GONE);
			} else if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			Toast.makeText(MyContactListActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer row sits at index offset, so reaching it means the list end is visible
		if(lastItemIndex == offset && scrollState == SCROLL_STATE_IDLE && !isUpPullLoad){
			// Example: with 45 total rows, pages of 20, 20 and 5 bring offset to 45, so no further
			// request is made.
			if(offset == totalRows){
				Toast.makeText(MyContactListActivity.this, "已经是最后一页了！", Toast.LENGTH_LONG).show();
				return;
			}
			footerMoreView.setVisibility(View.VISIBLE);
			// Setting the flag before loading suppresses the dialog and blocks a second load from
			// later idle events.
			isUpPullLoad = true;
			loadDataFromServer(queryParam);
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 15 with 6 visible gives 20, which equals offset after one full
		// page, meaning the footer row is on screen.
		lastItemIndex = (firstVisibleItem + visibleItemCount - 1);
	}
}
