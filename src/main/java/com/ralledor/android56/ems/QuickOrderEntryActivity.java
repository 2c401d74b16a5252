/*
 * Runs one screen for entering, saving, issuing and printing a freight order. onCreate looks up
 * the widgets, attaches listeners, fills the form from an order map passed in the intent when
 * there is one, and registers a receiver for scanned barcodes. validData turns the form into a
 * JSON object layered over the bound order map. save sends that object to an order service on a
 * worker thread, and confirmOrder issues the saved order by its id. Both report back through
 * Messages to the main-thread handler, sharing bindData, printData, isSaved and isIssued, so
 * printing needs a saved or loaded order and issuing needs a saved bindData.
 */
package com.ralledor.android56.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.BizActivity;
import com.ralledor.android56.MyContactListActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.base.CaptureBarcodeActivity;
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.CustomLabelCombo;
import com.ralledor.android56.component.CustomLabelEditView;
import com.ralledor.android56.component.CustomRegionSelectBox;
import com.ralledor.android56.component.CustomSimpleCheckbox;
import com.ralledor.android56.component.SelectDialog;
import com.ralledor.android56.component.UIToolkit;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.dao.ScanDao;
import com.ralledor.android56.model.ComplexAddress;
import com.ralledor.android56.print.PrintService;
import com.ralledor.android56.util.DatetimeHelper;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BizActivity, whose transferOriginStation and setStation hooks are overridden below; the
 * getStation call in validData is inherited from it and supplies the destination station id.
 */
public class QuickOrderEntryActivity extends BizActivity {

	/**
	 * Assigned from MyContext.prefs in onCreate; the print menu and the printer-selection handler
	 * instead open the preference file named "android56" themselves.
	 */
	private SharedPreferences prefs;
	//扫描对象dao
	private ScanDao scanDao;
	/**
	 * Built without a handler: save and confirmOrder call its serviceInvoke directly on worker
	 * threads and read the map it returns.
	 */
	private OrderDao orderDao;
	//站点单选框
	private SelectDialog stationDlg;
	//中转站点单选框
	private SelectDialog tranferStationDlg;
	/**
	 * Opens and closes the Bluetooth printer, builds printData from a saved or loaded order map,
	 * and does the actual order and label printing.
	 */
	private PrintService printService;
	//已布局的控件
	private CustomLabelEditView cleOrderNo;//运单编号
	private CustomLabelEditView cleDatePick;//填单日期
	private CustomLabelEditView cleDestStation;//目的网点
	private CustomRegionSelectBox crsDestRegion;//目的地区域
	private ClearEditText ceSendPersonName;//发货人姓名
	private ClearEditText ceSendPersonPhone;//发货人电话
	private ImageView searchSendPeople;//查找发货人
	private ImageView searchReceivePeople;//查找收货人
	private ClearEditText ceReceivePersonName;//收货人姓名
	private ClearEditText ceReceivePersonPhone;//收货人电话
	private ClearEditText cetCargoName;//货物名称
	private CustomLabelCombo ccPackMode;//打包方式
	private ClearEditText cetPackQty;//件数
	private CustomLabelCombo balanceMode;//结算方式
	private ClearEditText cetFreight;//运费
	private ClearEditText cetGrossWeight;//标准重量
	private ClearEditText cetVolume;//标准体积
	//代收货款
	private ClearEditText cetAgentAmt;
	//代收货款手续费
	private ClearEditText cetCollectPoundage;
	//保价金额
	private ClearEditText cetCargoValue;
	//保价费
	private ClearEditText cetCargoFee;
	//提货费
	private ClearEditText cetTakeFee;
	//送货费
	private ClearEditText cetSendFee;
	//其他费用
	private ClearEditText cetOtherFee;
	//合计
	private ClearEditText cetTotalFee;
	//备注
	private ClearEditText cetCargoMemo;
	//签收单回单方式
	private CustomLabelCombo returnMode;
	//客户单号
	private CustomLabelEditView cetCustOrderNo;
	//送货上门
	private CustomSimpleCheckbox cscIsSendDoor;
	//是否公司提货
	private CustomSimpleCheckbox cscPickup;
	
	private LinearLayout llCustOrderno;
	private LinearLayout llReturnMode;
	
	private TextView tvCurrentStation;
	private TextView tvTransferStation;
    private TextView tvFoldOptionCargoInfo;
	
	private String currentStationId;
	private String currentStationName;
	
	private String packModeDefault="ZX";//默认为纸箱
	private String balanceModeDefault="05";//默认到付
	/**
	 * Applied only by reset; initComponents loads the return-mode items but leaves the combo on
	 * whatever it selects by default.
	 */
	private String signReceiptModeDefault="10";//默认为原单
	// 绑定的运单数据
	private Map<String,Object> bindData = null;
	//进行运单打印的对象
	private Map<String, Object> printData = null;
	//判断是否已保存或已下达
	private boolean isSaved = false;
	/**
	 * Set by the issue worker after confirmOrders succeeds and never cleared afterwards in this
	 * class; reset copies it into isSaved, so once an order has been issued every later blank form
	 * counts as saved and skips the discard prompt.
	 */
	private boolean isIssued = false;
	/**
	 * Only consulted when the printer brand is 2: the connect menu item sets it from openPrinter's
	 * result, and startPrint stops early while it is false.
	 */
	boolean isConnected = false;
	
	private LinearLayout llHideWeightVolume;
	private LinearLayout llHideInsuranceValueFee;
	private LinearLayout llHideTakeSendFee;
	private LinearLayout llHideOtherTotalFee;
	private LinearLayout llHideCargoMemo;
	private LinearLayout llAgencyFund;
	
	//对蓝牙设备的操作
	private static BluetoothAdapter bluetooth;
	/**
	 * Parallel arrays filled by listBluetoothDevice, where index i holds the name and address of
	 * the same paired device; the print menu searches the address array for a stored printer, and
	 * the picker dialog shows both arrays.
	 */
	private String[] bluetoothNames;
	private String[] bluetoothAddress;
	/**
	 * Shared by save, confirmOrder and startPrint; the main handler dismisses whichever dialog is
	 * stored here when a result message arrives, so a newer dialog replaces the reference to an
	 * older one.
	 */
	private ProgressDialog progressDialog;
	//默认的一个打印标签数的数目
	private String defaultPrinteLabelNum;
	
	private BasicDao basicDao;
	
	//获取传递过来的运单类型
	private String order_type;
	//获取传递过来的操作是揽货的标识
	private String trxType;
	
	//地区名，分割转换获得的区县
	private String distName;
	
