/*
 * Implements one consignment-order form: fill it in, save it to a remote order service, issue it
 * and print it on paired Bluetooth printers. initComponents wires the fields and fee formulas.
 * When the intent carries "orderBindData", setData loads that record into the form and printData
 * is built from it. validData turns the form into JSON on top of bindData. save and confirmOrder
 * call the service on a worker thread and hand the outcome to handler on the main thread. print
 * reads printData and the printer addresses stored in the "android56" preferences. The fields
 * bindData, printData, isSaved and isIssued tie these steps together and decide which of them are
 * allowed.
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
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.BizActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.base.AddressActivity;
import com.ralledor.android56.base.CaptureBarcodeActivity;
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.CustomComplexInfobox;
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
 * Holds one order at a time. bindData is the record last loaded or returned by the server, and
 * printData is built from it. isSaved and isIssued decide whether leaving the screen or starting a
 * new order asks for confirmation first.
 */
public class LtlOrderActivity extends BizActivity{
	/**
	 * Filled again by listBluetoothDevice on every print request; it is static, so every instance
	 * of this screen shares it.
	 */
	private static BluetoothAdapter bluetooth;
	private CustomLabelEditView cleOrderNo,cleDatePick,cleDestStation;
	private CustomRegionSelectBox  crsDestRegion;//目的城市
	private ClearEditText cetCargoName,cetPackQty,cetFreight,cetGrossWeight,cetVolume,cetAgentAmt,cetCollectPoundage;
	private CustomLabelCombo  ccPackMode,balanceMode,returnMode;
	private CustomSimpleCheckbox cscIsSendDoor,cscPickup;//送货上门,公司提货
	private ClearEditText cetCargoValue,cetCargoFee,cetTakeFee,cetSendFee,cetOtherFee,cetTotalFee;//货物价值,保价费,接货费,送货费,其它费,总计
	private ClearEditText cetCargoMemo;
	private CustomLabelEditView cetCustOrderNo;//客户订单号
	private CustomComplexInfobox destAddressBox,originAddressBox;
	private SelectDialog stationDlg;
	private LinearLayout llHideWeightVolume,llHidePackageCollect,llHideInsuranceValueFee,llHideTakeSendFee,llHideOtherTotalFee,llHideCargoMemo,llAgencyFund;
	private TextView tvFoldOptionCargoInfo;
	private int labelNumTo=0;
	/**
	 * The defaults below are applied by initComponents and reset; signReceiptModeDefault is only
	 * applied by reset, because initComponents gives returnMode its items but no starting value.
	 */
	private String packModeDefault="ZX";//默认装卸方式
	private String balanceModeDefault="01";//默认结算方式
	private String signReceiptModeDefault="10";//默认回执方式
	
	private PrintService printService;
	/**
	 * printData stays null until a record has been loaded or saved and fetchPrintData has
	 * returned; print refuses to open its menu while it is null.
	 */
	private Map<String, Object> bindData=null,printData=null;
	/**
	 * isSaved is set after a load or a successful save and cleared by reset unless isIssued is
	 * set; isIssued is only ever set to true in this class.
	 */
	private boolean isSaved=false,isIssued=false;
	/**
	 * Set from AddressActivity results (request code 0 for the sender, 1 for the receiver) or by
	 * setData; validData will not build an order while either is null.
	 */
	private ComplexAddress originAddr=null,destAddr=null;
	private ProgressDialog progressDialog;
	private OrderDao orderDao;
	private ScanDao scanDao;
	private BasicDao basicDao;
	private SQLiteDatabase database;
	private String distName; 
	/**
	 * Only used when MyContext.PRINTER_BRAND is 2: the connect menu item sets it, and startPrint
	 * stops before printing while it is false.
	 */
	boolean isConnected =false;
	/**
	 * Pre-fills the label-count dialog; it is taken from pack_qty of the loaded record or of the
	 * save result, so it defaults to one label per package.
	 */
	private String defaultPrinteLabelNum;// 打印标签默认值
	
	private String trxType;
	private String order_type;
	private String sendBranch;
	/**
	 * Parallel arrays filled by listBluetoothDevice: index i of bluetoothNames and
	 * bluetoothAddress describe the same bonded device, and they are passed together to the
	 * printer picker.
	 */
	private String[] bluetoothNames, bluetoothAddress;
	
	/**
	 * Shared by the fold label. One click shows or hides all seven optional cargo sections
	 * together.
	 */
	private View.OnClickListener foldClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			TextView tv=(TextView) v;
			int visible=View.GONE;
			String text="展开";
			// The state is read from the label's own text. If the label reads "展开" (expand), the
			// sections are shown and the label changes to "隐藏" (hide). Any other text hides the
			// sections and sets the label back to "展开".
			if(tv.getText().equals("展开")){
				visible=View.VISIBLE;
				text="隐藏";
			}
			
