/*
 * Shows a modal list picker for one kind of reference data, chosen by a type string, and hands the
 * tapped row back to the hosting activity. The constructor builds the dialog and wires its
 * listeners. show() and the query button reset paging and call refreshListView, which builds a
 * filter clause, asks the DAO for one page, appends it to listItems and rebinds the adapter.
 * Scrolling to the footer row loads the next page through the same method. The download button
 * runs a server sync on a background thread, then posts a message so the main-thread handler
 * reloads the list from page zero.
 */
package com.ralledor.android56.component;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.BizActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.R;
import com.ralledor.android56.adapter.TplTableAdapter;
import com.ralledor.android56.dao.BasicDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择字典数据，弹出列表窗口，支持翻页  
 * 
 * 业务人员、网点、组织、车辆、司机、服务商、损坏部位 
 */
public class SelectDialog implements View.OnClickListener,ListView.OnScrollListener {
	/**
	 * Progress indicator shown while a query or sync runs and hidden when it ends.
	 */
	ProgressBar pb; 
	Button btnQuery;
	Button btnDownload;
	EditText txtFilter;
	/**
	 * When rbName is checked the filter text matches on name; otherwise it matches on code.
	 */
	RadioButton rbNo;
	RadioButton rbName;
	
	private View view;
	private ListView listView;   
	AlertDialog.Builder builder;  
	AlertDialog dialog; 
	private BizActivity activity;
	 
	BasicDao dao; 
	/**
	 * When not null, restricts list queries to one party and is passed to the facility sync.
	 */
	String partyId;
	/**
	 * Chooses the title, the DAO list and sync calls, and which activity setter receives the pick;
	 * unrecognised values are treated as dictionary types.
	 */
	private String selectType; 
	/**
	 * Passed back to activity.setLov so the activity knows which field the chosen code belongs to.
	 */
	private int viewId;
	/**
	 * True while a scroll-triggered page load is running, so a second idle scroll event cannot
	 * start another.
	 */
	private boolean isUpPullLoad = false; 
	/**
	 * Page size for each DAO list call.
	 */
	private int rows = 15; 
 	/**
 	 * Count of paged rows already appended, which is also the start index for the next page.
 	 */
 	private int offset = 0;
 	/**
 	 * Total rows the DAO reports for the current filter; reaching it ends paging.
 	 */
 	private int totalRows = 0;
 	private int pageRows = 0;
	/**
	 * Adapter index of the last visible row, set by onScroll and compared with offset to detect
	 * that the footer is in view.
	 */
	private int lastItemIndex = 0; 
 	/**
 	 * Rows shown so far; paged results are appended here across pages.
 	 */
 	private List<Map<String, Object>> listItems;
 	private View footerMoreView; 