	/**
	 * Order matters: initComponents has to run before setData, because setData writes into the
	 * widgets it looks up, and printData can only be built after setData has stored the map in
	 * bindData.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// is applied only after the content view is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_quick_order_entry);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.lb_titlebar_order_new);
		printService = new PrintService(this);
		orderDao = new OrderDao(this, null);
		scanDao = new ScanDao(this, null);
		
		// Unlike the two daos above, this one is given the main handler, the same handler that
		// shows the org-switch result toasts.
		basicDao = new BasicDao(this, handler);
		
		//设置标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_title);
		tvTitle.setText(getResources().getString(R.string.desktop_order_new_text));
		// 本地SharedPreferences	
		prefs = MyContext.prefs(this);
		
		//获取传递过来的运单类型
		order_type = getIntent().getStringExtra("orderType");
		
		//获取传递过来的操作是揽货的标识
		trxType = getIntent().getStringExtra("trxType");

		//返回按钮
		ImageView btnReturn = (ImageView) findViewById(R.id.iv_common_return);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When unsaved, finishing and closing the printer happen only if the user confirms
				// in the dialog; when saved, the activity finishes at once.
				if (!isSaved) {
					UIToolkit.confirmDialog(QuickOrderEntryActivity.this, "当前运单还没有保存，要放弃吗？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							QuickOrderEntryActivity.this.finish();
							if (printService!= null) printService.closePrinter();
						}
					}).show();
				} else{
					QuickOrderEntryActivity.this.finish();
				}
				//退出该界面时关闭打印机
				if (printService!= null && isFinishing()) {
					printService.closePrinter();
				}
			}
		});

		initComponents();
		isSaved = false;
		isIssued = false;

		// 把件数设置为打印标签的默认数
		Map<String, Object> map = (Map<String, Object>) getIntent().getSerializableExtra("orderBindData");
		if (map != null) {
			if (map.get("pack_qty") != null) {
				// The order's piece count becomes the default value of the label-count prompt in
				// print; a null piece count would turn into "0" through getStringNumber, but the
				// check above skips that case.
				defaultPrinteLabelNum = StringHelper.TrimTailZero(getStringNumber(map.get("pack_qty")));
			}
			setData(map);
		}
		if (map != null) {
			// A passed-in order is treated as saved, so the back and new buttons skip the discard
			// prompt and printing works without saving first.
			printData = printService.fetchPrintData(bindData, null);
			isSaved = true;
		}
		
		//点击运单号时扫描条码
		cleOrderNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QuickOrderEntryActivity.this, CaptureBarcodeActivity.class);
				intent.putExtra("broadcast_name", "com.ralledor.broadcast.newOrder.yongTuo");
				startActivity(intent);
			}
		});

		//日期时间选择
		cleDatePick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIToolkit.pickDateDialog(QuickOrderEntryActivity.this, cleDatePick);				
			}
		});
		//选择配送站点
		cleDestStation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Created lazily on the first tap and then reused, so later taps reopen the same
				// dialog object.
				if (stationDlg == null) {
					stationDlg = new SelectDialog(QuickOrderEntryActivity.this, R.id.cle_dest_station, "station", scanDao, null);
				}
				stationDlg.show();
			}
		});
		
		//选择中转站点
		tvTransferStation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tranferStationDlg == null) {
					tranferStationDlg = new SelectDialog(QuickOrderEntryActivity.this, R.id.tv_transfer_station, "transferStation", scanDao, null);
				}
				tranferStationDlg.show();
			}
		});
	
		// 其他费用展开
		tvFoldOptionCargoInfo.setOnClickListener(foldClickListener);
		//选中“送货上门”复选框
		cscIsSendDoor.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				cscIsSendDoor.setSelectedValue(!cscIsSendDoor.getSelectedValue());
			}});
		
		//客户单号
		cetCustOrderNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(QuickOrderEntryActivity.this, CaptureBarcodeActivity.class);
				intent.putExtra("broadcast_name", "com.ralledor.broadcast.custOrder.yongTuo");
				startActivity(intent);
			}
		});

		//公司提货 选框
		cscPickup.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				cscPickup.setSelectedValue(!cscPickup.getSelectedValue());
			}});
		//保存运单
		TextView btnSave = (TextView) findViewById(R.id.tv_order_new_save);
		//打印按钮
		TextView btnPrint = (TextView) findViewById(R.id.tv_order_new_print);
		//下达
		TextView btnConfirm = (TextView) findViewById(R.id.tv_order_new_down);
		// The issue button starts hidden, and nothing in this class makes it visible again.
		btnConfirm.setVisibility(View.GONE);
		
		//新增
		TextView btnAddNew = (TextView) findViewById(R.id.tv_order_new_add);
		btnSave.setOnClickListener(new OnClickListener() {
			//保存
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		//打印
		btnPrint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped button is passed on as the anchor for the popup print menu and for
				// the printer-picker dialog.
				print(v);
			}
		});
		
		//点击下达
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					confirmOrder();
			}
		});
		
		//点击添加
		btnAddNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addNew();
			}
		});

		//为发货人信息添加联系人
		searchSendPeople.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0 marks a sender lookup and 1 a receiver lookup; onActivityResult
				// uses the same codes to decide which pair of fields to fill.
				Intent intent =new Intent(QuickOrderEntryActivity.this, MyContactListActivity.class);
				intent.putExtra("requestType", "selectContact");
				intent.putExtra("info_type", "send");
				intent.putExtra("now_cur_id", "Tab_First");
				startActivityForResult(intent, 0);
			}
		});

		//为收件人信息添加联系人
		searchReceivePeople.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(QuickOrderEntryActivity.this, MyContactListActivity.class);
				intent.putExtra("requestType", "selectContact");
				intent.putExtra("info_type", "receive");
				intent.putExtra("now_cur_id", "Tab_First");
				startActivityForResult(intent, 1);
			}
		});

		//状态不是000的运单不能再保存
		if (map != null) {
			// Saving is offered only for status "000"; a pickup transaction below shows the
			// button again whatever the status.
			if (map.get("status") != null && map.get("status") != "000") {
				// For example a status of "035" hides the save button, while "000" keeps it
				// visible.
				if (!map.get("status").equals("000")) {
					btnSave.setVisibility(View.GONE);
				}
			}
		}

		// 如果是揽货类型，则直接显示保存
		if (trxType != null && trxType.equals("pickup")) {
			btnSave.setVisibility(View.VISIBLE);
		}

		// Both actions must match the broadcast_name extras of the two scan clicks. The receiver is
		// unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo");
		intentFilter.addAction("com.ralledor.broadcast.custOrder.yongTuo");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * Looks up every widget, sets starting values and combo data, and links fee fields to the
	 * fields they feed; listeners in onCreate and setData both rely on these references being set
	 * first.
	 */
	private void initComponents() {
		// 当前网点
		tvCurrentStation=(TextView) findViewById(R.id.tv_current_station);
		// Shows the logged-in station's name; transferOriginStation overwrites this label when the
		// user switches station.
		tvCurrentStation.setText(MyContext.obj().getStation().getName());
		// 中转网点
		tvTransferStation=(TextView) findViewById(R.id.tv_transfer_station);
		// 发件人信息
		searchSendPeople=(ImageView) findViewById(R.id.search_send_people);
		searchReceivePeople=(ImageView) findViewById(R.id.search_receive_people);
		ceSendPersonName=(ClearEditText) findViewById(R.id.ce_send_person_name);
		// The sender name and phone start with placeholder values that reset restores; validData
		// does not require either field, so an order can be saved with the placeholders unchanged.
		ceSendPersonName.setText("待定");
		ceSendPersonPhone=(ClearEditText) findViewById(R.id.ce_send_person_phone);
		ceSendPersonPhone.setText("1");
		ceReceivePersonName=(ClearEditText) findViewById(R.id.ce_receive_person_name);
		ceReceivePersonPhone=(ClearEditText) findViewById(R.id.ce_receive_person_phone);
		cleOrderNo=(CustomLabelEditView) findViewById(R.id.cle_delivery_orderno);
		cleDatePick=(CustomLabelEditView) findViewById(R.id.cle_date_pick);
		cleDestStation=(CustomLabelEditView) findViewById(R.id.cle_dest_station);
		crsDestRegion=(CustomRegionSelectBox) findViewById(R.id.crs_dest_region);
		// 货物基本信息
		cetCargoName=(ClearEditText) findViewById(R.id.cet_cargo_name);
		cetPackQty=(ClearEditText) findViewById(R.id.cet_cargo_number);
		cetFreight=(ClearEditText) findViewById(R.id.cet_fee_freight);
		cetGrossWeight=(ClearEditText) findViewById(R.id.cet_cargo_weight);
		cetVolume=(ClearEditText) findViewById(R.id.cet_cargo_volume);
		ccPackMode=(CustomLabelCombo) findViewById(R.id.cc_pack_mode);
		cetAgentAmt=(ClearEditText) findViewById(R.id.cet_collect_payment);
		cetCollectPoundage=(ClearEditText) findViewById(R.id.cet_collect_poundage);
		cetCargoValue=(ClearEditText) findViewById(R.id.cet_support_value);
		cetCargoFee=(ClearEditText) findViewById(R.id.cet_fee_insurance);
		cetTakeFee=(ClearEditText) findViewById(R.id.cet_fee_take_cargo);
		cetSendFee=(ClearEditText) findViewById(R.id.cet_fee_send_cargo);
		cetOtherFee=(ClearEditText) findViewById(R.id.cet_fee_other);
		cetTotalFee=(ClearEditText) findViewById(R.id.cet_order_total_amt_yongtuo);
		cetCargoMemo=(ClearEditText) findViewById(R.id.cet_cargo_memo);
		//结算方式
		balanceMode=(CustomLabelCombo) findViewById(R.id.cc_balance_mode);
		//单据回执方式
		returnMode=(CustomLabelCombo) findViewById(R.id.cc_return_mode);
		//客户单号
		cetCustOrderNo=(CustomLabelEditView) findViewById(R.id.cle_cust_orderno);
		
		// 特殊服务
		cscIsSendDoor=(CustomSimpleCheckbox) findViewById(R.id.csc_send_door);
		cscPickup=(CustomSimpleCheckbox) findViewById(R.id.csc_pickup);
		// Pickup starts checked, and setData only ever sets it, so a loaded order always
		// shows it checked.
		cscPickup.setSelectedValue(true);
		//数据源
		ccPackMode.setItemData(getResources().getStringArray(R.array.pack_mode), getResources().getStringArray(R.array.pack_mode_value));
		// 修改默认打包方式为“纸箱”
		ccPackMode.setValue(packModeDefault);
		
		//结算方式
		balanceMode.setItemData(getResources().getStringArray(R.array.balance_mode),getResources().getStringArray(R.array.balance_mode_value));
		//修改默认的结算方式为“到付”
		balanceMode.setValue(balanceModeDefault);
		
		//签收单回单方式
		returnMode.setItemData(getResources().getStringArray(R.array.sign_receipt_mode),getResources().getStringArray(R.array.sign_receipt_mode_value));
		
		//对需要隐藏的布局元素取出
		//重量体积布局
		llHideWeightVolume=(LinearLayout) findViewById(R.id.ll_fold_weight_volume);
		//保价金额及保价费布局
		llHideInsuranceValueFee=(LinearLayout) findViewById(R.id.ll_fold_insurance_value_fee);
		//提货费及送货费布局
		llHideTakeSendFee=(LinearLayout) findViewById(R.id.ll_fold_take_send_fee);
		//其他费及合计布局
		llHideOtherTotalFee=(LinearLayout) findViewById(R.id.ll_fold_other_total_fee);
		//备注布局
		llHideCargoMemo=(LinearLayout) findViewById(R.id.ll_fold_memo);
		//代收货款及手续费布局
		llAgencyFund=(LinearLayout) findViewById(R.id.ll_agency_fund);
		//返单布局
		llReturnMode=(LinearLayout) findViewById(R.id.ll_return_mode);
		//客户单号
		llCustOrderno=(LinearLayout) findViewById(R.id.ll_cust_orderno);
		//其他费用展开或收起事件
		tvFoldOptionCargoInfo=(TextView) findViewById(R.id.tv_fold_option_cargo_info);
		
		// Links the cargo value field to the insurance fee field with a rate of 0.003.
		cetCargoValue.setSumAmt(cetCargoFee, 0.003);
		// Each fee field below, and the poundage further down, is linked to the total field.
		cetFreight.setSumAmt(cetTotalFee);
		cetCargoFee.setSumAmt(cetTotalFee);
		cetTakeFee.setSumAmt(cetTotalFee);
		cetSendFee.setSumAmt(cetTotalFee);
		cetOtherFee.setSumAmt(cetTotalFee);

		// 代收货款手续费按千分比费率计算
		if(MyContext.obj().getAttr("agent_rate") != null) {
			String agent_rate_string = String.valueOf(MyContext.obj().getAttr("agent_rate"));
			if (agent_rate_string.contains(".")) {
				double agent_rate = Double.parseDouble(agent_rate_string) * 0.001;
				// The trailing 2 is passed along with the rate when linking the agent amount to
				// its poundage field.
				cetAgentAmt.setSumAmt(cetCollectPoundage, agent_rate, 2);
			}else {
				int agent_rate_int = Integer.parseInt(agent_rate_string);
				double agent_rate = agent_rate_int * 0.001;
				cetAgentAmt.setSumAmt(cetCollectPoundage, agent_rate, 2);
			}
		}else{
			// Without a configured rate the agent amount is still linked to the poundage field,
			// but with a rate of 0.0 and no third argument.
			cetAgentAmt.setSumAmt(cetCollectPoundage,0.0);
		}
		
		cetCollectPoundage.setSumAmt(cetTotalFee);
		cetSendFee.relationWithOtherView(cscIsSendDoor);
	}
	