			tv.setText(text);
			llHideWeightVolume.setVisibility(visible);
			llHidePackageCollect.setVisibility(visible);
			llHideInsuranceValueFee.setVisibility(visible);
			llHideTakeSendFee.setVisibility(visible);
			llHideOtherTotalFee.setVisibility(visible);
			llHideCargoMemo.setVisibility(visible);
			llAgencyFund.setVisibility(visible);
		}
		
	};
	
	/**
	 * Must run after setContentView so that findViewById finds the views, and before setData,
	 * which writes into these fields.
	 */
	private void initComponents(){
		cleOrderNo=(CustomLabelEditView) findViewById(R.id.cle_delivery_orderno);
		cleDatePick=(CustomLabelEditView) findViewById(R.id.cle_date_pick);
		cleDestStation=(CustomLabelEditView) findViewById(R.id.cle_dest_station);
		
		crsDestRegion=(CustomRegionSelectBox) findViewById(R.id.crs_dest_region);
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
		balanceMode=(CustomLabelCombo) findViewById(R.id.cc_balance_mode);
		returnMode=(CustomLabelCombo) findViewById(R.id.cc_return_mode);
		
		cetCustOrderNo=(CustomLabelEditView) findViewById(R.id.cle_cust_orderno);
		cscIsSendDoor=(CustomSimpleCheckbox) findViewById(R.id.csc_send_door);
		cscPickup=(CustomSimpleCheckbox) findViewById(R.id.csc_pickup);
		// Company pickup starts checked; reset restores the same state, so a new order defaults to
		// origin service "30" in validData.
		cscPickup.setSelectedValue(true);
		destAddressBox=(CustomComplexInfobox) findViewById(R.id.ci_receive_person_address);
		originAddressBox=(CustomComplexInfobox) findViewById(R.id.ci_send_person_address);
		
		ccPackMode.setItemData(getResources().getStringArray(R.array.pack_mode),getResources().getStringArray(R.array.pack_mode_value));
		ccPackMode.setValue(packModeDefault);
		balanceMode.setItemData(getResources().getStringArray(R.array.balance_mode),getResources().getStringArray(R.array.balance_mode_value));
		balanceMode.setValue(balanceModeDefault);
		returnMode.setItemData(getResources().getStringArray(R.array.sign_receipt_mode),getResources().getStringArray(R.array.sign_receipt_mode_value));
		
		llHideWeightVolume=(LinearLayout) findViewById(R.id.ll_fold_weight_volume);
		llHidePackageCollect=(LinearLayout) findViewById(R.id.ll_fold_package_collect);
		llHideInsuranceValueFee=(LinearLayout) findViewById(R.id.ll_fold_insurance_value_fee);
		llHideTakeSendFee=(LinearLayout) findViewById(R.id.ll_fold_take_send_fee);
		llHideOtherTotalFee=(LinearLayout) findViewById(R.id.ll_fold_other_total_fee);
		llHideCargoMemo=(LinearLayout) findViewById(R.id.ll_fold_memo);
		llAgencyFund=(LinearLayout) findViewById(R.id.ll_agency_fund) ;
		tvFoldOptionCargoInfo=(TextView) findViewById(R.id.tv_fold_option_cargo_info);
		
		// Per the trailing comment, the insurance fee follows the cargo value at 0.3%: a value of
		// 10000 gives a fee of 30.
		cetCargoValue.setSumAmt(cetCargoFee,0.003,1);//设置保价费随货物价值自动修改,0.3%
		
		// These five fee fields, and the handling-fee field linked further down, all feed
		// cetTotalFee, so the total follows any edit to them.
		cetFreight.setSumAmt(cetTotalFee);//运费自动计入总计
		cetCargoFee.setSumAmt(cetTotalFee);//保价费自动计入总计
		cetTakeFee.setSumAmt(cetTotalFee);//接货费自动计入总计
		cetSendFee.setSumAmt(cetTotalFee);//送货费自动计入总计
		cetOtherFee.setSumAmt(cetTotalFee);//其它费自动计入总计
		// agent_rate is read as a per-mille number. Both branches below produce the same
		// multiplier; they differ only in how the text is parsed.
		if(MyContext.obj().getAttr("agent_rate") !=null){
			String agent_rate_string=String.valueOf(MyContext.obj().getAttr("agent_rate"));
			if(agent_rate_string.contains(".")){//如果agent_rate_string包含.
				// Example: "2.5" becomes 2.5 × 0.001 = 0.0025, so a collection amount of 2000
				// gives a handling fee of 5.
				double agent_rate=Double.parseDouble(agent_rate_string)*0.001;//代收货款千分比获取
				cetAgentAmt.setSumAmt(cetCollectPoundage,agent_rate,2);
			}
			else{//不包含小数点，按整数处理
				// Example: "5" becomes 0.005. Text with no dot that is not a plain integer makes
				// parseInt throw NumberFormatException out of initComponents, and so out of
				// onCreate.
				int agent_rate_int=Integer.parseInt(agent_rate_string);
				double agent_rate=agent_rate_int*0.001;
				cetAgentAmt.setSumAmt(cetCollectPoundage,agent_rate,2);
			}
		}
		else{//如果MyContext.obj().getAttr("agent_rate")=null
			// With no rate configured, the collection amount still drives the handling fee, at a
			// rate of zero.
			cetAgentAmt.setSumAmt(cetCollectPoundage,0.0);//手续费率默认为0
		}		
		cetCollectPoundage.setSumAmt(cetTotalFee);//代收货款手续费自动计算总计
		cetSendFee.relationWithOtherView(cscIsSendDoor);
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_ltl_order);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lb_titlebar_order_new); 
		//打印
		printService=new PrintService(this);
		orderDao=new OrderDao(this, null);
		scanDao=new ScanDao(this, null);
		basicDao=new BasicDao(this,null);
		// This one writable database is handed to fetchPrintData on both the load path and the
		// save path, and is closed in onDestroy.
		database=basicDao.getWritableDatabase();
		
		((TextView) findViewById(R.id.tv_common_title)).setText(R.string.desktop_order_new_text);
		// order_type may be null. save only writes a status for "editOrder" or "newOrder"; for
		// anything else, the status copied from bindData is kept.
		order_type = this.getIntent().getStringExtra("orderType");
		trxType = this.getIntent().getStringExtra("trxType");
		ImageView btnReturn = (ImageView) findViewById(R.id.iv_common_return);
		btnReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// With an unsaved form, the user must confirm discarding it before the screen
				// finishes; a saved form closes at once.
				if (!isSaved) {
					UIToolkit.confirmDialog(LtlOrderActivity.this, "当前运单还没有保存，要放弃吗？", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
							if (printService != null) printService.closePrinter();
						}
					}).show();
				} else {
					finish();
				}
				// The printer is closed when the screen finishes, not while the discard dialog is
				// only shown.
				if (printService != null && isFinishing()) printService.closePrinter();
			}
		});
		
		initComponents();

		isSaved=false;
		isIssued=false;
		// Null when the screen opens for a new order. Otherwise it is an existing record whose
		// keys setData expects, such as order_date, pack_qty, freight_amt, dest_service and
		// origin_service.
		Map<String, Object> map = (Map<String, Object>) this.getIntent().getSerializableExtra("orderBindData");	
		if (map != null) {
			// The label count defaults to the package count, as a string passed through
			// StringHelper.TrimTailZero.
			if(map.get("pack_qty")!=null){
				defaultPrinteLabelNum= StringHelper.TrimTailZero(getStringNumber(map.get("pack_qty")));

		}
			setData(map);
		}

		// A loaded record counts as saved, so printing is available at once and leaving the screen
		// does not ask for confirmation.
		if (map != null) {
			printData = printService.fetchPrintData(bindData, database);
			isSaved = true;
		}
		cleOrderNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(LtlOrderActivity.this, CaptureBarcodeActivity.class);
				// The scan screen is given this action name. The receiver registered at the end of
				// onCreate routes broadcasts with this action into the waybill-number field.
				it.putExtra("broadcast_name", "com.ralledor.broadcast.newOrder.yongTuo");
				startActivity(it);
			}
		});
		cleDatePick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIToolkit.pickDateDialog(LtlOrderActivity.this, cleDatePick);
			}
		});
		//目的站点
		cleDestStation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Created on the first click only, then reused, so later clicks show the same
				// dialog.
				if(stationDlg==null)
					stationDlg=new SelectDialog(LtlOrderActivity.this,R.id.cle_dest_station,"station",scanDao, null);
				stationDlg.show();
			}
		});
		tvFoldOptionCargoInfo.setOnClickListener(foldClickListener);//展开额外的货物信息
		cscIsSendDoor.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clicking toggles the box by hand: true becomes false and false becomes true.
				cscIsSendDoor.setSelectedValue(!cscIsSendDoor.getSelectedValue());
			}
		});
		//客户订单号
		cetCustOrderNo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it=new Intent(LtlOrderActivity.this,CaptureBarcodeActivity.class);
				it.putExtra("broadcast_name", "com.ralledor.broadcast.custOrder.yongTuo");//输入客户订单号
				startActivity(it);
			}
		});
		//公司提货cscPickup
		cscPickup.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cscPickup.setSelectedValue(!cscPickup.getSelectedValue());
			}
		});
		//发货人地址信息选择
		originAddressBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {              //发货信息跳转到添加发货人信息页面
				Bundle bundle=new Bundle();
				bundle.putSerializable("complexAddress", originAddr);//传接收到的地址信息到新界面
				Intent it=new Intent(LtlOrderActivity.this,AddressActivity.class);//跳转地址信息页面
				it.putExtra("requestCode", 0);
				it.putExtras(bundle);
				it.putExtra("info_type", "send");//发件
				it.putExtra("order_type", order_type);
				// Request code 0 marks the sender address; onActivityResult uses it to update
				// originAddr and originAddressBox.
				startActivityForResult(it, 0);
				
			}
			
		});
		//收货人地址信息选择
		destAddressBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				bundle.putSerializable("complexAddress", destAddr);//传接收到的地址信息到新界面
				Intent it=new Intent(LtlOrderActivity.this,AddressActivity.class);
				it.putExtra("requestCode", 1);
				it.putExtras(bundle);
				it.putExtra("info_type", "receive");//收件
				it.putExtra("order_type", order_type);
				// Request code 1 marks the receiver address, which onActivityResult stores in
				// destAddr.
				startActivityForResult(it, 1);
			}
		});
		//运单菜单:  SAVE PRINT CONFIRM ADD-NEW 
		TextView btnSave = (TextView) findViewById(R.id.tv_order_new_save);
		TextView btnPrint = (TextView) findViewById(R.id.tv_order_new_print);
		TextView btnConfirm = (TextView) findViewById(R.id.tv_order_new_down);
		// The issue button starts hidden, and nothing in this class shows it again, so
		// confirmOrder can only be reached through its listener if the button is made visible.
		btnConfirm.setVisibility(View.GONE);
		
		TextView btnAddNew = (TextView) findViewById(R.id.tv_order_new_add);
		//保存
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		//打印
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				print(v);
			}
		});
		//下达
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmOrder();
			}
		});
		//新增
		btnAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNew();
			}
		});
		//非新运单，隐藏保存按钮
		if (map != null && map.get("status") != null
				&& map.get("status") != "000" && !map.get("status").equals("000")) {
			btnSave.setVisibility(View.GONE);
		}
		// The "pickup" transaction type overrides the rule above and always shows the save button.
		if(trxType!=null && trxType.equals("pickup")){
			btnSave.setVisibility(View.VISIBLE);
		}
		IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo");
		intentFilter.addAction("com.ralledor.broadcast.custOrder.yongTuo");
		// From API 33 the registration takes an export flag, and RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts from this app. Older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(broadcastReceiver, intentFilter);
		}
	}
	@Override
	protected void onDestroy() {
		// Undoes what onCreate set up: the receiver registration and the database. The printer is
		// closed only when MyContext reports a Bluetooth connection.
		super.onDestroy();
		this.unregisterReceiver(broadcastReceiver);
		database.close();
		if(printService != null){
			if(MyContext.isBTConnected) printService.closePrinter();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only resultCode 1, the code AddressActivity is expected to return, is handled. The
		// Bluetooth enable request (code 2) returns the standard Activity result codes, which
		// never equal 1, so it falls through here.
		if (resultCode == 1){
			ComplexAddress ca = (ComplexAddress)intent.getSerializableExtra("complexAddress");//获得添加界面传来的信息
			if (requestCode == 0) {//发货人信息
				originAddr = ca;
				originAddressBox.setAddress(ca);
			} else if (requestCode == 1) {//收货人信息
				destAddr = ca;
				destAddressBox.setAddress(ca);
			}
		}
	}
	
	@Override
	public void setStation(Map<String, Object> data) {
		super.setStation(data);
		if(data.get("org_id").equals(MyContext.obj().getOrg().getId())){
			cleDestStation.setText("不能选本站点!");
		}else{
			cleDestStation.setText((String) data.get("name"));
			//自动获取选定站点的的目的城市
			ComplexAddress cAddress=new ComplexAddress();
			cAddress.setProvince_name((String) data.get("province_name"));
			cAddress.setProvince_id((String) data.get("province_id"));
			cAddress.setCity_name((String) data.get("city_name"));
			cAddress.setCity_id((String) data.get("city_id"));
			// The district name may be prefixed with a city. For example, "CityA.DistrictB" splits
			// into two parts and "DistrictB" is kept, while "DistrictB" with no dot is kept whole.
			// district_name must be present, since toString is called on it.
			distName=data.get("district_name").toString();
			String[] strs=distName.split("\\.");//需转义
			if(strs.length>1){//如果strs的长度大于1，则取第二段作为区县名
				cAddress.setDistrict_name(strs[1]);
			}
			else{
			cAddress.setDistrict_name(distName);
			}
			cAddress.setDistrict_id((String) data.get("district_id"));
			crsDestRegion.setSelectRegion(cAddress);
		}
	}
	/**
	 * Copies a stored record into the form and keeps it as bindData, so validData later sends back
	 * every key the form does not overwrite.
	 */
	private void setData(Map<String, Object> data) {
		bindData = data;

		if (bindData != null){
			// A missing pack_mode falls back to "ZX", the same value as packModeDefault.
			ccPackMode.setValue(bindData.get("pack_mode") == null ? "ZX" : (String) bindData.get("pack_mode"));
			balanceMode.setValue((String) bindData.get("settle_type"));
			returnMode.setValue((String) bindData.get("cust_doc_type"));
			
			cleOrderNo.setText((String) bindData.get("order_no"));
			String orderDate=Util.formatDate(bindData.get("order_date").toString(), "yyyy-MM-dd");
			cleDatePick.setText(orderDate);
			if(bindData.get("dest_station_id")!=null){          //目的站点
				// Hands the stored station id and name to setStation, then writes the name into
				// the field directly.
				setStation(new AtomicEntity((String) bindData.get("dest_station_id"), (String) bindData.get("dest_station_name")));
				cleDestStation.setText((String) bindData.get("dest_station_name"));
			}
			// The destination region is filled only when a province name was stored; otherwise the
			// region box is left as it was.
			if(bindData.get("dest_province_name")!=null){  //目的城市
				ComplexAddress cAddress=new ComplexAddress();
				cAddress.setProvince_id((String) bindData.get("dest_province_id"));
				cAddress.setProvince_name((String) bindData.get("dest_province_name"));
				cAddress.setCity_id((String) bindData.get("dest_city_id"));
				cAddress.setCity_name((String) bindData.get("dest_city_name"));
				cAddress.setDistrict_id((String) bindData.get("dest_district_id"));
				cAddress.setDistrict_name((String) bindData.get("dest_district_name"));
				
				crsDestRegion.setSelectRegion(cAddress);
			}
			
			//获得发货人信息
			originAddr =new ComplexAddress();
			originAddr.setProvince_id((String) bindData.get("origin_province_id"));
			originAddr.setProvince_name((String) bindData.get("origin_province_name"));
			originAddr.setCity_id((String) bindData.get("origin_city_id"));
			originAddr.setCity_name((String) bindData.get("origin_city_name"));
			originAddr.setDistrict_id((String) bindData.get("origin_district_id"));
			originAddr.setDistrict_name((String) bindData.get("origin_district_name"));
			originAddr.setLocation_name(bindData.get("origin_location_name").toString());
			originAddr.setParty_name((String) bindData.get("origin_party_name"));
			originAddr.setPhones((String) bindData.get("origin_phones"));
			originAddressBox.setAddress(originAddr);//设置发货人地址

			//获得收货人信息
			destAddr =new ComplexAddress();
			destAddr.setProvince_id((String) bindData.get("dest_province_id"));
			destAddr.setProvince_name((String) bindData.get("dest_province_name"));
			destAddr.setCity_id((String) bindData.get("dest_city_id"));
			destAddr.setCity_name((String) bindData.get("dest_city_name"));
			destAddr.setDistrict_id((String) bindData.get("dest_district_id"));
			destAddr.setDistrict_name((String) bindData.get("dest_district_name"));
			if(bindData.get("dest_location_name")!=null){
				destAddr.setLocation_name(bindData.get("dest_location_name").toString());
				
			}
			destAddr.setParty_name((String) bindData.get("dest_party_name"));
			destAddr.setPhones((String) bindData.get("dest_phones"));
			destAddressBox.setAddress(destAddr);//设置收货人地址

			// Both service boxes can only be switched on here. A value other than "32" or "30"
			// leaves the box as it was, and pickup already starts checked from initComponents.
			if(bindData.get("dest_service").toString().equals("32"))//送货上门
				cscIsSendDoor.setSelectedValue(true);
			
			if(bindData.get("origin_service").toString().equals("30"))//公司提货
				cscPickup.setSelectedValue(true);
			//货物信息填写
			cetCargoName.setText((String) bindData.get("cargo_name"));
			// pack_qty and freight_amt have no null check, unlike the optional fee fields that
			// follow.
			cetPackQty.setText(StringHelper.TrimTailZero(bindData.get("pack_qty").toString()));
			cetFreight.setText(StringHelper.TrimTailZero(bindData.get("freight_amt").toString()));
			
			// Weight, volume and insurance value are shown only when greater than 0, so a stored 0
			// appears as an empty field.
			if(bindData.get("gross_weight")!=null && Double.parseDouble(bindData.get("gross_weight").toString())>0)
				cetGrossWeight.setText(bindData.get("gross_weight").toString());

			if(bindData.get("volume")!=null && Double.parseDouble(bindData.get("volume").toString())>0)
				cetVolume.setText(bindData.get("volume").toString());

			if (bindData.get("agent_amt") != null){
				cetAgentAmt.setText(StringHelper.TrimTailZero(bindData.get("agent_amt").toString()));
			}
			if (bindData.get("agent_fee") != null){
				cetCollectPoundage.setText(StringHelper.TrimTailZero(bindData.get("agent_fee").toString()));
			}
			if(bindData.get("insurance_value")!=null && Double.parseDouble(bindData.get("insurance_value").toString())>0)
				cetCargoValue.setText(bindData.get("insurance_value").toString());

			if(bindData.get("insurance_amt")!=null)
				cetCargoFee.setText(StringHelper.TrimTailZero(bindData.get("insurance_amt").toString()));
			if (bindData.get("pickup_amt") != null){
				cetTakeFee.setText(StringHelper.TrimTailZero(bindData.get("pickup_amt").toString()));
				}
			if (bindData.get("delivery_amt") != null){
				cetSendFee.setText(StringHelper.TrimTailZero(bindData.get("delivery_amt").toString()));
				}
			if (bindData.get("other_amt") != null){
				cetOtherFee.setText(StringHelper.TrimTailZero(bindData.get("other_amt").toString()));
				}

			if (bindData.get("total_amt") != null){
				cetTotalFee.setText(StringHelper.TrimTailZero(bindData.get("total_amt").toString()));
			}
			if (bindData.get("description") != null){
				cetCargoMemo.setText((String) bindData.get("description"));
			}
			if(bindData.get("cust_doc_no")!=null)//客户订单号
				cetCustOrderNo.setText(bindData.get("cust_doc_no").toString());
		}
	}
	
	/**
	 * Clears the form and the loaded record so that the next save creates a new order. The date
	 * goes back to today and the combos and boxes go back to their defaults.
	 */
	private void reset() {
		bindData = null;
		printData = null;
		cleOrderNo.setText("");
		cleDatePick.setText(Util.formatDate(new Date(), "yyyy-MM-dd"));
		cleDestStation.setText("");
		crsDestRegion.setSelectRegion(null);
		cetCargoName.setText("");
		cetPackQty.setText("");
		cetFreight.setText("");
		cetGrossWeight.setText("");
		cetVolume.setText("");
		ccPackMode.setValue(packModeDefault);
		cetAgentAmt.setText("");//代收货款
		cetCargoValue.setText("");//货物价值
		cetCargoFee.setText("");//保价费
		cetTakeFee.setText("");//接货费
		cetSendFee.setText("");//送货费
		cetOtherFee.setText("");//其它费
		cetCargoMemo.setText("");//备注
		cetCollectPoundage.setText("");//手续费
		balanceMode.setValue(balanceModeDefault);
		returnMode.setValue(signReceiptModeDefault);
		cetCustOrderNo.setText("");
		cscIsSendDoor.setSelectedValue(false);//送货上门
		cscPickup.setSelectedValue(true);//公司提货
		
		destAddressBox.clearAddress();destAddr=null;
		originAddressBox.clearAddress();originAddr=null;
		
		// After an order has been issued, each later reset leaves isSaved true, so the discard
		// prompt does not appear for the fresh form.
		if(isIssued)
			isSaved = true;
		else
			isSaved = false;
	}
	
	/**
	 * Checks the form in a fixed order and throws an Exception carrying the first problem as a
	 * user-facing message, which save shows as a toast. On success it returns the JSON body to
	 * send.
	 */
	private JSONObject validData() throws JSONException,Exception{
		if (bindData != null && (bindData.get("id") != null)) {
			String status = (String) bindData.get("status");
			// Statuses compare as strings. "050".compareTo("035") is positive, so "035" may still
			// be edited; for "050" or "060" the result is ≤ 0 and editing is refused as already
			// issued. A loaded record with an id must also carry a status here.
			if("050".compareTo(status) <= 0) {	
				throw new Exception("运单已下达执行，不能再修改！");
			}
		}
		//表单验证并获得表单数据
		String orderNo = cleOrderNo.getText();
		// An empty waybill number is treated as null, and order_no is then not written, so any
		// number already in bindData is kept.
		if(Util.isEmpty(orderNo)) orderNo=null;
		//目的站点,城市
		ComplexAddress destRegion=crsDestRegion.getSelectRegion();		
		if(destRegion==null)
			throw new Exception("请选择目的城市。");
		String cargoName=cetCargoName.getText().toString();
		if(Util.isEmpty(cargoName))
			throw new Exception("请填写货物名称。");
		String cargoNumber=cetPackQty.getText().toString();
		if(Util.isEmpty(cargoNumber))
			throw new Exception("请填写货物数量(件)。");
		
		String freight=cetFreight.getText().toString();
		// Non-numeric freight makes parseDouble throw NumberFormatException. save's general catch
		// then shows that exception's message.
		if(Util.isEmpty(freight)||(Double.parseDouble(freight)<=0))
			throw new Exception("请填写运费(大于0)。");
		
		if(originAddr==null)
			throw new Exception("请填写发货人信息。");
		
		if(destAddr==null)
			throw new Exception("请填写收货人信息。");
	
	
		String destService ;
		String destServiceName;
		// Delivery to the door gives service "32". Otherwise the order is marked "40", customer
		// self-pickup.
		if(cscIsSendDoor.getSelectedValue()){
			destService="32";
			destServiceName="送货上门";
		}
		else{
			destService="40";
			destServiceName="客户自提";
		}
		
		// With pickup unchecked, both values stay null. org.json removes a key when put is given
		// null, so origin_service copied from bindData is dropped as well.
		String originService=null,originServiceName=null;
		if(cscPickup.getSelectedValue()){
			originService="30";
			originServiceName="公司提货";
		}
	
		String cargoWeight = cetGrossWeight.getText().toString();
		String cargoVolume = cetVolume.getText().toString();
		String cargoCollect = cetAgentAmt.getText().toString();
		String cargoValue = cetCargoValue.getText().toString();
		String cargoValueFee = cetCargoFee.getText().toString();
		String cargoTakeFee=cetTakeFee.getText().toString();
		String cargoSendFee=cetSendFee.getText().toString();
		String cargoOtherFee=cetOtherFee.getText().toString();
		String cargoTotalFee=cetTotalFee.getText().toString();
		String cargoMemo = cetCargoMemo.getText().toString();
		String cargoPoundage = cetCollectPoundage.getText().toString();
		String custOrderNo = cetCustOrderNo.getText().toString();

		// Built on top of bindData, so keys such as id and status from a loaded or saved record
		// travel back unchanged unless overwritten below.
		JSONObject json_params;
		if (bindData == null) {
			json_params = new JSONObject();
		} else {
			json_params = new JSONObject(bindData);
		}

		if (!StringHelper.IsNullOrEmpty(orderNo))json_params.put("order_no", orderNo);

		// An order dated today keeps the current time of day in milliseconds. Any other date is
		// sent as the millisecond value of the parsed "yyyy-MM-dd" text.
		if (DatetimeHelper.isSameDate(DatetimeHelper.DateOfString(cleDatePick.getText(), "yyyy-MM-dd"), DatetimeHelper.GetDate())) {
			json_params.put("order_date", System.currentTimeMillis());
		} else {
			json_params.put("order_date", DatetimeHelper.DateOfString(cleDatePick.getText(), "yyyy-MM-dd").getTime());
		}

		// "0" is the station id when no station has been chosen through the dialog; the name is
		// always taken from the field text.
		json_params.put("dest_station_id", "0");
		json_params.put("dest_station_name", cleDestStation.getText());
		if(getStation()!=null)
			json_params.put("dest_station_id", getStation().getId());
		json_params.put("cargo_name", cargoName);
		json_params.put("pack_qty", cargoNumber);
		json_params.put("freight_amt",freight);
		if(!StringHelper.IsNullOrEmpty(cargoPoundage))
			json_params.put("agent_fee", cargoPoundage);
		if(!StringHelper.IsNullOrEmpty(cargoWeight))
			json_params.put("gross_weight", cargoWeight);
		if(!StringHelper.IsNullOrEmpty(cargoVolume))
			json_params.put("volume", cargoVolume);
		json_params.put("pack_mode", ccPackMode.getValue());
		json_params.put("pack_mode_name", ccPackMode.getDisplayText());

		if(!StringHelper.IsNullOrEmpty(cargoCollect))
			json_params.put("agent_amt", cargoCollect);
		// The insurance value is always sent, as "0" when empty, while the other optional amounts
		// are simply left out.
		if(!StringHelper.IsNullOrEmpty(cargoValue))
			json_params.put("insurance_value", cargoValue);
		else
			json_params.put("insurance_value", "0");
		if(!StringHelper.IsNullOrEmpty(cargoValueFee))
			json_params.put("insurance_amt", cargoValueFee);
		if (!StringHelper.IsNullOrEmpty(cargoTakeFee))
			json_params.put("pickup_amt", cargoTakeFee);
		if (!StringHelper.IsNullOrEmpty(cargoSendFee))
			json_params.put("delivery_amt", cargoSendFee);
		if (!StringHelper.IsNullOrEmpty(cargoOtherFee))
			json_params.put("other_amt", cargoOtherFee);
		if (!StringHelper.IsNullOrEmpty(cargoTotalFee))
			json_params.put("total_amt", cargoTotalFee);
		if(!StringHelper.IsNullOrEmpty(cargoMemo))
			json_params.put("description", cargoMemo);
      
		// The total is copied into one amount field chosen by the settlement code: for example
		// "02" fills balance_amt. Codes other than 01, 02, 03, 05 and 07 add no amount field.
		String settle_type=balanceMode.getValue();
		if ("01".equals(settle_type)) {
			json_params.put("prepaid_amt", cargoTotalFee);
		} else if ("02".equals(settle_type)) {
			json_params.put("balance_amt", cargoTotalFee);
		} else if ("03".equals(settle_type)) {
			json_params.put("return_amt", cargoTotalFee);
		} else if ("05".equals(settle_type)) {
			json_params.put("arrival_amt", cargoTotalFee);
		} else if ("07".equals(settle_type)) {
			json_params.put("deduct_agent_amt", cargoTotalFee);
		}
		json_params.put("settle_type", balanceMode.getValue());
		json_params.put("settle_type_name", balanceMode.getDisplayText());
		json_params.put("cust_doc_type",  returnMode.getValue());
		json_params.put("cust_doc_type_name", returnMode.getDisplayText());
		if(!StringHelper.IsNullOrEmpty(custOrderNo))
			json_params.put("cust_doc_no",custOrderNo);
		
		json_params.put("dest_service", destService);
		json_params.put("dest_service_name", destServiceName);
		json_params.put("dest_province_id", destAddr.getProvince_id());
		json_params.put("dest_province_name", destAddr.getProvince_name());
		json_params.put("dest_city_id", destAddr.getCity_id());
		json_params.put("dest_city_name", destAddr.getCity_name());
		json_params.put("dest_district_id", destAddr.getDistrict_id());
		json_params.put("dest_district_name", destAddr.getDistrict_name());
		//获取目的城市
		json_params.put("dest_region_id", destAddr.getDistrict_id());
		json_params.put("dest_region_name", destAddr.getCity_name()+"."+destAddr.getDistrict_name());
		
		json_params.put("dest_location_name", destAddr.getLocation_name());
		json_params.put("dest_party_name", destAddr.getParty_name());
		json_params.put("dest_phones", destAddr.getPhones());
		
		json_params.put("origin_service", originService);
		json_params.put("origin_service_name", originServiceName);
		json_params.put("origin_province_id", originAddr.getProvince_id());
		json_params.put("origin_province_name", originAddr.getProvince_name());
		json_params.put("origin_city_id", originAddr.getCity_id());
		json_params.put("origin_city_name", originAddr.getCity_name());
		json_params.put("origin_district_id", originAddr.getDistrict_id());
		json_params.put("origin_district_name", originAddr.getDistrict_name());
		json_params.put("origin_region_id", originAddr.getDistrict_id());
		json_params.put("origin_region_name", originAddr.getCity_name()+"."+originAddr.getDistrict_name());

		
		json_params.put("origin_location_name", originAddr.getLocation_name());
		json_params.put("origin_party_name", originAddr.getParty_name());
		json_params.put("origin_phones", originAddr.getPhones());
		return json_params;
	}
	
	/**
	 * Both branches end with order_type set to "newOrder" and the form cleared, so the next save
	 * marks the record status "000". An unsaved form must be discarded through the dialog first.
	 */
	private void addNew() {
		if(!isSaved){//当前运单还没有保存
			UIToolkit.confirmDialog(this, "当前运单还没有保存，要放弃吗？", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (order_type == null || order_type.isEmpty()) 
						order_type = "newOrder";
					else {
						order_type = "";
						order_type = "newOrder";
					}
					reset();
				}
			}).show();
		} else {
			order_type = "";
			order_type = "newOrder";
			reset();
		}
	}
	
	/**
	 * Validates and completes the order on the main thread, then calls the service on a new
	 * single-thread executor. The outcome reaches handler as a Message: arg1 100 marks a save.
	 */
	private void save() {
		try {
			final JSONObject data = validData();
			// For "editOrder" only the status changes. For "newOrder" the status name is written
			// too.
			if (order_type != null && order_type.equals("editOrder"))
				data.put("status", "035");
			else if(order_type != null && order_type.equals("newOrder")){
				data.put("status", "000");
				data.put("status_name", "新增");
			}
			// The origin and transaction station and the pickup person always come from the
			// logged-in context, whatever bindData held.
			data.put("origin_station_id", MyContext.obj().getStation().getId());
			data.put("trx_station_id", MyContext.obj().getStation().getId());
			data.put("origin_station_name", MyContext.obj().getStation().getName());
			data.put("trx_station_name", MyContext.obj().getStation().getName());
			data.put("pickup_man_id", MyContext.obj().getPerson().getId());
			
			// The dialog stays up until handler receives the result message and dismisses it.
			progressDialog = ProgressDialog.show(this, "", "正在提交订单...", true);
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					Map<String, Object> resultMap = orderDao.serviceInvoke("api.OrderService", "saveLtlOrder", data,"订单提交失败！请稍后重试或联系技术支持！");
					Message msg = new Message();
					// The service reports failure through an "error_msg" key in the returned map
					// rather than by throwing.
					if (resultMap.containsKey("error_msg")) {
						msg.what = MsgTypes.COMMIT_FAILED;
						String errMsg = resultMap.get("error_msg").toString();
						// A unique-key clash on the waybill number is replaced by the readable
						// message "运单号码重复" (duplicate waybill number), asking for another number.
						if (errMsg.contains("Duplicate entry") && errMsg.contains("for key 'idx_order_no'"))
							errMsg = "运单号码重复！请换一个运单号码。";
						msg.obj = errMsg;
					} else {
						isSaved = true;
						// The server's map replaces bindData, so a later save sends back its id
						// and status and updates the same record.
						bindData = resultMap;
						try {
							Log.i("保存订单返回的resultMap", resultMap + "");
							if(resultMap.get("pack_qty")!=null)
								defaultPrinteLabelNum= StringHelper.TrimTailZero(getStringNumber(resultMap.get("pack_qty")));
							printData = printService.fetchPrintData(resultMap, database);
							msg.arg1 = 100;
							msg.obj = "订单提交成功！";
							msg.what = MsgTypes.COMMIT_SUCCESS;
						} catch (Exception e) {
							msg.what = MsgTypes.COMMIT_SUCCESS_BUT_PRINTDATA_FAILED;
							msg.obj = e.getMessage();
						}
					}
					handler.sendMessage(msg);
				}
			});
		} catch (JSONException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Issues the saved order: it requires a saved bindData and a status below "050". On success
	 * handler resets the form, and because isIssued is set, the form stays marked as saved.
	 */
	private void confirmOrder() {
		if (isSaved && bindData != null) {
			if (bindData != null && (bindData.get("status") != null)) {
				String status = (String) bindData.get("status");
				// The same string comparison as in validData. For example, "060" gives a result ≤
				// 0, so issuing again is refused.
				if("050".compareTo(status) <= 0) {
					Toast.makeText(this, "运单已下达过，不能重复操作!", Toast.LENGTH_LONG).show();
					return;
				}
			}
			UIToolkit.confirmDialog(this, "确定【下达】本运单？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					progressDialog = ProgressDialog.show(LtlOrderActivity.this, "", "正在下达订单...", true);
					ExecutorService executorService = Executors.newSingleThreadExecutor();
					executorService.submit(new Runnable() {
						@Override
						public void run() {
							JSONArray arr = new JSONArray();
							// The service takes an array of ids; only this order's id is sent.
							arr.put(bindData.get("id"));
							Map<String, Object> resultMap = orderDao.serviceInvoke("ilms.LmsOrderService", "confirmOrders", arr, "订单下达失败！请稍后重试或联系技术支持！");
							Message msg = new Message();
							if (resultMap.containsKey("error_msg")) {
								msg.what = MsgTypes.COMMIT_FAILED;
								msg.obj = resultMap.get("error_msg");
							} else {
								msg.arg1 = 101;
								msg.obj = "订单下达成功！";
								msg.what = MsgTypes.COMMIT_SUCCESS;
								// Set before the message is sent, so that reset in handler sees it
								// and keeps isSaved true.
								isIssued = true;
							}
							handler.sendMessage(msg);
						}
					});
				}
			}).show();
		} else {
			Toast.makeText(this, "运单没有保存！请先保存运单。", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Opens the print menu only when printData exists. Each menu item checks for the templates it
	 * needs, then for a paired printer, before anything is printed.
	 */
	private void print(View v) {
		// 提示用户，运单没有保存，或者保存后没有成功构建打印数据
		if (printData == null) {
			Toast.makeText(this, "运单没有保存或保存后没有成功构建打印数据！", Toast.LENGTH_LONG).show();
		} else {
			PopupMenu pop = new PopupMenu(this, v);//弹出菜单
			pop.getMenuInflater().inflate(R.menu.activity_order_print, pop.getMenu());
			pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					SharedPreferences prefs = getSharedPreferences("android56", MODE_PRIVATE);
					
					switch (item.getItemId()) {
					case R.id.mi_print_connect:
						// The connect item only acts for printer brand value 2. It opens the saved
						// order-printer address and records the outcome in isConnected, which
						// startPrint checks.
						if (MyContext.PRINTER_BRAND == 2 && !isConnected) {//未连接打印机
							String bluetoothDeviceAddress = prefs.getString("order_print_device_address", null);
							if (bluetoothDeviceAddress != null){
								if(printService.openPrinter(bluetoothDeviceAddress))
									isConnected=true;
								else
									isConnected=false;
							}
							else{
								Toast.makeText(LtlOrderActivity.this, "请先到“更多”中选择运单，标签打印机", Toast.LENGTH_LONG).show();
							}
						}
						break;
					
					case R.id.mi_print_order:
						// 如果数据库没有设置打印模板，提示用户先设置打印模板
						if (prefs.getString("order_tpl_id", null) == null) {
							Toast.makeText(LtlOrderActivity.this, "请先到“更多”里面设置运单打印模板。", Toast.LENGTH_LONG).show();
						} else {
							if (listBluetoothDevice()) {
								String orderPrintDeviceAddress = prefs.getString("order_print_device_address", null);
								boolean needReselectDevice = true;
								if (orderPrintDeviceAddress != null) {
									// The saved printer is reused only while its address is still
									// among the bonded devices. Otherwise the user picks again,
									// and the choice is stored by popupSelectHandler.
									for(String ba : bluetoothAddress) {
										if (ba.equals(orderPrintDeviceAddress)) {
											needReselectDevice = false;
											break;
										}
									}
								}
								if (needReselectDevice) {
									//弹出框，选择运单打印机
									UIToolkit.popupListDialog(LtlOrderActivity.this, v, false, 1, "选择运单打印机", bluetoothNames, bluetoothAddress, null, popupSelectHandler, MsgTypes.COMBO_SELECTED_ORDER_PRINTER);
								} else {
									startPrint(R.id.mi_print_order, orderPrintDeviceAddress, 1);//打印一份运单
								}
							}
						}
						break;
					case R.id.mi_print_label:
						// 如果数据库没有设置打印模板，提示用户先设置打印模板
						if (prefs.getString("label_tpl_id", null) == null) {
							Toast.makeText(LtlOrderActivity.this, "请先到“更多”里面设置标签打印模板。", Toast.LENGTH_LONG).show();
						} else {
							if (listBluetoothDevice()) {
								// Label printing keeps its own printer address, separate from the
								// waybill printer.
								final String tagPrintDeviceAddress = prefs.getString("tag_print_device_address", null);
								boolean needReselectDevice = true;
								if (tagPrintDeviceAddress != null) {
									for(String ba : bluetoothAddress) {
										if (ba.equals(tagPrintDeviceAddress)) {
											needReselectDevice = false;
											break;
										}
									}
								}
								if (needReselectDevice) {
									//弹出框，选择标签打印机
									UIToolkit.popupListDialog(LtlOrderActivity.this, v, false, 1, "标签打印设备", bluetoothNames, bluetoothAddress, null, popupSelectHandler, MsgTypes.COMBO_SELECTED_LABEL_PRINTER);
								} else {
									final EditText etNum = new EditText(LtlOrderActivity.this);
									if(defaultPrinteLabelNum!=null)
										etNum.setText(defaultPrinteLabelNum);//输入的打印标签默认值
									new AlertDialog.Builder(LtlOrderActivity.this).setTitle("输入你要打印的标签数目").setView(etNum).setNegativeButton("取消", null).setPositiveButton("确定",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which){
											//取得标签数
											String print_num = etNum.getText().toString();
											if(!print_num.equals("") && print_num != ""){
												// Only 1 to 9 digits are accepted, which always fits
												// in an int. For example, "12" gives 12, while "0",
												// "abc" and a ten-digit entry all become 0 and get
												// the "cannot be less than 1" toast.
												int number = print_num.matches("\\d{1,9}") ? Integer.parseInt(print_num) : 0;
												if(number>=1){//至少为1
													startPrint(R.id.mi_print_label, tagPrintDeviceAddress, number);
												}
												else{
													Toast.makeText(LtlOrderActivity.this, "输入的打印数不能小于1！", Toast.LENGTH_LONG).show();
												}
											}
											else{
												Toast.makeText(LtlOrderActivity.this, "输入的数不能为空！", Toast.LENGTH_LONG).show();
											}
										}
									}).show();
								}
							}
						}
						break;
					// Needs both templates and uses a third stored address, meant for a printer
					// that handles both waybill and labels.
					case R.id.mi_print_order_and_label:
						if (prefs.getString("order_tpl_id", null) != null && prefs.getString("label_tpl_id", null) != null) {
							if (listBluetoothDevice()) {
								final String orderAndLabelPrintDeviceAddress = prefs.getString("order_and_label_print_device_address", null);
								boolean needReselectDevice = true;
								if (orderAndLabelPrintDeviceAddress != null) {
									for(String ba : bluetoothAddress) {
										if (ba.equals(orderAndLabelPrintDeviceAddress)) {
											needReselectDevice = false;
											break;
										}
									}
								}
								if (needReselectDevice) {
									//弹出框，选择运单和标签打印机
									UIToolkit.popupListDialog(LtlOrderActivity.this, v, false, 1, "选择运单和标签打印机", bluetoothNames, bluetoothAddress, null, popupSelectHandler, MsgTypes.COMBO_SELECTED_ORDER_AND_LABEL_PRINTER);
								} else {
									final EditText etNum = new EditText(LtlOrderActivity.this);
									if(defaultPrinteLabelNum!=null)
										etNum.setText(defaultPrinteLabelNum);//输入的打印标签默认值
									new AlertDialog.Builder(LtlOrderActivity.this).setTitle("输入你要打印的标签数目").setView(etNum).setNegativeButton("取消", null).setPositiveButton("确定",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which){
											//取得标签数
											String print_num = etNum.getText().toString();
											if(!print_num.equals("") && print_num != ""){
												int number = print_num.matches("\\d{1,9}") ? Integer.parseInt(print_num) : 0;
												if(number>=1){//至少为1
													// With a known printer, the waybill and the labels
													// are printed as two separate runs. A first-time
													// pick through popupSelectHandler instead makes a
													// single combined print call.
													startPrint(R.id.mi_print_order, orderAndLabelPrintDeviceAddress, 1);
													startPrint(R.id.mi_print_label, orderAndLabelPrintDeviceAddress, number);
												}
												else{
													Toast.makeText(LtlOrderActivity.this, "输入的打印数不能小于1！", Toast.LENGTH_LONG).show();
												}
											}
											else{
												Toast.makeText(LtlOrderActivity.this, "输入的数不能为空！", Toast.LENGTH_LONG).show();
											}
										}
									}).show();
								}
							}
						} else {
							Toast.makeText(LtlOrderActivity.this, "请先到“更多”里面设置运单或标签打印模板。", Toast.LENGTH_LONG).show();
						}
						break;
					default:
						break;
					}
					// Returning false leaves the menu's default handling in place.
					return false;
				}
			});
			pop.show();
		}
	}
	

	/**
	 * Maps null to "0" so that a missing pack_qty still gives a usable label default.
	 */
	private String getStringNumber(Object val) {
		return val == null ? "0" : val.toString();
	}
	
	/**
	 * Runs labelCount print jobs, each with its own progress dialog. Waybill calls pass 1. For
	 * labels, each pass i prints label i of labelCount.
	 */
	private void startPrint(int menuItemId, String bluetoothDeviceAddress, int labelCount) {
		for (int i = 0; i < labelCount; i++) {
			String hintMsg;
			if (menuItemId == R.id.mi_print_order) {
				hintMsg = "正在打印运单...";
			} else {
				if (labelCount == 1) {
					hintMsg = "正在打印标签...";
				} else {
					// For example, with 3 labels the second pass shows "正在打印第2份标签..." (printing
					// label 2).
					hintMsg = String.format("正在打印第%d份标签...", i + 1);
				}
			}
			progressDialog = ProgressDialog.show(this, "", hintMsg, true);
			// Printer brand value 1 reopens the printer on every pass. A failed open stops the
			// loop, so the remaining labels are not printed.
			if (MyContext.PRINTER_BRAND == 1 && !printService.openPrinter(bluetoothDeviceAddress)) {
				progressDialog.dismiss();
				break;
			}
			// Brand value 2 relies on the connection made by the connect menu item and stops the
			// loop if that was never made.
			if (MyContext.PRINTER_BRAND == 2 && !isConnected){
				progressDialog.dismiss();
				break;
			}
			if (menuItemId == R.id.mi_print_order) {
				printService.printLmsOrder(printData);
			} else if (menuItemId == R.id.mi_print_label) {
				printService.printLabel(printData, labelCount, i);
			} else if (menuItemId == R.id.mi_print_order_and_label) {
				printService.printLmsOrderAndLabel(printData);
			}
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Returns true only when at least one bonded device exists, after refilling bluetoothNames and
	 * bluetoothAddress from the bonded set. Every false result has already shown a toast.
	 */
	private boolean listBluetoothDevice() {
		if((bluetooth = BluetoothAdapter.getDefaultAdapter()) == null) {
			Toast.makeText(this, "没有找到蓝牙设备。", Toast.LENGTH_LONG).show();
		} else {
			if (!bluetooth.isEnabled()) {
				// This only asks the user to enable Bluetooth. The method goes on at once to read
				// the bonded devices without waiting for the answer.
				Intent enableBtIntent = new Intent(BluetoothAdapter.
						ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 2);
			}
			Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
	        // If there are paired devices
	        if (pairedDevices.size() > 0) {
	        	// Both arrays are sized from the bonded set, and the loop fills them in the same
	        	// order, so index i in each describes the same device.
	        	bluetoothNames = new String[pairedDevices.size()];
	        	bluetoothAddress = new String[pairedDevices.size()];
	            // Loop through paired devices
	        	int i = 0;
	            for (BluetoothDevice device : pairedDevices) {
	            	bluetoothNames[i] = device.getName();
	            	bluetoothAddress[i] = device.getAddress();
	            	i++;
	            }
	            return true;
	        } else {
	        	Toast.makeText(this, "没有找到蓝牙设备。", Toast.LENGTH_LONG).show();
	        }
		}
		return false;
	}
	
	/**
	 * Receives the picker's choice on the main thread, saves the address and name under the keys
	 * print reads, commits them, and prints straight away.
	 */
	final Handler popupSelectHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			SharedPreferences prefs = getSharedPreferences("android56", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			switch (msg.what) {
			case MsgTypes.COMBO_SELECTED_ORDER_PRINTER:
				editor.putString("order_print_device_address", bundle.getString("selectedValue"));
				editor.putString("order_print_device_name", bundle.getString("selectedName"));
				editor.commit();
				startPrint(R.id.mi_print_order, bundle.getString("selectedValue"), 1);
				break;
			case MsgTypes.COMBO_SELECTED_LABEL_PRINTER:
				editor.putString("tag_print_device_address", bundle.getString("selectedValue"));
				editor.putString("tag_print_device_name", bundle.getString("selectedName"));
				editor.commit();
				// The first print after picking a label printer prints one label without asking
				// for a count.
				startPrint(R.id.mi_print_label, bundle.getString("selectedValue"), 1);
				break;
			case MsgTypes.COMBO_SELECTED_ORDER_AND_LABEL_PRINTER:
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
	 * Collects the outcomes of both save and confirmOrder. arg1 is 100 for a save and 101 for an
	 * issue. A progress dialog is always up when a message arrives, so it is dismissed first.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			progressDialog.dismiss();
			if (msg.what == MsgTypes.COMMIT_SUCCESS) {
				if (msg.arg1 == 101)
					reset();
				// The server may assign the waybill number, so after a save the field shows the
				// number from the returned record.
				if (msg.arg1 == 100 && bindData.get("order_no") != null)
					cleOrderNo.setText(bindData.get("order_no").toString());
				Toast.makeText(LtlOrderActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
			} else if (msg.what == MsgTypes.COMMIT_SUCCESS_BUT_PRINTDATA_FAILED) {
				Toast.makeText(LtlOrderActivity.this, "订单提交成功，但构建打印数据时失败！错误消息:" + msg.obj, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(LtlOrderActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Only the two actions registered in onCreate arrive here. The waybill-number action fills
	 * cleOrderNo, and the other fills the customer order number. Both read the extra "order_no".
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo"))
				cleOrderNo.setText(intent.getExtras().getString("order_no"));
			else cetCustOrderNo.setText(intent.getExtras().getString("order_no"));
		}
		
	};
	
	
}