	//300：隐藏进度条；301：同步完成后刷新列表并隐藏进度条
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MsgTypes.FINISH_QUERY:
					pb.setVisibility(View.GONE);
					break;
				// A sync finished: reload using the offset and list already reset in doDownload,
				// then hide the progress bar.
				case MsgTypes.FINISH_SYNC:
					refreshListView();
					pb.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	};

	public SelectDialog(BizActivity activity, int viewId, String selectType, BasicDao dao) {
		this(activity, viewId, selectType, dao, null);
	}

	/**
	 * Builds the view tree and the dialog once; nothing is queried until show() is called.
	 */
	public SelectDialog(BizActivity activity, int viewId, String selectType, BasicDao dao, String partyId) {
		super();
		this.activity = activity;
		this.dao = dao;
		this.partyId = partyId;
		this.selectType = selectType;
		this.viewId = viewId;  
		  
		LayoutInflater inflater = LayoutInflater.from(activity); 
		view = inflater.inflate(R.layout.activity_select_dialog, null); 
		pb =  (ProgressBar)view.findViewById(R.id.progressBar); 
		btnQuery = (Button) view.findViewById(R.id.btn_query);
		btnDownload = (Button) view.findViewById(R.id.btn_download);
  		txtFilter = (EditText)  view.findViewById(R.id.txt_filter); 
		rbNo =   (RadioButton)view.findViewById(R.id.rb_filt_no);
		rbName =   (RadioButton)view.findViewById(R.id.rb_filt_name);
		  
		btnQuery.setOnClickListener(this);
		btnDownload.setOnClickListener(this);
		pb.setVisibility(View.GONE); 
  
		listView = (ListView) view.findViewById(R.id.lv_person);
     //变成上拉加载，这里设置footView
		LinearLayout parentView=new LinearLayout(activity);   
		// The footer is added here, before refreshListView sets any adapter, which older platform
		// versions require for addFooterView.
		footerMoreView = activity.getLayoutInflater().inflate(R.layout.lb_item_load_more,null);
		parentView.addView(footerMoreView); 
		listView.addFooterView(parentView); 
		listView.setOnScrollListener(this); 
       //添加其它事件处理
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				  
				String selectType = SelectDialog.this.selectType;
				Map<String, Object> item = (Map<String, Object>) listView.getItemAtPosition(position);
				if (item == null) return; // 加载更多的脚注行没有数据
				 
				if ("person".equals(selectType)) {
					activity.setPerson(new AtomicEntity((String)item.get("id"), (String)item.get("name")));
				}else if ("station".equals(selectType)) {
					activity.setStation(item); 
				}else if ("org".equals(selectType)) {
					activity.setOrg(new AtomicEntity((String)item.get("id"), (String)item.get("name")));
				}else if ("vehicle".equals(selectType)) {
					// Choosing a vehicle also fills the driver from its primary driver, or clears
					// the driver when the row has none.
					activity.setVehicle(new AtomicEntity((String)item.get("id"), (String)item.get("name")));
					 
					if (item.get("prim_driver_id") != null) {
						activity.setDriver(new AtomicEntity((String)item.get("prim_driver_id"), (String)item.get("prim_driver_name")));
					} else {
						activity.setDriver(null);
					}
				}else if ("driver".equals(selectType)) {
					activity.setDriver(new AtomicEntity((String)item.get("id"), (String)item.get("name")));
				}else if ("driver2".equals(selectType)) {
					activity.setDriver2(new AtomicEntity((String)item.get("id"), (String)item.get("name")));
				}else if ("carrier".equals(selectType)) {
					activity.setCarrier(new AtomicEntity((String)item.get("id"), (String)item.get("name")));
				}else if ("carrierStation".equals(selectType)) {//选择服务商网点时同时带出联系人和电话
					activity.setCarrierStation(new AtomicEntity((String)item.get("id"), (String)item.get("name")));
					activity.setContactName((String)item.get("contact_name"));
					activity.setPhones((String)item.get("phones"));
				}else if ("damagePart".equals(selectType)) {
					activity.setDamagePart(new AtomicEntity((String)item.get("code"), (String)item.get("name")));
				}else if ("transferStation".equals(selectType)) {
					//返回传入的map数据，主动进行切换
					activity.transferOriginStation(item);
				}else{ 
					// Any other type is a dictionary list whose rows carry code and name keys.
					activity.setLov(viewId, (String)item.get("code"), (String)item.get("name")); //根据这个字典的view设置值                                                              
				}
				// Every branch, the dictionary fallback included, closes the dialog after handing
				// over the row.
				dialog.dismiss();
			}
		});
		  

		// The title follows selectType; setTitle can override it later.
		builder = new AlertDialog.Builder(activity);  
		if ("person".equals(selectType)) {
			builder.setTitle("选择业务员");
		}else if ("station".equals(selectType)){
		  	builder.setTitle("选择网点");
		} else if("transferStation".equals(selectType)){//切换网点
			builder.setTitle("切换网点"); 
		}else if ("org".equals(selectType)){ 
			builder.setTitle("选择网点");
		}else if ("vehicle".equals(selectType)) {
			builder.setTitle("选择车辆");
		}else if ("driver".equals(selectType)) {
			builder.setTitle("选择司机"); 
		}else if ("driver2".equals(selectType)) {
			builder.setTitle("选择副驾司机");  
		}else if ("carrier".equals(selectType)) {
			builder.setTitle("选择服务商");
		}else if ("carrierStation".equals(selectType)) {
			builder.setTitle("选择服务商网点");  
		}else{ 
			builder.setTitle("选择编码");
		} 
		builder.setView(view);   
		dialog = builder.create();
	}  
	
	public void onClick(View view) {
		// Query starts a new search from page zero with an empty list, so rows from the previous
		// filter are not kept.
		if (view== btnQuery) {             
			offset = 0;
			listItems = new ArrayList<Map<String, Object>>();
			refreshListView();  
		}else if (view== btnDownload) {  
			doDownload();
		}
	} 
	
	public void setTitle(String  title) {
		dialog.setTitle(title);  
	} 
	
	public void show(){ 
		// Resets paging before the first load so reopening the same dialog does not append to old
		// rows.
		listItems = new ArrayList<Map<String, Object>>();
		offset = 0; 
		dialog.show();   
		refreshListView();
	} 
	
	//从服务器同步数据后刷新列表
	public void doDownload() {     
		// Reset here, on the calling thread, so the refresh triggered by FINISH_SYNC starts from
		// the first page.
		offset = 0;
		listItems = new ArrayList<Map<String, Object>>();
		 
		pb.setVisibility(View.VISIBLE); 
		// The sync runs off the main thread; only the message is posted back, and the list is
		// redrawn in the handler.
		Thread t=new Thread(new Runnable(){
			public void run() { 
				// Sync calls mirror the list calls in refreshListView: station and transferStation
				// share one source, as do driver and driver2.
				if ("person".equals(selectType)) {
					dao.syncPersonsFromServer(); 
				}else if ("station".equals(selectType) || "transferStation".equals(selectType)) { 
					dao.syncStationsFromServer();
				}else if ("org".equals(selectType)) { 
					dao.syncOrgsFromServer();
				}else if ("vehicle".equals(selectType)) { 
					dao.syncVehiclesFromServer();  
				}else if ("driver".equals(selectType) || "driver2".equals(selectType)) { 
					dao.syncDriversFromServer();
				}else if ("carrier".equals(selectType)) { 
					dao.syncCarriersFromServer(); 
				}else if ("carrierStation".equals(selectType) && partyId != null) { 
					dao.syncFacilitiesFromServer(partyId);
				}else{
					dao.syncLovsFromServer(selectType); 
				} 
				//回到主线程刷新，必须用handler    
				Message message = new Message(); 
				message.what = MsgTypes.FINISH_SYNC;                                                                                                             
				handler.sendMessage(message);                            
			}                                                                                                                                  
		});  
		t.start();
	}
	
 
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits at index offset, after the loaded rows, so lastItemIndex == offset means
		// it is visible. Example: with rows 15 and 40 total, the first load sets offset 15;
		// scrolling until index 15 is last visible loads rows 16 to 30, then 31 to 40, after which
		// offset equals totalRows and the last-page toast shows.
		if(lastItemIndex == offset && scrollState == SCROLL_STATE_IDLE && !isUpPullLoad){ 
			if (offset == totalRows) {
				Toast.makeText(activity, "已经是最后一页了！", Toast.LENGTH_LONG).show();
			}else if (offset > 150) { 
				Toast.makeText(activity,  "查询数据太多，请通过输入编码或名称进行搜索！", Toast.LENGTH_LONG).show();
			}else{
				footerMoreView.setVisibility(View.VISIBLE);
				isUpPullLoad = true; 
				refreshListView();
			} 
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last row on screen, footer included.
		lastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}  
  
	
	/**根据filter，刷新显示该数据的list*/
	public void refreshListView() {
		// Runs on the main thread, and the DAO list calls below are made synchronously.
		pb.setVisibility(View.VISIBLE); 
		String v = txtFilter.getText().toString();
		
		String filt = null;
		// Empty filter text leaves filt null, so no condition is passed unless partyId is set.
		if (v != null && !v.equals("")) {
			//转义单引号，防止拼接SQL出错
			String escaped = v.replace("'", "''");
			if (rbName.isChecked()) {
		 		filt = " o.name LIKE '%"+escaped+"%'";
		 		
		 	}else{
		 		filt = " o.code LIKE '%"+escaped+"%'";
		 	} 
		}  
		//按服务商过滤
		if (partyId != null) {
			// Joins the party condition: for name filter ab and party P1 this yields " o.name LIKE
			// '%ab%' AND o.party_id='P1'", and with no text filter just " o.party_id='P1'".
			filt = (filt == null)? "":filt + " AND";
			filt += " o.party_id='"+partyId.replace("'", "''")+"'"; 
		}
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();  
		Map<String, Object> result = null;
		
		// Paged types return a map with list and totalRecords; damagePart and dictionary types
		// return a whole list and leave result null.
		if ("person".equals(selectType)) {
			result = dao.listPersons(filt, offset, rows);  
		} else if ("station".equals(selectType) || "transferStation".equals(selectType)) {
			result = dao.listStations(filt, offset, rows); 
		} else if ("org".equals(selectType)) {
			result = dao.listOrgs(filt, offset, rows); 
		} else if ("vehicle".equals(selectType)) {
			result = dao.listVehicles(filt, offset, rows);
		} else if ("driver".equals(selectType)|| "driver2".equals(selectType)) {
			result = dao.listDrivers(filt, offset, rows); 
		} else if ("carrier".equals(selectType)) {
			result = dao.listCarriers(filt, offset, rows);
		} else if ("carrierStation".equals(selectType)) {
			result = dao.listFacilities(filt, offset, rows);
		} else if ("damagePart".equals(selectType)) { 
			list = getDamageParts();
		} else { 
			list = dao.listLovs(selectType);
		} 
		 
		// Remembers where the new page begins so the list can scroll back to it after the adapter
		// is replaced.
		int preOffset = offset; 
		if (result!=null) {
			List<Map<String, Object>> list1 = (List<Map<String, Object>> )result.get("list");
			// seq_no continues across pages: the second page of 15 numbers its rows 16 to 30.
			int seq = listItems.size()+1;
       	  
			for(Map<String, Object> m : list1) {  
				m.put("seq_no", seq++);  
				listItems.add(m); 
			} 
			totalRows = (Integer)result.get("totalRecords"); 
			pageRows = list1.size(); 
			
			offset += pageRows;   
		}else{ 
			// Unpaged lists replace listItems wholesale and leave offset unchanged.
			listItems = list;
			totalRows = list.size();
			pageRows = list.size(); 
		} 

		// A fresh adapter is built over the whole accumulated list each time, then the view jumps
		// to preOffset.
		SimpleAdapter adapter = new TplTableAdapter(activity,
				listItems,
				R.layout.select_dialog_row,
				new String[] {"seq_no", "code", "name"},
				new int[] { R.id.col_seq,R.id.col_code,R.id.col_name });
		listView.setAdapter(adapter); 
 		listView.setSelection(preOffset);  
		
		// Clears the load guard only after the page is bound, allowing the next scroll-triggered
		// load.
		if (isUpPullLoad) {
			isUpPullLoad = false;
			// 隐藏提示
			footerMoreView.setVisibility(View.GONE);
		} 
		pb.setVisibility(View.GONE); 
	}
	
	/**
	 * Cache of the built damage-part rows, filled on first use.
	 */
	List<Map<String, Object>> damageParts = null;
	public List<Map<String, Object>> getDamageParts(){
		if (damageParts == null) {
			damageParts = new ArrayList<Map<String, Object>>();
			// Alternating code and name entries; each pair becomes one row.
			String parts[] = new String[]{"001","前保险杠 Front Bumper","002","前扰流板（底盘）Front Spoiler","003",
					"左前雾灯 L/H Fog Light","004","右前雾灯 R/H Fog Light","005","前鬼脸 Front Grille","006",
					"右前大灯 R/H Headlamp","007","左前大灯 L/H Headlamp","008","右前指示灯 R/H Front Indicator","009",
					"左前指示灯 L/H Front Indicator","010","前机器盖 Bonnet","011","左前翼子板 L/H Front Wing","012",
					"右前翼子板 R/H Front Wing","013","左雨刷 L/H Windscreen Wiper","014","右雨刷 R/H Windscreen Wiper","015",
					"左后视镜 L/H External Door Mirror","016","右后视镜 R/H External Door Mirror","017","前风挡 Windscreen","018",
					"天线 Antenna","019","左A柱 L/H 'A' Pillar","020","右A柱 R/H 'A' Pillar","021","左前门玻璃 L/H Front Door Glass",
					"022","右前门玻璃 R/H Front Door Glass","023","左前门 L/H Front Door","024","右前门 R/H Front Door","025",
					"左前门把手 L/H Front Door Handle","026","右前门把手 R/H Front Door Handle","027","左前侧踏板 L/H Sill Panel","028",
					"右前侧踏板 R/H Sill Panel","029","天窗 Sunroof","030","右侧行李架 R/H Roof Bar","031","左侧行李架 L/H Roof Bar","032",
					"车顶 Roof","033","左后门玻璃 L/H Rear Door Glass","034","右后门玻璃 R/H Rear Door Glass","035","左后门固定玻璃 L/H Rear Door Fixed Glass","036",
					"右后门固定玻璃 R/H Rear Door Fixed Glass","037","左后门 L/H Rear Door","038","右后门 R/H Rear Door","039","左后门把手 L/H Rear Door Handle","040",
					"右后门把手 R/H Rear Door Handle","041","左后固定玻璃 L/H Rear Fixed Glass","042","右后固定玻璃 R/H Rear Fixed Glass","043","左C柱 L/H 'C' Pillar","044",
					"右C柱 R/H 'C' Pillar","045","左后翼子板 L/H Rear Wing","046","右后翼子板 R/H Rear Wing","047","油箱盖 Fuel Flap","048","后玻璃 Rear Screen","049",
					"后玻璃雨刷 Rear Screen Wiper","050","后备箱 Boot Lid","051","左后尾灯 L/H Rear Lamp","052","右后尾灯 R/H Rear Lamp","053","后保险杠 Rear Bumper","054",
					"后扰流板（后底盘）Rear Spoiler","055","后备箱把手 Tailgate Handle","056","左后保险杠 L/H Rear Bumper","057","右后保险杠 R/H Rear Bumper","058",
					"左前轮胎 L/H Front Tyre","059","右前轮胎 R/H Front Tyre","060","左前轮毂 L/H Front Wheel","061","右前轮毂 R/H Front Wheel","062",
					"左前轮圈装饰 L/H Front Wheel Trim","063","右前轮圈装饰 R/H Front Wheel Trim","064","左后轮胎 L/H Rear Tyre","065","右后轮胎 R/H Rear Tyre",
					"066","左后轮毂 L/H Rear Wheel","067","右后轮毂 R/H Rear Wheel","068","左后轮圈装饰 L/H Rear Wheel Trim","069","右后轮圈装饰 R/H Rear Wheel Trim",
					"070","排气管 Exhaust Pipe","071","气门帽 Valve Cap","072","点烟器 Cigar Lighter","073","工具包 Toolkit","074","电瓶 Battery","075",
					"CD盒 CD Changer","076","卫星导航 Satellite Navigation","077","钥匙 Keys","078","使用手册 Driver Handbook","079","牵引杆 Tow Bar","080",
					"车内右侧内饰 Vehicle Internal Right Side","081","车内左侧内饰 Vehicle Internal Left Side","082","封闭袋 Sealed Kit","083","快修轮胎包 Quick Tyre Repair Kit",
					"084","备胎 Spare Wheel/Tyre","085","右前座椅 R/H Front Seat","086","左前座椅 L/H Front Seat","087","内后视镜 Internal Rear View Mirror","088",
					"脚垫 Mats","089","方向盘 Steering Wheel","090","左前回复反射器 L/H Front Wing Repeater","091","右前回复反射器 R/H Front Wing Repeater","092",
					"中控台 Control Panel","093","配件袋 Accessories Bag","094","烟灰缸 Ashtray","095","拖车钩盖 Tow Bar Cover","000","其他 Others"};
			
			int size = parts.length;
			int seq = 1;
			// Steps by two and stops before size-1 so a trailing unpaired entry is never read past
			// the end.
			for(int i=0;i<size-1;i+=2){
		 		Map<String, Object> m = new HashMap<String, Object>();  
		 		m.put("seq_no", seq++); 
		 		m.put("code", parts[i]);
		 		m.put("name", parts[i+1]);
		 		damageParts.add(m);
			}
		}
		
		// The same cached list is returned each time, and refreshListView assigns it to listItems
		// directly.
		return damageParts;
	}    
}