	  /**recevie the result from MyContactListActivity*/
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	// Only result code 2 from the contact list is handled. Request 0 fills the sender and
    	// request 1 fills the receiver, matching the two contact searches in onCreate.
    	if(resultCode==2){//receive contact info from ContactListActivity 
    		// The Bluetooth enable request started with request code 2 in listBluetoothDevice
    		// matches neither branch here.
    		if(requestCode==0){
    			//set the send people info    
        		@SuppressWarnings("unchecked")
				Map<String, Object> sendPeopleInfo = (Map<String, Object>) data.getSerializableExtra("selected_contact");
                // Each field is overwritten only when the chosen contact carries that key, so a
                // missing name or phone leaves the typed text in place.
                if(sendPeopleInfo.get("contact_name")!=null){//set the send people name to the input box
                	ceSendPersonName.setText(sendPeopleInfo.get("contact_name").toString());
                }
                if(sendPeopleInfo.get("phones")!=null){//set the send people phone to the input box
                	ceSendPersonPhone.setText(sendPeopleInfo.get("phones").toString());
                }        		
        	} else if (requestCode==1) {
        		//set the receive people info
        		@SuppressWarnings("unchecked")
				Map<String, Object> receivePeopleInfo = (Map<String, Object>) data.getSerializableExtra("selected_contact");

                if(receivePeopleInfo.get("contact_name")!=null){//set the receive people name to the input box
                	ceReceivePersonName.setText(receivePeopleInfo.get("contact_name").toString());
                }
                if(receivePeopleInfo.get("phones")!=null){//set the receive people phone to the input box
                	ceReceivePersonPhone.setText(receivePeopleInfo.get("phones").toString());
                }
        	} 
    	}
    }
    
 	//广播接收者，接收扫描得到的单号
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions carry the scanned number in the order_no extra; getExtras is called
			// without a null check, so a broadcast without extras would throw here.
			if (intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo")) {//运单号
				cleOrderNo.setText(intent.getExtras().getString("order_no"));
			} else {
				cetCustOrderNo.setText(intent.getExtras().getString("order_no"));// 客户运单号
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// The receiver is unregistered here because onCreate registered it; the printer is closed
		// only when MyContext reports a Bluetooth connection.
		super.onDestroy();
		//注销广播
		unregisterReceiver(broadcastReceiver);
		
		//退出该界面后关闭打印机
		if (printService!= null && MyContext.isBTConnected) {
			printService.closePrinter();
		}
	}

	@Override
	public void transferOriginStation(Map<String, Object> data) {//切换当前网点
		// 调用父类方法
		super.transferOriginStation(data);
		if (data.get("name") != null) {
			tvCurrentStation.setText(data.get("name").toString());
		}
		if (data.get("org_id") != null) {
			basicDao.switchOrg(data.get("org_id").toString());
		}
	}
	
	@Override
	public void setStation(Map<String, Object> data) {//设置目的站点并联动目的地区域
		super.setStation(data);
		// 如果目的站点和当前站点不同，才设置选择的站点
		if (data.get("org_id").equals(MyContext.obj().getOrg().getId())) {
			cleDestStation.setText("不能选本站点!");		
		} else {
			cleDestStation.setText((String) data.get("name"));
			ComplexAddress cAddress = new ComplexAddress();
			cAddress.setProvince_name((String) data.get("province_name"));
			cAddress.setProvince_id((String) data.get("province_id"));
			cAddress.setCity_name((String) data.get("city_name"));
			cAddress.setCity_id((String) data.get("city_id"));
			
			distName = data.get("district_name").toString();
			// The district name is split on a literal dot, so "CityA.DistrictB" yields
			// "DistrictB", "A.B.C" yields "B", and a name with no dot is used whole.
			String[] strs = distName.split("\\.");
			
			//包含"."，直接取后面的区名
			if (strs.length > 1) {				
				cAddress.setDistrict_name(strs[1]);
			} else {
				cAddress.setDistrict_name(distName);
			}
			
			cAddress.setDistrict_id((String)data.get("district_id"));
			crsDestRegion.setSelectRegion(cAddress);
		}
	}
	
	//设置数据
	private void setData(Map<String, Object> data) {
		bindData = data;
		
		if (bindData != null) {
			ccPackMode.setValue(bindData.get("pack_mode")==null?"ZX":(String)bindData.get("pack_mode"));
			balanceMode.setValue((String)bindData.get("settle_type"));
			returnMode.setValue((String)bindData.get("cust_doc_type"));

			cleOrderNo.setText((String)bindData.get("order_no"));
			//时间格式转换
			String orderDate=Util.formatDate(bindData.get("order_date").toString(), "yyyy-MM-dd");
			cleDatePick.setText(orderDate);
			if (bindData.get("dest_station_id")!=null) {
				// Stores the destination as an AtomicEntity of id and name through setStation,
				// then writes the name into the field directly.
				setStation(new AtomicEntity((String)bindData.get("dest_station_id"), (String)bindData.get("dest_station_name")));
				cleDestStation.setText((String)bindData.get("dest_station_name"));				
			}
			//目的地区域信息
			if (bindData.get("dest_province_name")!=null) {
				ComplexAddress cAddress = new ComplexAddress();
				cAddress.setProvince_id((String)bindData.get("dest_province_id"));
				cAddress.setProvince_name((String)bindData.get("dest_province_name"));
				cAddress.setCity_id((String)bindData.get("dest_city_id"));
				cAddress.setCity_name((String)bindData.get("dest_city_name"));
				cAddress.setDistrict_id((String)bindData.get("dest_district_id"));
				cAddress.setDistrict_name((String)bindData.get("dest_district_name"));
				crsDestRegion.setSelectRegion(cAddress);
			}
			//送货上门
			if(bindData.get("dest_service").toString().equals("32")){
				cscIsSendDoor.setSelectedValue(true);
			}
			//公司提货
			if(bindData.get("origin_service").toString().equals("30")){
				cscPickup.setSelectedValue(true);
			}
			cetCargoName.setText((String)bindData.get("cargo_name"));
			cetPackQty.setText(StringHelper.TrimTailZero(bindData.get("pack_qty").toString()));
			cetFreight.setText(StringHelper.TrimTailZero(bindData.get("freight_amt").toString()));
			// 重量体积大于0时才填入
			if(bindData.get("gross_weight")!=null){
				// A weight or volume of 0 or less, such as "0.00", leaves the field empty; unlike
				// the fee fields, positive values are shown without TrimTailZero.
				if(Double.parseDouble(bindData.get("gross_weight").toString())>0){
					cetGrossWeight.setText(bindData.get("gross_weight").toString());
				}
			}
			if(bindData.get("volume")!=null){
				if(Double.parseDouble(bindData.get("volume").toString())>0){
					cetVolume.setText(bindData.get("volume").toString());
				}
			}
			if (bindData.get("agent_amt")!=null) {
				cetAgentAmt.setText(StringHelper.TrimTailZero(bindData.get("agent_amt").toString()));
			}
			if(bindData.get("agent_fee")!=null){
				cetCollectPoundage.setText(StringHelper.TrimTailZero(bindData.get("agent_fee").toString()));
			}
			if (bindData.get("insurance_value")!=null) {
				// validData stores an empty cargo value as "0", and this positive-value check
				// keeps that 0 out of the field when the order is loaded again.
				if(Double.parseDouble(bindData.get("insurance_value").toString())>0){
					cetCargoValue.setText(bindData.get("insurance_value").toString());
				}
			}
			if (bindData.get("insurance_amt")!=null) {
				cetCargoFee.setText(StringHelper.TrimTailZero(bindData.get("insurance_amt").toString()));
			}
			if (bindData.get("pickup_amt")!=null) {
				cetTakeFee.setText(StringHelper.TrimTailZero(bindData.get("pickup_amt").toString()));
			}
			if (bindData.get("delivery_amt")!=null) {
				cetSendFee.setText(StringHelper.TrimTailZero(bindData.get("delivery_amt").toString()));
			}
			if (bindData.get("other_amt")!=null) {
				cetOtherFee.setText(StringHelper.TrimTailZero(bindData.get("other_amt").toString()));
			}
			if (bindData.get("total_amt")!=null) {
				cetTotalFee.setText(StringHelper.TrimTailZero(bindData.get("total_amt").toString()));
			}
			if (bindData.get("description")!=null) {
				cetCargoMemo.setText((String)bindData.get("description"));
			}
			
			if (bindData.get("origin_party_name")!=null) {
				ceSendPersonName.setText(bindData.get("origin_party_name").toString());				
			}
			if (bindData.get("origin_phones")!=null) {
				ceSendPersonPhone.setText(bindData.get("origin_phones").toString());
			}
			if (bindData.get("dest_party_name")!=null) {
				ceReceivePersonName.setText(bindData.get("dest_party_name").toString());			
			}
			if (bindData.get("dest_phones")!=null) {			
				ceReceivePersonPhone.setText(bindData.get("dest_phones").toString());
			}
			if (bindData.get("cust_doc_no")!=null) {			
				cetCustOrderNo.setText(bindData.get("cust_doc_no").toString());
			}
		}
	}
	
	/**
	 * 清空输入
	 */
	private void reset() {
		bindData = null;
		printData = null;
		cleOrderNo.setText("");
		// The date is set to today, whereas at first start the field keeps whatever its layout
		// shows.
		cleDatePick.setText(Util.formatDate(new Date(), "yyyy-MM-dd"));
		cleDestStation.setText("");
		crsDestRegion.setSelectRegion(null);
		ceSendPersonName.setText("待定");
		ceSendPersonPhone.setText("1");
		ceReceivePersonName.setText("");
		ceReceivePersonPhone.setText("");
		cetCargoName.setText("");
		ccPackMode.setValue(packModeDefault);
		cetPackQty.setText("");
		balanceMode.setValue(balanceModeDefault);
		cetFreight.setText("");
		cetGrossWeight.setText("");
		cetVolume.setText("");
		cetAgentAmt.setText("");
		cetCargoValue.setText("");
		cetCargoFee.setText("");
		cetTakeFee.setText("");
		cetSendFee.setText("");
		cetOtherFee.setText("");
		cetCargoMemo.setText("");
		cetCollectPoundage.setText("");
		returnMode.setValue(signReceiptModeDefault);
		cetCustOrderNo.setText("");
		cscIsSendDoor.setSelectedValue(false);
		cscPickup.setSelectedValue(true);

		// A blank form counts as saved only if some order has been issued during this activity's
		// life.
		if(isIssued){
			isSaved=true;
		}else{
			isSaved=false;
		}
	}

	/**
	 * Builds the request body from the form. It starts from bindData so that the id and any other
	 * server fields are carried along, then overwrites them with form values. The first missing
	 * required field throws an Exception whose message save shows as a toast.
	 */
	private JSONObject validData() throws JSONException, Exception{
		// 检查是否允许保存
		if (bindData != null && bindData.get("id") != null) {
			String status = (String)bindData.get("status");
			//任何变换状态及取消/签收状态不允许再保存
			if ("050".compareTo(status)<=0) {
				throw new Exception("运单已下达执行，不能再修改！");
			}
		}
		
		//目的网点
		String destStation = cleDestStation.getText().toString();
		if (Util.isEmpty(destStation)) {
			throw new Exception("请选择目的站点。");
		}
		//收货人姓名
		String receivePersonName = ceReceivePersonName.getText().toString();
		if (Util.isEmpty(receivePersonName)) {
			throw new Exception("请填写收货人名称。");
		}
		//收货人电话
		String receivePersonPhone =ceReceivePersonPhone.getText().toString();
		if (Util.isEmpty(receivePersonPhone)) {
			throw new Exception("请填写收货人电话。");
		}
		//货物名称
		String cargoName = cetCargoName.getText().toString();
		if (Util.isEmpty(cargoName)) {
			throw new Exception("请填写货物名称。");
		}
		//货物数量
		String cargoNumber = cetPackQty.getText().toString();
		if (Util.isEmpty(cargoNumber)) {
			throw new Exception("请填写货物数量。");
		}
		
		// 是否送货上门
		String destService;
		String destServiceName;
		// Exactly one of the two destination services is always written, depending on the
		// send-door box.
		if(cscIsSendDoor.getSelectedValue()){
			destService = "32";//"32"表示送货上门
			destServiceName = "送货上门";
		}else{
			destService = "40";//"40"表示客户自提
			destServiceName ="客户自提";
		}
		
		// 是否公司提货
		String originService =null;
		String originServiceName =null;
		if(cscPickup.getSelectedValue()){
			originService = "30";//"30"表示公司提货
			originServiceName = "公司提货";
		}
		
		// A blank order number becomes null so that it does not overwrite an order_no already
		// carried in bindData.
		String orderNo = cleOrderNo.getText();
		if (Util.isEmpty(orderNo)) {
			orderNo = null;
		}
		//发货人
		String sendPeopleName = ceSendPersonName.getText().toString();		
		//发貨人電話
		String sendPeoplePhone = ceSendPersonPhone.getText().toString();
		//运费
		String freight = cetFreight.getText().toString();
		//重量
		String cargoWeight = cetGrossWeight.getText().toString();
		//体积
		String cargoVolume = cetVolume.getText().toString();
		// 代收货款
		String cargoCollect=cetAgentAmt.getText().toString();
		//保价金额
		String cargoValue = cetCargoValue.getText().toString();
		//保价费
		String cargoValueFee = cetCargoFee.getText().toString();
		//提货费
		String cargoTakeFee = cetTakeFee.getText().toString();
		//送货费
		String cargoSendFee = cetSendFee.getText().toString();
		// 其他费用
		String cargoOtherFee = cetOtherFee.getText().toString();
		// 合计
		String cargoTotalFee = cetTotalFee.getText().toString();
		// 备注
		String cargoMemo = cetCargoMemo.getText().toString();
		// 代收货款手续费
		String cargoPoundage = cetCollectPoundage.getText().toString();
		// 客户单号
		String custOrderNo = cetCustOrderNo.getText().toString();
		
		// new JSONObject(bindData) copies the bound order's entries, so fields the form does not
		// touch keep their loaded values.
		JSONObject json_params = null;
		if (bindData == null) {
			json_params = new JSONObject();
		} else{
			json_params = new JSONObject(bindData);
		}
		//判断orderNo是否为null或是空的，不为空则设置orderNo
		if (!StringHelper.IsNullOrEmpty(orderNo)) {
			json_params.put("order_no", orderNo);
		}

		// Today's date is stored as the current instant, keeping the time of entry; any other day
		// is stored as the millisecond value of the date parsed with the day-only pattern.
		if(DatetimeHelper.isSameDate(DatetimeHelper.DateOfString(cleDatePick.getText(),"yyyy-MM-dd"), DatetimeHelper.GetDate())){//判断是否为当前日期
			json_params.put("order_date", System.currentTimeMillis());
		} else {
			json_params.put("order_date", DatetimeHelper.DateOfString(cleDatePick.getText(),"yyyy-MM-dd").getTime());
		}

		// The destination station id defaults to "0" and is replaced when getStation returns a
		// station; the station name is always taken from the field text.
		json_params.put("dest_station_id", "0");
		json_params.put("dest_station_name", cleDestStation.getText());
		if (getStation() != null) {
			json_params.put("dest_station_id", getStation().getId());
		}
		
		//保存目的地区域信息
		ComplexAddress destRegion = crsDestRegion.getSelectRegion();
		if (destRegion != null) {
			json_params.put("dest_province_id", destRegion.getProvince_id());
			json_params.put("dest_province_name", destRegion.getProvince_name());
			json_params.put("dest_city_id", destRegion.getCity_id());
			json_params.put("dest_city_name", destRegion.getCity_name());
			json_params.put("dest_district_id", destRegion.getDistrict_id());
			json_params.put("dest_district_name", destRegion.getDistrict_name());
			
			// The region id is the district id, the finest level of the selected address.
			json_params.put("dest_region_id", destRegion.getDistrict_id());
			// Stored as "city.district", the same dotted form that setStation splits, so a
			// region saved here loads back to its district name.
			json_params.put("dest_region_name", destRegion.getCity_name()+"."+destRegion.getDistrict_name());
		}
		
		// The sender fields are written only when they are non-empty, so a blank field keeps
		// whatever value bindData already had.
		if (!StringHelper.IsNullOrEmpty(sendPeopleName)) {
			json_params.put("origin_contact_name", sendPeopleName);
			json_params.put("origin_party_name", sendPeopleName);
		}
		if (!StringHelper.IsNullOrEmpty(sendPeoplePhone)) {
			json_params.put("origin_phones",sendPeoplePhone);
		}
		json_params.put("dest_contact_name", receivePersonName);
		json_params.put("dest_party_name", receivePersonName);
		json_params.put("dest_phones",receivePersonPhone);
		json_params.put("cargo_name", cargoName);
		//设置存储打包方式
		json_params.put("pack_mode",ccPackMode.getValue());
		json_params.put("pack_mode_name",ccPackMode.getDisplayText());
		
		json_params.put("pack_qty", cargoNumber);
		
		// 按结算方式把合计金额写到对应栏目
		String settle_type = balanceMode.getValue();
		// The settlement type chooses the column that receives the total; with the default "05" a
		// total of 120 goes to arrival_amt. A code outside the five listed writes none of these
		// columns.
		if("01".equals(settle_type)){//寄付
			json_params.put("prepaid_amt", cargoTotalFee);
		}else if("02".equals(settle_type)){
			json_params.put("balance_amt", cargoTotalFee);
		}else if("03".equals(settle_type)){
			json_params.put("return_amt", cargoTotalFee);
		}else if("05".equals(settle_type)){//到付
			json_params.put("arrival_amt", cargoTotalFee);
		}else if("07".equals(settle_type)){
			json_params.put("deduct_agent_amt", cargoTotalFee);
		}
		json_params.put("settle_type", balanceMode.getValue());
		//设置结算方式名称保存
		json_params.put("settle_type_name",balanceMode.getDisplayText());
		
		if (!StringHelper.IsNullOrEmpty(freight)) {
			json_params.put("freight_amt", freight);
		}
		
		if (!StringHelper.IsNullOrEmpty(cargoCollect)) {
			json_params.put("agent_amt", cargoCollect);
		}
		
		if (!StringHelper.IsNullOrEmpty(cargoPoundage)) {
			json_params.put("agent_fee", cargoPoundage);
		}
		
		// An empty cargo value is stored as "0" rather than omitted, unlike the other optional
		// amounts.
		if(!StringHelper.IsNullOrEmpty(cargoValue)){
			json_params.put("insurance_value", cargoValue);
		}else{
			json_params.put("insurance_value", "0");
		}
		
		if(!StringHelper.IsNullOrEmpty(cargoValueFee)){
			json_params.put("insurance_amt", cargoValueFee);
			
		}
		if(!StringHelper.IsNullOrEmpty(cargoOtherFee)){
			json_params.put("other_amt", cargoOtherFee);
			
		}
		if(!StringHelper.IsNullOrEmpty(cargoTotalFee)){
			json_params.put("total_amt", cargoTotalFee);
			
		}
		if(!StringHelper.IsNullOrEmpty(cargoWeight)){
			json_params.put("gross_weight", cargoWeight);
			
		}
		if(!StringHelper.IsNullOrEmpty(cargoVolume)){
			json_params.put("volume", cargoVolume);
		}
		if(!StringHelper.IsNullOrEmpty(cargoTakeFee)){
			json_params.put("pickup_amt", cargoTakeFee);
		}
		if(!StringHelper.IsNullOrEmpty(cargoSendFee)){
			json_params.put("delivery_amt", cargoSendFee);
		}
		if(!StringHelper.IsNullOrEmpty(cargoMemo)){
			json_params.put("description", cargoMemo);
		}
		//回单方式
		json_params.put("cust_doc_type", returnMode.getValue());
		//设置回单方式名称保存
		json_params.put("cust_doc_type_name",returnMode.getDisplayText());
		
		if(!StringHelper.IsNullOrEmpty(custOrderNo)){
			json_params.put("cust_doc_no", custOrderNo);
		}
		// When pickup is unchecked both values are null, and org.json's put removes a key given a
		// null value, so a bound order's earlier origin service is dropped rather than kept.
		json_params.put("origin_service",originService);
		json_params.put("origin_service_name",originServiceName);
		json_params.put("dest_service",destService);
		json_params.put("dest_service_name",destServiceName);

		return json_params;
	}
	
	//新增运单：未保存时先确认放弃，再把运单类型设为新增并清空输入
	private void addNew() {
		// Confirming the discard, or having nothing unsaved, marks the next save as a new order
		// and clears the form.
		if (!isSaved) {
			UIToolkit.confirmDialog(this, "当前运单还没有保存，要放弃吗？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Both branches end with it set to "newOrder".
					if (order_type == null || order_type.isEmpty()) {
						order_type = "newOrder";
					} else {
						order_type = "";
						order_type = "newOrder";
					}
					reset();
				}
			}).show();
		} else{
			order_type = "";
			order_type = "newOrder";
			reset();
		}
	}
	
	/**
	 * 保存订单[”保存“]
	 */
	private void save() {
		try {
			final JSONObject data = validData();
			if (order_type!=null&&order_type.equals("editOrder")) {
				data.put("status", "035");				
			} else if(order_type!=null&&order_type.equals("newOrder")) {
				data.put("status", "000");
				data.put("status_name", "新增");
			}
			
			//设置出发站点id
			data.put("origin_station_id", MyContext.obj().getStation().getId());
			//设置交接当前站点
			data.put("trx_station_id", MyContext.obj().getStation().getId());
			//设置出发站点名称
			data.put("origin_station_name", MyContext.obj().getStation().getName());
			//设置交接站点名称
			data.put("trx_station_name", MyContext.obj().getStation().getName());
			//设置揽货人id
			data.put("pickup_man_id", MyContext.obj().getPerson().getId());
			Log.i("-------------data的值：",""+data);
			// Shown on the main thread before the worker starts; the handler dismisses it when the
			// result message arrives.
			progressDialog = ProgressDialog.show(this, "", "正在提交订单...", true);
			//在后台线程提交数据
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					// A map containing error_msg means the call failed; any other map is taken as
					// the saved order and becomes the new bindData.
					Map<String, Object> resultMap = orderDao.serviceInvoke("api.OrderService", "saveLtlOrder", data, "订单提交失败！请稍后重试或联系技术支持！");
					Message msg = new Message();
					if (resultMap.containsKey("error_msg")) {
						msg.what = MsgTypes.COMMIT_FAILED;
						String errMsg=resultMap.get("error_msg").toString();
						// A database duplicate-key error on the order-number index, recognised by
						// both substrings, is replaced with a message asking for a different order
						// number.
						if (errMsg.contains("Duplicate entry") && errMsg.contains("for key 'idx_order_no'")) {
							errMsg="运单号码重复！请换一个运单号码。";
						}
						msg.obj = errMsg;
					} else {
						// isSaved, bindData and printData are written on the worker thread before
						// the message is posted, and the handler reads bindData.
						isSaved = true;//保存成功后马上把这个置为true
						//保存成功的运单作为打印数据来源
						bindData = resultMap;
						try {
							//在保存完成后修改默认的标签打印数量
							if (resultMap.get("pack_qty")!=null) {
								// The saved piece count replaces the default label count, so a
								// later label print starts from the new quantity.
								defaultPrinteLabelNum=StringHelper.TrimTailZero(getStringNumber(resultMap.get("pack_qty")));
							}
							//构建打印数据
							printData = printService.fetchPrintData(resultMap, null);
							// arg1 100 tells the handler the result belongs to a save, while 101
							// marks an issue.
							msg.arg1 = 100;
							msg.obj = "订单提交成功！";
							msg.what = MsgTypes.COMMIT_SUCCESS;	
						} catch (Exception ex) {
							// A failure to build print data still counts as a saved order, since
							// isSaved and bindData are already set; only printing stays
							// unavailable.
							msg.what = MsgTypes.COMMIT_SUCCESS_BUT_PRINTDATA_FAILED;
							msg.obj = ex.getMessage();
						}
					}
					handler.sendMessage(msg);
				}
			});
		} catch (JSONException ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}
	
	/**
	 * ===============================下达===============================
	 */
	private void confirmOrder() {
		// Issuing needs a saved order with a bound map, because the order id comes from bindData.
		if (!isSaved || bindData == null) {
			Toast.makeText(this, "运单没有保存！请先保存运单。", Toast.LENGTH_LONG).show();
			return;
		}
		//运单已下达，禁止重复操作。
		if (bindData != null && bindData.get("status") != null) {
			String status = (String)bindData.get("status");
			//任何变换状态及取消/签收状态不允许再下达
			if ("050".compareTo(status)<=0) {
				Toast.makeText(this, "运单已下达过，不能重复操作!", Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		
		UIToolkit.confirmDialog(this, "确定【下达】本运单？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progressDialog = ProgressDialog.show(QuickOrderEntryActivity.this, "", "正在下达订单...", true);
				ExecutorService executorService = Executors.newSingleThreadExecutor();
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						// 提交网络调用
						JSONArray arr = new JSONArray();
						// The service takes an array of order ids; here it always holds the single
						// bound order's id.
						arr.put(bindData.get("id"));//传递运单id数组
						Map<String, Object> resultMap = orderDao.serviceInvoke("ilms.LmsOrderService", "confirmOrders", arr, "订单下达失败！请稍后重试或联系技术支持！");
						Message msg = new Message();
						if (resultMap.containsKey("error_msg")) {
							msg.what = MsgTypes.COMMIT_FAILED;
							msg.obj = resultMap.get("error_msg");
						} else {
							msg.arg1 = 101;
							msg.obj = "订单下达成功！";
							msg.what = MsgTypes.COMMIT_SUCCESS;
							// On success the handler calls reset, which copies this true value
							// into isSaved.
							isIssued=true;							
						}
						handler.sendMessage(msg);
					}
				});
			}
		}).show();
		
	}
	
	/**
	 * ===============================打印===============================
	 */
	private void print(View v) {
        //弹出打印菜单，选择打印的内容
		if (printData == null) {
			Toast.makeText(this, "运单没有保存或保存后没有成功构建打印数据！", Toast.LENGTH_LONG).show();
			return;
		} else {
			PopupMenu pop = new PopupMenu(this, v);
			pop.getMenuInflater().inflate(R.menu.activity_order_print, pop.getMenu());
			pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					SharedPreferences prefs = getSharedPreferences("android56", MODE_PRIVATE);
					switch (item.getItemId()) {
						case R.id.mi_print_connect://标签打印机连接
							// Connecting only applies to printer brand 2 and only while not yet
							// connected; it reuses the stored order-printer address.
							if (MyContext.PRINTER_BRAND == 2 && !isConnected) {
								String bluetoothDeviceAddress = prefs.getString("order_print_device_address", null);
								if (bluetoothDeviceAddress!=null) {
									if (printService.openPrinter(bluetoothDeviceAddress))
										isConnected=true;
									else 
										isConnected=false;
								} else {
									Toast.makeText(QuickOrderEntryActivity.this, "请先到“更多”中选择运单，标签打印机", Toast.LENGTH_LONG).show();
								}	
							}
							break;
						case R.id.mi_print_order://指定运单打印机
							// 打印前必须先设置好打印模板
							String printOrderTPL = prefs.getString("order_tpl_id", null);
							if (printOrderTPL == null) {
								Toast.makeText(QuickOrderEntryActivity.this, "请先到“更多”里面设置运单打印模板。", Toast.LENGTH_LONG).show();
							} else{
								//选择本地设备
								if (listBluetoothDevice()) {
									String orderPrintDeviceAddress = prefs.getString("order_print_device_address", null);
									//判断是否需要重新选择蓝牙对象，具体看历史对象是不是存在可选对象列表
									boolean needReselectDevice = true;
									if (orderPrintDeviceAddress != null) {
										for (String ba : bluetoothAddress) {
											if (ba.equals(orderPrintDeviceAddress)) {
												needReselectDevice = false;
												break;
											}
										}
									}
									if (needReselectDevice) {
										UIToolkit.popupListDialog(QuickOrderEntryActivity.this, v, false, 1, "选择运单打印机", bluetoothNames, bluetoothAddress, null, popupSelectHandler, MsgTypes.COMBO_SELECTED_ORDER_PRINTER);										
									} else{
										//打印运单
										startPrint(R.id.mi_print_order, orderPrintDeviceAddress, 1);
									}											
								}
							}
							break;
						case R.id.mi_print_label:
							String printTagTPL = prefs.getString("label_tpl_id", null);
							if (printTagTPL == null) {
								Toast.makeText(QuickOrderEntryActivity.this, "请先到“更多”里面设置标签打印模板。", Toast.LENGTH_LONG).show();
							} else {
								if (listBluetoothDevice()) {
									String tagPrintDeviceAddress = prefs.getString("tag_print_device_address", null);
									boolean needReselectDevice = true;
									if (tagPrintDeviceAddress != null) {
										for (String ba : bluetoothAddress) {
											if (ba.equals(tagPrintDeviceAddress)) {
												needReselectDevice = false;
												break;
											}
										}
									}
									if (needReselectDevice) {
										UIToolkit.popupListDialog(QuickOrderEntryActivity.this, v, false, 1, "标签打印设备", bluetoothNames, bluetoothAddress, null,popupSelectHandler, MsgTypes.COMBO_SELECTED_LABEL_PRINTER);
									} else {
										final EditText etNum = new EditText(QuickOrderEntryActivity.this);
										if (defaultPrinteLabelNum!=null) {
											etNum.setText(defaultPrinteLabelNum);
										}
										new AlertDialog.Builder(QuickOrderEntryActivity.this)
										.setTitle("输入你要打印的标签数目")
										.setView(etNum)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												String print_num = etNum.getText().toString();
												if (print_num.equals("") || print_num == "")
													Toast.makeText(QuickOrderEntryActivity.this, "输入的数不能为空！", Toast.LENGTH_LONG).show();
												else {
													// The 1-to-9-digit pattern keeps parseInt within int
													// range: "12" prints 12 labels, while "0", "-2",
													// "abc" or a 10-digit number become 0 and are
													// rejected.
													int number = print_num.matches("\\d{1,9}") ? Integer.parseInt(print_num) : 0;
													if (number<1) {
														Toast.makeText(QuickOrderEntryActivity.this, "输入的打印数不能小于1！", Toast.LENGTH_LONG).show();
													}else {
														startPrint(R.id.mi_print_label, tagPrintDeviceAddress, number);
													}
												}
											}})
										.show();
									}
								}
							}
							break;
						case R.id.mi_print_order_and_label:
							String printOrderTPL_ = prefs.getString("order_tpl_id", null);
							String printTagTPL_ = prefs.getString("label_tpl_id", null);
							if (printOrderTPL_ == null || printTagTPL_ == null) {
								Toast.makeText(QuickOrderEntryActivity.this, "请先到“更多”里面设置运单或标签打印模板。", Toast.LENGTH_LONG).show();
							} else {
								if (listBluetoothDevice()) {
									String orderAndLabelPrintDeviceAddress = prefs.getString("order_and_label_print_device_address", null);
									boolean needReselectDevice = true;
									if (orderAndLabelPrintDeviceAddress != null) {
										for (String ba : bluetoothAddress) {
											if (ba.equals(orderAndLabelPrintDeviceAddress)) {
												needReselectDevice = false;
												break;
											}
										}
									}
									if (needReselectDevice) {
										UIToolkit.popupListDialog(QuickOrderEntryActivity.this, v, false, 1, "选择运单和标签打印机", bluetoothNames, bluetoothAddress, null, popupSelectHandler, MsgTypes.COMBO_SELECTED_ORDER_AND_LABEL_PRINTER);
									} else {
										final EditText etNum = new EditText(QuickOrderEntryActivity.this);
										if (defaultPrinteLabelNum!=null) {
											etNum.setText(defaultPrinteLabelNum);
										}
										new AlertDialog.Builder(QuickOrderEntryActivity.this)
										.setTitle("输入你要打印的标签数目")
										.setView(etNum)
										.setNegativeButton("取消", null)
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												String print_num = etNum.getText().toString();
												if (print_num.equals("") || print_num == "")
													Toast.makeText(QuickOrderEntryActivity.this, "输入的数不能为空！", Toast.LENGTH_LONG).show();
												else {
													int number = print_num.matches("\\d{1,9}") ? Integer.parseInt(print_num) : 0;
													if (number<1) {
														Toast.makeText(QuickOrderEntryActivity.this, "输入的打印数不能小于1！", Toast.LENGTH_LONG).show();
													}else {
														// The order prints first and the labels follow on
														// the same device.
														startPrint(R.id.mi_print_order, orderAndLabelPrintDeviceAddress, 1);
														startPrint(R.id.mi_print_label, orderAndLabelPrintDeviceAddress, number);
													}
												}
											}})
										.show();
									}
								}
							}
							break;
						default:
							break;
					}
					return false;
				}
				});
			pop.show();
		}
	}
	
	/**
	 * 工具方法，在值为空的情况下返回"0"
	 */
	private String getStringNumber(Object val) {
		return val==null?"0":val.toString();
	}

	/**
	 * Runs labelCount passes; for an order print the count is 1, so there is a single pass. With
	 * brand 1 the printer is reopened on every pass, and with brand 2 a connection must already
	 * exist. A failed open or a missing connection ends the loop, skipping the remaining labels.
	 */
	private void startPrint(int menuItemId,String bluetoothDeviceAddress,int labelCount) {
		for (int i = 0; i < labelCount; i++) {
			String hintMsg;
			if (menuItemId==R.id.mi_print_order) {
				hintMsg = "正在打印运单...";
			} else {
				// A single label shows a plain hint; with three labels the second pass reads
				// "正在打印第2份标签...", because i is zero-based.
				if(labelCount==1)
					hintMsg = "正在打印标签...";
				else
					hintMsg = String.format("正在打印第%d份标签...", (i + 1));
			}	
			progressDialog = ProgressDialog.show(QuickOrderEntryActivity.this, "", hintMsg, true);
			if (MyContext.PRINTER_BRAND == 1) {
				// 切换打印设备
				if (!printService.openPrinter(bluetoothDeviceAddress)) {
					progressDialog.dismiss();
					break;
				}
			} else if (MyContext.PRINTER_BRAND == 2) {
				// 打印机未连接时不打印
				if (!isConnected) {
					progressDialog.dismiss();
					break;
				}
			}

			if (menuItemId==R.id.mi_print_order) {
				printService.printLmsOrder(printData);
			} else if (menuItemId==R.id.mi_print_label) {
				// The label print gets the total count and the zero-based index, so three labels
				// print as (3,0), (3,1) and (3,2).
				printService.printLabel(printData, labelCount, i);
			} else if (menuItemId==R.id.mi_print_order_and_label) {
				printService.printLmsOrderAndLabel(printData);
			}

			progressDialog.dismiss();
		}
	}
	//获取已配对的蓝牙设备
	private boolean listBluetoothDevice() {
		boolean result = false;
		if ((bluetooth = BluetoothAdapter.getDefaultAdapter()) == null) {
			Toast.makeText(QuickOrderEntryActivity.this, "没有找到蓝牙设备。", Toast.LENGTH_LONG).show();
		}else {
			if (!bluetooth.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 2);
			}
			Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
			if (pairedDevices.size() > 0) {
				bluetoothNames = new String[pairedDevices.size()];
				bluetoothAddress = new String[pairedDevices.size()];
				int i = 0;
				// The name and the address of a device are written at the same index, keeping the
				// two arrays paired.
				for (BluetoothDevice device : pairedDevices) {
					bluetoothNames[i] = device.getName();
					bluetoothAddress[i] = device.getAddress();
					i++;
				}
				result = true;
			}else {
				Toast.makeText(QuickOrderEntryActivity.this, "没有找到蓝牙设备。", Toast.LENGTH_LONG).show();
			}
		}
		return result;
	}
	
	/**
	 * Runs on the main looper when the picker reports a choice: it stores the device under keys
	 * for the chosen action, then prints once. The label path prints a single label here without
	 * asking for a count.
	 */
	final Handler popupSelectHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			//把选择的打印设备保存到本地存储
			SharedPreferences prefs = getSharedPreferences("android56", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			switch (msg.what) {
				case MsgTypes.COMBO_SELECTED_ORDER_PRINTER:// 运单打印设备处理，设置单号打印机
					editor.putString("order_print_device_address", bundle.getString("selectedValue"));
					editor.putString("order_print_device_name", bundle.getString("selectedName"));
					// commit writes the choice synchronously, so the next print menu tap already
					// finds this address.
					editor.commit();
					
					startPrint(R.id.mi_print_order, bundle.getString("selectedValue"), 1);
	
					break;
				case MsgTypes.COMBO_SELECTED_LABEL_PRINTER:// 标签打印设备处理，设置的标签打印机
					editor.putString("tag_print_device_address", bundle.getString("selectedValue"));
					editor.putString("tag_print_device_name", bundle.getString("selectedName"));
					editor.commit();

					startPrint(R.id.mi_print_label, bundle.getString("selectedValue"), 1);

					break;
				case MsgTypes.COMBO_SELECTED_ORDER_AND_LABEL_PRINTER://选择【运单】和【标签】打印机
					editor.putString("order_and_label_print_device_address", bundle.getString("selectedValue"));
					editor.putString("order_and_label_print_device_name", bundle.getString("selectedName"));
					editor.commit();

					startPrint(R.id.mi_print_order_and_label, bundle.getString("selectedValue"), 1);

					break;
				default:
					break;
			}
		}
	};

	/**
	 * Receives results from the save and issue workers and from basicDao; it first dismisses any
	 * progress dialog, then shows a toast for each result type.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (msg.what == MsgTypes.COMMIT_SUCCESS) {
				// After an issue the form is cleared for the next order.
				if (msg.arg1 == 101) {//下达
					reset();
				}
				if (msg.arg1 == 100) {//保存
					// After a save the order number from the returned map is written back, so a
					// number left blank in the form shows the one the service returned.
					if (bindData.get("order_no")!=null) {
						cleOrderNo.setText(bindData.get("order_no").toString());					
					}
				}
				Toast.makeText(QuickOrderEntryActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();				
			} else if (msg.what == MsgTypes.COMMIT_SUCCESS_BUT_PRINTDATA_FAILED) {
				Toast.makeText(QuickOrderEntryActivity.this, "订单提交成功，但构建打印数据时失败！错误消息:" + msg.obj, Toast.LENGTH_LONG).show();
			} else if(msg.what == MsgTypes.SWITCH_ORG_SUCCESS){//网点切换成功
				Toast.makeText(QuickOrderEntryActivity.this, "网点切换成功！", Toast.LENGTH_SHORT).show();
			} else if(msg.what == MsgTypes.SWITCH_ORG_FAILED){//网点切换出错
				Toast.makeText(QuickOrderEntryActivity.this, "网点切换出错！", Toast.LENGTH_SHORT).show();
			} else {
				// Covers COMMIT_FAILED and any other message type, each of which has to carry a
				// non-null obj.
				Toast.makeText(QuickOrderEntryActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
			}
		}
	};
	//其他费用展开监听器
	private OnClickListener foldClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v;
			int visible = View.GONE;
			String text = "展开";
			if (tv.getText().equals("展开")) {
				visible = View.VISIBLE;
				text = "隐藏";
			} else if (tv.getText().equals("隐藏")) {
				visible = View.GONE;
				text = "展开";
			}
			tv.setText(text);
			llReturnMode.setVisibility(visible);
			llCustOrderno.setVisibility(visible);
			llHideWeightVolume.setVisibility(visible);
			llHideTakeSendFee.setVisibility(visible);
			llHideCargoMemo.setVisibility(visible);
		}
	};

}
