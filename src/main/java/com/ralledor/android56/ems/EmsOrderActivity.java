/*
 * Drives one screen for entering, saving and printing one express waybill. onCreate either starts
 * a blank form or, when the intent carries orderBindData, fills every field from that map, keeps
 * its ids in orderIds and builds printData at once. Saving turns the form into JSON in validData
 * and sends it through OrderDao on a worker thread. The worker also stores the returned ids and
 * fresh print data, then reports back through handler. Printing is offered only once printData
 * exists: a popup menu picks a mode, checks the remembered Bluetooth device against the bonded
 * ones and calls StartPrint, while isSaved makes the return and add buttons confirm before
 * dropping unsaved work.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.base.AddressActivity;
import com.ralledor.android56.base.CaptureBarcodeActivity;
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.CustomComplexInfobox;
import com.ralledor.android56.component.CustomLabelCombo;
import com.ralledor.android56.component.CustomLabelEditView;
import com.ralledor.android56.component.UIToolkit;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.model.ComplexAddress;
import com.ralledor.android56.print.PrintService;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields shared by the listeners below: orderIds and printData are
 * set by a load or a save and cleared by ClearControlData, and isSaved follows the same cycle.
 */
public class EmsOrderActivity  extends BaseActivity{
	/**
	 * Static, so it is shared by every instance of this screen; listBluetoothDevice reassigns it
	 * from the default adapter on each call.
	 */
	private static BluetoothAdapter bluetooth;
	private BasicDao basicDao;
	/**
	 * Writable handle opened in onCreate and handed to PrintService.fetchPrintData; onDestroy
	 * closes it.
	 */
	private SQLiteDatabase database;
	private OrderDao orderDao;
	/**
	 * Created in onCreate; StartPrint uses it to open the printer and send output, and the return
	 * button and onDestroy close the printer through it.
	 */
	private PrintService printService;
	private boolean needPrintService;
	/**
	 * Reused by saving and printing: each StartPrint round and each save assigns a new dialog
	 * here, and handler dismisses whichever one is current when a save result arrives.
	 */
	private ProgressDialog progressDialog;
	
	//定义单选组件默认值
	private String deliveryModeDefault = "30";
	/**
	 * Matches the "01" branch in validData, so a cleared form puts its total into prepaid_amt
	 * unless the user changes the balance mode.
	 */
	private String balanceModeDefault = "01";
	private String signReceiptModeDefault = "90";
	
	//定义UI组件
	private CustomLabelEditView cleOrderNo;
	private ClearEditText cetCargoName;
	private ClearEditText cetPackQty;
	private ClearEditText cetGrossWeight;
	private ClearEditText cetCargoValue;
	private ClearEditText cetAgentAmt;
	private ClearEditText cetFreight;
	private ClearEditText cetOtherFee;
	private CustomComplexInfobox sendPersonAddress;
	private CustomComplexInfobox receivePersonAddress;
	
	private TextView tvFoldServiceInfo;
	private TextView tvFoldSendInfo;
	private TextView tvFoldReceiveInfo;
	private CustomLabelCombo deliveryMode;
	private CustomLabelCombo balanceMode;
	private CustomLabelCombo signReceiptMode;
	
	/**
	 * 打印设备选择列表相关变量
	 */
	private String[] bluetoothNames;
	/**
	 * Paired with bluetoothNames by index: entry i of both arrays describes the same bonded
	 * device, and both go to the picker together.
	 */
	private String[] bluetoothAddress;

	
	/**
	 * 运单关联数据
	 */
	private Map<String, Object> bindData = null;
	/**
	 * 打印数据
	 */
	private Map<String, Object> printData = null;
	/**
	 * 记录当前运单是否保存过， 在【放弃】前判断是不是要保存。
	 */
	private boolean isSaved = false;
	/**
	 * Ids of the current order, filled from bindData or from a save result; while set, validData
	 * copies them into the next save request.
	 */
	private JSONObject orderIds = null;
	
	/**
	 * The address chosen or loaded for each side; while one is null, validData leaves out all of
	 * that side's origin_ or dest_ fields.
	 */
	private ComplexAddress sendPersonInfo = null;
	private ComplexAddress receivePersonInfo = null;
	
	/**
	 * Set only by the connect menu item; StartPrint refuses to print for printer brand 2 while it
	 * is false.
	 */
	boolean isConnected = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 启用Title的自定义内容样式
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.activity_ems_order);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lb_titlebar_order_new);
		
		//获取运单关联数据
		bindData = (Map<String, Object>)getIntent().getSerializableExtra("orderBindData");
		
		// BasicDao is used here only to open the writable database kept in the database field.
		basicDao = new BasicDao(this, null);
		database = basicDao.getWritableDatabase();
		
		((TextView) findViewById(R.id.tv_common_title)).setText(R.string.desktop_order_new_text);
		
		ImageView imageButton = (ImageView) findViewById(R.id.iv_common_return);
		
		// Leaving an unsaved order asks first, and confirming finishes the screen and closes the
		// printer. A saved order finishes at once.
		imageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(!isSaved) {
					createConfirmDialog("当前运单还没有保存，要放弃吗？", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			                
			                EmsOrderActivity.this.finish();
			                if (printService != null) printService.closePrinter();
			            }
			        }).show();
				}else {
					EmsOrderActivity.this.finish();
				}
				
				// Takes effect only on the saved path: on the unsaved path the dialog is still
				// showing, so isFinishing() is false here and the dialog's own OK closes the
				// printer instead.
				if (printService != null && isFinishing()){
					printService.closePrinter();
				}
			}
		});
		
		cleOrderNo = (CustomLabelEditView) findViewById(R.id.cle_delivery_orderno);
		sendPersonAddress = (CustomComplexInfobox) findViewById(R.id.ci_send_person_address);
		receivePersonAddress = (CustomComplexInfobox) findViewById(R.id.ci_receive_person_address);
		
		tvFoldServiceInfo = (TextView)findViewById(R.id.tv_fold_service_info);
		tvFoldSendInfo = (TextView)findViewById(R.id.tv_fold_send_info);
		tvFoldReceiveInfo = (TextView)findViewById(R.id.tv_fold_receive_info);

		cetCargoName = (ClearEditText)findViewById(R.id.cet_cargo_name);
		cetPackQty = (ClearEditText)findViewById(R.id.cet_cargo_number);
		cetGrossWeight = (ClearEditText)findViewById(R.id.cet_cargo_weight);
		cetCargoValue = (ClearEditText)findViewById(R.id.cet_support_value);
		cetAgentAmt = (ClearEditText)findViewById(R.id.cet_collect_payment);
		cetFreight = (ClearEditText)findViewById(R.id.cet_fee_freight);
		cetOtherFee = (ClearEditText)findViewById(R.id.cet_fee_other);
		
		
		deliveryMode = (CustomLabelCombo) findViewById(R.id.cc_delivery_mode);
		balanceMode = (CustomLabelCombo) findViewById(R.id.cc_balance_mode);
		signReceiptMode = (CustomLabelCombo) findViewById(R.id.cc_sign_receipt);
		
		tvFoldServiceInfo.setOnClickListener(foldClickListener);
		tvFoldSendInfo.setOnClickListener(foldClickListener);
		tvFoldReceiveInfo.setOnClickListener(foldClickListener);
		
		// No bindData means a new order: the delivery combo is set to the first value of its
		// array, and the other two combos get no explicit initial value.
		if(bindData == null){
			deliveryMode.setItemData(getResources().getStringArray(R.array.delivery_mode),
					getResources().getStringArray(R.array.delivery_mode_value),
					getResources().getStringArray(R.array.delivery_mode_value)[0]);
			balanceMode.setItemData(getResources().getStringArray(R.array.balance_mode),
					getResources().getStringArray(R.array.balance_mode_value));
			signReceiptMode.setItemData(getResources().getStringArray(R.array.sign_receipt_mode),
					getResources().getStringArray(R.array.sign_receipt_mode_value));
		}else{
			// Editing a loaded order: each combo starts on the stored code, so bindData must hold
			// dest_service, settle_type and cust_doc_type, which are converted with toString()
			// directly.
			deliveryMode.setItemData(getResources().getStringArray(R.array.delivery_mode),
					getResources().getStringArray(R.array.delivery_mode_value), bindData.get("dest_service").toString());
			balanceMode.setItemData(getResources().getStringArray(R.array.balance_mode),
					getResources().getStringArray(R.array.balance_mode_value),bindData.get("settle_type").toString());
			signReceiptMode.setItemData(getResources().getStringArray(R.array.sign_receipt_mode),
					getResources().getStringArray(R.array.sign_receipt_mode_value),bindData.get("cust_doc_type").toString());
			
			// The sender block loads only when origin_district_name is present. Optional ids and
			// names fall back to null, while origin_party_name and origin_phones are expected to
			// be present whenever the district is.
			if(bindData.get("origin_district_name")!=null){
				ComplexAddress address = new ComplexAddress();
				address.setProvince_id(bindData.get("origin_province_id")==null?null:bindData.get("origin_province_id").toString());
				address.setProvince_name(bindData.get("origin_province_name")==null?null:bindData.get("origin_province_name").toString());
				address.setCity_id(bindData.get("origin_city_id")==null?null:bindData.get("origin_city_id").toString());
				address.setCity_name(bindData.get("origin_city_name")==null?null:bindData.get("origin_city_name").toString());
				address.setDistrict_id(bindData.get("origin_district_id")==null?null:bindData.get("origin_district_id").toString());
				address.setDistrict_name(bindData.get("origin_district_name").toString());
				address.setLocation_name(bindData.get("origin_location_name")==null?null:bindData.get("origin_location_name").toString());
				address.setParty_name(bindData.get("origin_party_name").toString());
				address.setPhones(bindData.get("origin_phones").toString());
				sendPersonAddress.setAddress(address);
				sendPersonInfo = address;
			}
			
			// Same rule as the sender block, reading the dest_ keys and filling the receiver side.
			if(bindData.get("dest_district_name")!=null){
				ComplexAddress address = new ComplexAddress();
				address.setProvince_id(bindData.get("dest_province_id")==null?null:bindData.get("dest_province_id").toString());
				address.setProvince_name(bindData.get("dest_province_name")==null?null:bindData.get("dest_province_name").toString());
				address.setCity_id(bindData.get("dest_city_id")==null?null:bindData.get("dest_city_id").toString());
				address.setCity_name(bindData.get("dest_city_name")==null?null:bindData.get("dest_city_name").toString());
				address.setDistrict_id(bindData.get("dest_district_id")==null?null:bindData.get("dest_district_id").toString());
				address.setDistrict_name(bindData.get("dest_district_name").toString());
				address.setLocation_name(bindData.get("dest_location_name")==null?null:bindData.get("dest_location_name").toString());
				address.setParty_name(bindData.get("dest_party_name").toString());
				address.setPhones(bindData.get("dest_phones").toString());
				receivePersonAddress.setAddress(address);
				receivePersonInfo = address;
			}
			
			// Copies the ten id keys into orderIds so a later save sends them back; a loaded map
			// without an id leaves orderIds null and validData then sends no ids.
			if(bindData.get("id") != null){
				try {
					orderIds = new JSONObject();
					orderIds.put("id", bindData.get("id"));
					orderIds.put("order_no", bindData.get("order_no"));
					orderIds.put("origin_location_id", bindData.get("origin_location_id"));
					orderIds.put("origin_party_id", bindData.get("origin_party_id"));
					orderIds.put("origin_contact_id", bindData.get("origin_contact_id"));
					orderIds.put("dest_location_id", bindData.get("dest_location_id"));
					orderIds.put("dest_party_id", bindData.get("dest_party_id"));
					orderIds.put("dest_contact_id", bindData.get("dest_contact_id"));
					orderIds.put("customer_id", bindData.get("customer_id"));
					orderIds.put("item_id", bindData.get("item_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// order_no, cargo_name and pack_qty must be present in bindData. Numeric values pass
			// through StringHelper.TrimTailZero before display.
			cleOrderNo.setText(bindData.get("order_no").toString());
			cetCargoName.setText(bindData.get("cargo_name").toString());
			cetPackQty.setText(StringHelper.TrimTailZero( bindData.get("pack_qty").toString()));
			
			// Weight and insured value are shown only when positive, so a stored zero leaves the
			// field blank; for example gross_weight "0.00" parses to 0.0 and is skipped.
			if(bindData.get("gross_weight")!=null && Double.parseDouble(bindData.get("gross_weight").toString()) >0){
				cetGrossWeight.setText(StringHelper.TrimTailZero(bindData.get("gross_weight").toString()));
			}
			
			if(bindData.get("insurance_value")!=null && Double.parseDouble(bindData.get("insurance_value").toString()) >0){
				cetCargoValue.setText(StringHelper.TrimTailZero(bindData.get("insurance_value").toString()));
			}
			
			// Unlike weight, these three amounts are shown whenever present, even when zero.
			if(bindData.get("agent_amt") != null){
				cetAgentAmt.setText(StringHelper.TrimTailZero(bindData.get("agent_amt").toString()));
			}
			
			if(bindData.get("freight_amt") != null){
				cetFreight.setText(StringHelper.TrimTailZero(bindData.get("freight_amt").toString()));
			}
			if(bindData.get("other_amt")!= null ){
				cetOtherFee.setText(StringHelper.TrimTailZero(bindData.get("other_amt").toString()));
			}
		}
		
		// Opens the scanner with broadcast_name set to the same action that broadcastReceiver is
		// registered for, so a broadcast on it puts the number into cleOrderNo.
		cleOrderNo.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent it = new Intent(EmsOrderActivity.this, CaptureBarcodeActivity.class);  
				it.putExtra("broadcast_name", "com.ralledor.broadcast.newOrder");
				startActivity(it);
			}
		});
		
		// Request code 0 marks the sender and 1 the receiver; onActivityResult uses that code to
		// decide which side to update. The current address is passed along so the editor can start
		// from it.
		sendPersonAddress.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();			
				bundle.putSerializable("complexAddress", sendPersonInfo);		
				
				Intent intent = new Intent(EmsOrderActivity.this, AddressActivity.class);  
				intent.putExtra("requestCode", 0 );
				intent.putExtra("info_type", "send");
				intent.putExtra("order_type", "newOrder");
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});
		
		receivePersonAddress.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();			
				bundle.putSerializable("complexAddress", receivePersonInfo);	
				
				Intent intent = new Intent(EmsOrderActivity.this, AddressActivity.class);  
				intent.putExtra("requestCode", 1);
				intent.putExtras(bundle);
				intent.putExtra("info_type", "receive");
				intent.putExtra("order_type", "newOrder");
				startActivityForResult(intent, 1);
			}
		});
		
		//控制底部按钮的显示隐藏
	    TextView saveButton = (TextView) findViewById(R.id.tv_order_new_save);	
	    TextView printButton = (TextView) findViewById(R.id.tv_order_new_print);
		TextView downButton = (TextView) findViewById(R.id.tv_order_new_down);
		TextView addButton = (TextView) findViewById(R.id.tv_order_new_add);
		
		saveButton.setOnClickListener(saveClickListener);
		// The download button is hidden on this screen; the other three buttons get listeners.
		downButton.setVisibility(View.GONE);
		printButton.setOnClickListener(printClickListener);
		printService = new PrintService(this);
		// A loaded order already has print data and counts as saved, so it can be printed at once
		// and the return button does not ask.
		if(bindData != null){
			printData = printService.fetchPrintData(bindData, database);
			isSaved = true;
		}
		
		addButton.setOnClickListener(addClickListener);
		
		// OrderDao is built with handler, the same handler the save worker posts its result to.
		orderDao = new OrderDao(this, handler);
		
		// 注册广播接收器
		IntentFilter filter = new IntentFilter("com.ralledor.broadcast.newOrder");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(broadcastReceiver, filter);
	}
	
	/**
	 * Resets the form for the next order. The collected payment and other fee become "0" while the
	 * other fields go blank. orderIds and printData become null, so the next save carries no ids
	 * and nothing prints until then.
	 */
	private void ClearControlData() {
		orderIds = null;
		printData = null;
		
		sendPersonAddress.clearAddress();
		sendPersonInfo = null;
		receivePersonAddress.clearAddress();
		receivePersonInfo = null;
		
		cleOrderNo.setText("");		
		cetCargoName.setText("");
		cetPackQty.setText("");
		cetGrossWeight.setText("");
		cetCargoValue.setText("");
		cetAgentAmt.setText("0");
		cetFreight.setText("");
		cetOtherFee.setText("0");
		
		deliveryMode.setValue(deliveryModeDefault);
		balanceMode.setValue(balanceModeDefault);
		signReceiptMode.setValue(signReceiptModeDefault);
		
		isSaved = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// resultCode 1 is the address editor's success code. The Bluetooth enable request, code 2,
		// returns RESULT_OK or RESULT_CANCELED, neither equal to 1, so it is ignored here.
		if(resultCode == 1){
			ComplexAddress ca = (ComplexAddress)intent.getSerializableExtra("complexAddress");
			// Any request code other than 0 updates the receiver side.
			if(requestCode==0){
				sendPersonInfo = ca;
				sendPersonAddress.setAddress(ca);
			}else{
				receivePersonInfo = ca;
				receivePersonAddress.setAddress(ca);
			}
		}
	}
	
	/**
	 * Runs on the main thread for each save result posted by the worker in saveClickListener. It
	 * first dismisses the progress dialog that save opened, then toasts. Any code other than the
	 * two success codes is shown through msg.obj.toString(), so failure messages carry their text
	 * in obj.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			if(msg.what == MsgTypes.COMMIT_SUCCESS){
				
				Toast.makeText(EmsOrderActivity.this, "订单提交成功！", Toast.LENGTH_LONG).show();
			}else if (msg.what == MsgTypes.COMMIT_SUCCESS_BUT_PRINTDATA_FAILED){
				
				Toast.makeText(EmsOrderActivity.this, "订单提交成功，但构建打印数据时失败！错误消息:"+ msg.obj, Toast.LENGTH_LONG).show();
			}else 
			    Toast.makeText(EmsOrderActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Receives the device picked in the list dialog. Each print mode stores its device under its
	 * own pair of keys, so order, label and combined printing can each remember a different
	 * printer, and the chosen device then prints straight away with a count of 1.
	 */
	final Handler popupPrinterHandler = new Handler(Looper.getMainLooper()) {
			 @Override
			public void handleMessage(Message msg) {
				  Bundle bundle = msg.getData();//获取Bundle中的数据，关键！  
		            SharedPreferences sharedPreferences =  getSharedPreferences("android56", Context.MODE_PRIVATE); 
		            SharedPreferences.Editor editor =sharedPreferences.edit(); 
		            
		            switch(msg.what){
			            case MsgTypes.COMBO_SELECTED_ORDER_PRINTER:
			            	editor.putString("order_print_device_address", bundle.getString("selectedValue"));
				            editor.putString("order_print_device_name", bundle.getString("selectedName"));
				            editor.commit(); 
				            
				            StartPrint(R.id.mi_print_order, bundle.getString("selectedValue"), 1);
			            	break;
			            case MsgTypes.COMBO_SELECTED_LABEL_PRINTER:
			            	editor.putString("tag_print_device_address", bundle.getString("selectedValue"));
				            editor.putString("tag_print_device_name", bundle.getString("selectedName"));
				            editor.commit(); 
				            
				            StartPrint(R.id.mi_print_label, bundle.getString("selectedValue"), 1);
			            	break;
			            case MsgTypes.COMBO_SELECTED_ORDER_AND_LABEL_PRINTER:
			            	editor.putString("order_and_label_print_device_address", bundle.getString("selectedValue"));
				            editor.putString("order_and_label_print_device_name", bundle.getString("selectedName"));
				            editor.commit();
						    
						    // This path prints once through the combined call. When the device is
						    // already known, the menu takes a different route: it prints the order
						    // and then a user-chosen number of labels.
						    StartPrint(R.id.mi_print_order_and_label, bundle.getString("selectedValue"), 1);
			            	break;
		            }
	         }
     };
     
     /**
      * Runs labelCount rounds, each with its own progress dialog. Brand 1 opens the given device
      * every round and stops the whole loop if that fails. Brand 2 needs isConnected from the
      * connect menu item, and any other brand prints with no check. Example: label mode with
      * labelCount 3 calls printLabel with indices 0, 1 and 2 and shows numbered hints for copies 1
      * to 3.
      */
     private void StartPrint(int menuItemId,String bluetoothDeviceAddress, int labelCount){
		for(int i=0; i<labelCount;i++){
			
			String hintMsg;
			// Order mode is always called with a count of 1; the numbered hint appears only for
			// runs of more than one copy.
			if(menuItemId == R.id.mi_print_order)
				hintMsg = "正在打印运单...";
			else if (labelCount == 1)
				hintMsg = "正在打印标签...";
			else
				hintMsg = String.format("正在打印第%d份标签...", i+1);
			
			progressDialog = ProgressDialog.show(EmsOrderActivity.this, "", hintMsg, true);
			if(MyContext.PRINTER_BRAND == 1){
				if(!printService.openPrinter(bluetoothDeviceAddress)){
					progressDialog.dismiss();
					break;
				}
			}else if(MyContext.PRINTER_BRAND == 2){
				if(!isConnected){
					progressDialog.dismiss();
					break;
				}
			}
				
			
			// printData is non-null here, because printClickListener opens the menu only once it
			// is set.
			if(menuItemId == R.id.mi_print_order)
				printService.printLmsOrder(printData);
			else if (menuItemId == R.id.mi_print_label)
				printService.printLabel(printData, labelCount, i);
			else if (menuItemId == R.id.mi_print_order_and_label)
				printService.printLmsOrderAndLabel(printData);
			
			progressDialog.dismiss();
		}
	}
		
     /**
      * Toggles a section by the tapped label's own text: "展开" shows the section and relabels to
      * "隐藏", while any other text hides it and relabels to "展开". The service section hides
      * delivery mode and sign-receipt mode but leaves balance mode visible.
      */
     private OnClickListener foldClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v;
			
			int visible = View.GONE;
			String text = "展开";
			if(tv.getText().equals("展开")){
				visible = View.VISIBLE;
				text = "隐藏";
			}
			
			tv.setText(text);
			
			if(tv.getId() == R.id.tv_fold_service_info){
				deliveryMode.setVisibility(visible);
				signReceiptMode.setVisibility(visible);
			}else if (tv.getId() == R.id.tv_fold_send_info){
				sendPersonAddress.setVisibility(visible);
			}else if (tv.getId() == R.id.tv_fold_receive_info) {
				receivePersonAddress.setVisibility(visible);
			}
		}
	};
	
	private OnClickListener saveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {	
			try {
				// validData runs first, on the main thread. A missing field or unparsable freight
				// throws, and that is shown as a toast before any dialog opens.
				final JSONObject data = validData();
				progressDialog = ProgressDialog.show(EmsOrderActivity.this, "", "正在提交订单...", true);
				// A new single-thread executor per click keeps the network call off the main
				// thread; its result comes back only through handler.
				ExecutorService executorService = Executors.newSingleThreadExecutor();
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						Map<String,Object> resultMap = orderDao.serviceInvoke("api.OrderService", "saveEmsOrder",  
								data, "订单提交失败！请稍后重试或联系技术支持！"
						);
						
						Message msg = new Message();
						
						// An error_msg key in the returned map marks failure; otherwise the map
						// holds the saved order's fields.
						if(resultMap.containsKey("error_msg")){
							msg.what = MsgTypes.COMMIT_FAILED;
							// A unique-key clash on idx_order_no is turned into a plain
							// duplicate-number message; every other error text passes through as
							// received.
							String errMsg = resultMap.get("error_msg").toString();
							//HY000][1062] Duplicate entry 'MON20151206095016' for key 'idx_order_no'
							if(errMsg.contains("Duplicate entry") &&  errMsg.contains("for key 'idx_order_no'"))
								errMsg = "运单号码重复！请换一个运单号码。";
							msg.obj = errMsg;
						}else{		
							// On success the returned ids replace those in orderIds, so pressing
							// save again sends this order's ids together with the current field
							// values.
							isSaved = true;
							
							try{
								if(orderIds == null)
									orderIds = new JSONObject();
								orderIds.put("id", resultMap.get("id"));
								orderIds.put("order_no", resultMap.get("order_no"));
								orderIds.put("origin_location_id", resultMap.get("origin_location_id"));
								orderIds.put("origin_party_id", resultMap.get("origin_party_id"));
								orderIds.put("origin_contact_id", resultMap.get("origin_contact_id"));
								orderIds.put("dest_location_id", resultMap.get("dest_location_id"));
								orderIds.put("dest_party_id", resultMap.get("dest_party_id"));
								orderIds.put("dest_contact_id", resultMap.get("dest_contact_id"));
								orderIds.put("customer_id", resultMap.get("customer_id"));
								orderIds.put("item_id", resultMap.get("item_id"));
							}catch(JSONException ex){
								ex.printStackTrace();
							}
							
							//订单提交成功后，标签的内容变成上次提交的数据内容。
							try {
								// Print data is rebuilt from the server's answer, so prints show
								// what was saved rather than what is on screen later. If this
								// throws, the order still counts as saved and printData keeps its
								// earlier value.
								printData = printService.fetchPrintData(resultMap, database);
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
				Toast.makeText(EmsOrderActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}catch (Exception e) {
				Toast.makeText(EmsOrderActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener printClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// printData is null for a new form until a save builds it, and ClearControlData sets
			// it back to null.
			if(printData == null){
				Toast.makeText(EmsOrderActivity.this, "运单没有保存或保存后没有成功构建打印数据！", Toast.LENGTH_LONG).show();
			}else{
				PopupMenu pop = new PopupMenu(EmsOrderActivity.this, v);
				pop.getMenuInflater().inflate(R.menu.activity_order_print, pop.getMenu());
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Printer addresses and template ids are read from the android56
						// preferences, the same file popupPrinterHandler writes the chosen devices
						// to.
						SharedPreferences sharedPreferences =  getSharedPreferences("android56", Context.MODE_PRIVATE); 
						switch(item.getItemId()){
						case R.id.mi_print_connect:
							// Only brand 2 has an explicit connect step: it opens the saved
							// order-printer address and records the outcome in isConnected. For
							// other brands this item does nothing.
							if(MyContext.PRINTER_BRAND == 2){
								if(!isConnected){
									String bluetoothDeviceAddress = sharedPreferences.getString("order_print_device_address", null);
									if(bluetoothDeviceAddress != null){
										if(printService.openPrinter(bluetoothDeviceAddress))
											isConnected = true;
										else isConnected = false;
									}else{
										Toast.makeText(EmsOrderActivity.this, "请先到“更多”中选择运单，标签打印机", Toast.LENGTH_LONG).show();

									}
								}
							}
							break;
						case R.id.mi_print_order:
							// When listBluetoothDevice returns true, bluetoothNames and
							// bluetoothAddress hold the current bonded devices.
							if(listBluetoothDevice()){
								final String orderPrintDeviceAddress = sharedPreferences.getString("order_print_device_address", null);
								boolean needReselectDevice = true;
					            
								// A remembered address counts only if it is still among the bonded
								// devices. Otherwise, or if none was saved, the user picks again
								// and popupPrinterHandler prints.
								if(orderPrintDeviceAddress != null){
									for(String ba: bluetoothAddress){
										if(ba.equals(orderPrintDeviceAddress)) {
											needReselectDevice = false;
											break;
										}
									}
								}
								
								if(needReselectDevice){
									UIToolkit.popupListDialog(EmsOrderActivity.this, v, false, 
											1, "运单打印设备", bluetoothNames, bluetoothAddress, null,
											popupPrinterHandler, MsgTypes.COMBO_SELECTED_ORDER_PRINTER);
								}else{
									StartPrint(R.id.mi_print_order, orderPrintDeviceAddress, 1);
								}								
							}
							break;
						case R.id.mi_print_label:
							// Label printing needs a label template id in preferences; without one
							// it stops here.
							if(sharedPreferences.getString("label_tpl_id", null) == null) {
								Toast.makeText(EmsOrderActivity.this, "请先到“更多”里面设置标签打印模板。", Toast.LENGTH_LONG).show();
								break;
							}
							
							if(listBluetoothDevice()){
								final String tagPrintDeviceAddress = sharedPreferences.getString("tag_print_device_address", null);
								boolean needReselectDevice = true;
					            
								if(tagPrintDeviceAddress != null){
									for(String ba: bluetoothAddress){
										if(ba.equals(tagPrintDeviceAddress)) {
											needReselectDevice = false;
											break;
										}
									}
								}
								
								if(needReselectDevice){
									UIToolkit.popupListDialog(EmsOrderActivity.this, v, false, 
											1, "标签打印设备", bluetoothNames, bluetoothAddress, null,
											popupPrinterHandler, MsgTypes.COMBO_SELECTED_LABEL_PRINTER);
								}else{
									// With a known device, the user enters a copy count before
									// printing.
									final EditText etNum = new EditText(EmsOrderActivity.this);
									new AlertDialog.Builder(EmsOrderActivity.this).setTitle("输入你要打印的标签数目").setView(etNum)
									.setNegativeButton("取消", null)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                 
											public void onClick(DialogInterface dialog, int which) {
			                        		String print_num = etNum.getText().toString();
						                	if (!print_num.equals("") && print_num != "") 
						                	{
						                		// At most nine digits always fits in an int, so
						                		// parseInt cannot overflow; anything else, such as
						                		// "-2" or "3a", becomes 0. For example "3" yields 3
						                		// and prints three labels.
						                		int number = print_num.matches("\\d{1,9}") ? Integer.parseInt(print_num) : 0;
						                		
						                		// Counts below 1, or not a number, are refused with a toast.
						                		if(number >=1 ){
						                			StartPrint(R.id.mi_print_label, tagPrintDeviceAddress, number);
						                		}else{
						                			Toast.makeText(EmsOrderActivity.this, "输入的打印数不能小于1！", Toast.LENGTH_LONG).show();
						                		}
						                	}else{
						                		Toast.makeText(EmsOrderActivity.this, "输入的数不能为空！", Toast.LENGTH_LONG).show();
						                	}
			                        	}   
									}).show();
								}		
							}
							break;
						case R.id.mi_print_order_and_label:
							// Combined printing needs both an order template id and a label
							// template id.
							if((sharedPreferences.getString("order_tpl_id", null) == null) ||
									sharedPreferences.getString("label_tpl_id", null) == null){
								Toast.makeText(EmsOrderActivity.this, "请先到“更多”里面设置运单或标签打印模板。", Toast.LENGTH_LONG).show();
								break;
							}
							
							if(listBluetoothDevice()){
								final String orderAndLabelPrintDeviceAddress = sharedPreferences.getString("order_and_label_print_device_address", null);
								boolean needReselectDevice = true;
					            
								if(orderAndLabelPrintDeviceAddress != null){
									for(String ba: bluetoothAddress){
										if(ba.equals(orderAndLabelPrintDeviceAddress)) {
											needReselectDevice = false;
											break;
										}
									}
								}
								
								if(needReselectDevice){
									UIToolkit.popupListDialog(EmsOrderActivity.this, v, false, 
											1, "选择运单和标签打印机", bluetoothNames, bluetoothAddress, null,
											popupPrinterHandler, MsgTypes.COMBO_SELECTED_ORDER_AND_LABEL_PRINTER);
								}else{
									final EditText etNum = new EditText(EmsOrderActivity.this);
									new AlertDialog.Builder(EmsOrderActivity.this).setTitle("输入你要打印的标签数目").setView(etNum)
									.setNegativeButton("取消", null)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                 
											public void onClick(DialogInterface dialog, int which) {
			                        		String print_num = etNum.getText().toString();
						                	if (!print_num.equals("") && print_num != "") 
						                	{
						                		int number = print_num.matches("\\d{1,9}") ? Integer.parseInt(print_num) : 0;
						                		
						                		// The count applies to labels only: the order prints
						                		// once, then the labels print in a second StartPrint
						                		// run. For example 2 gives one order and two labels.
						                		if(number >=1 ){
						                			StartPrint(R.id.mi_print_order, orderAndLabelPrintDeviceAddress, 1);
						                			StartPrint(R.id.mi_print_label, orderAndLabelPrintDeviceAddress, number);
						                		}else{
						                			Toast.makeText(EmsOrderActivity.this, "输入的打印数不能小于1！", Toast.LENGTH_LONG).show();
						                		}
						                	}else{
						                		Toast.makeText(EmsOrderActivity.this, "输入的数不能为空！", Toast.LENGTH_LONG).show();
						                	}
			                        	}   
									}).show();
								}		
							}
							break;
						default:
							break;
						}
						
						// Returns false for every item; each chosen action has already run by this
						// point.
						return false;
					}
				});
				
				pop.show();
			}
		}
	};
	
	/**
	 * Starting a new order from an unsaved one asks first; a saved one is cleared at once.
	 */
	private OnClickListener addClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {	
			if(!isSaved){
				createConfirmDialog("当前运单还没有保存，要放弃吗？", new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                ClearControlData();
		            }
		         }).show();
			}else{
				ClearControlData();
			}
		}
	};
	
	/**
	 * Builds the save request and enforces the input rules. Order number, cargo name and pack
	 * count must be filled, and freight must parse to a number above 0. An empty insured value,
	 * collected payment or other fee becomes "0", and weight is sent only when given. Each failure
	 * throws with the message shown to the user.
	 */
	private JSONObject validData() throws JSONException, Exception {
		String orderNo = cleOrderNo.getText();
		
		if(Util.isEmpty(orderNo))
			throw new  Exception("请填写运单号。");
		
		String cargoName = cetCargoName.getText().toString();
		if(Util.isEmpty(cargoName))
			throw new  Exception("请填写货物名称。");
		
		String cargoNumber = cetPackQty.getText().toString();
		if(Util.isEmpty(cargoNumber))
			throw new  Exception("请填写货物数量(件)。");
		
		String cargoWeight = cetGrossWeight.getText().toString();
		
		String freight = cetFreight.getText().toString();
		// A non-numeric freight makes parseDouble throw NumberFormatException, which the generic
		// catch in saveClickListener shows as a toast.
		if(Util.isEmpty(freight) || Double.parseDouble(freight) <= 0)
			throw new Exception("请填写运费(大于0)。");
		
		String supportValue = cetCargoValue.getText().toString();
		if(Util.isEmpty(supportValue))
			supportValue = "0";
		
		String collectPayment = cetAgentAmt.getText().toString();
		if(Util.isEmpty(collectPayment))
			collectPayment = "0";
		
		String otherFee = cetOtherFee.getText().toString();
		if(Util.isEmpty(otherFee))
			otherFee = "0";
		
		
		JSONObject json_params = new JSONObject();
		
		// Ids from a loaded or saved order go in first; the order_no among them is then replaced
		// by the form's value further down, since put overwrites an existing key.
		if(orderIds != null){
			json_params.put("id", orderIds.get("id"));
			json_params.put("order_no", orderIds.get("order_no"));
			json_params.put("origin_location_id", orderIds.get("origin_location_id"));
			json_params.put("origin_party_id", orderIds.get("origin_party_id"));
			json_params.put("origin_contact_id", orderIds.get("origin_contact_id"));
			json_params.put("dest_location_id", orderIds.get("dest_location_id"));
			json_params.put("dest_party_id", orderIds.get("dest_party_id"));
			json_params.put("dest_contact_id", orderIds.get("dest_contact_id"));
			json_params.put("customer_id", orderIds.get("customer_id"));
			json_params.put("item_id", orderIds.get("item_id"));
		}
		if(sendPersonInfo != null){
			json_params.put("origin_province_id", sendPersonInfo.getProvince_id());
			json_params.put("origin_province_name", sendPersonInfo.getProvince_name());
			json_params.put("origin_city_id", sendPersonInfo.getCity_id());
			json_params.put("origin_city_name", sendPersonInfo.getCity_name());
			json_params.put("origin_district_id", sendPersonInfo.getDistrict_id());
			json_params.put("origin_district_name", sendPersonInfo.getDistrict_name());
			json_params.put("origin_location_name", sendPersonInfo.getLocation_name());
			json_params.put("origin_party_name", sendPersonInfo.getParty_name());
			json_params.put("origin_phones", sendPersonInfo.getPhones());
			
			// The region fields reuse the district id, and the region name joins city and district
			// with a dot, e.g. city "A" and district "B" give "A.B"; String.valueOf turns a null
			// city name into "null".
			json_params.put("origin_region_id", sendPersonInfo.getDistrict_id());
			json_params.put("origin_region_name", new StringBuilder(String.valueOf(sendPersonInfo.getCity_name()))
					.append(".").append(sendPersonInfo.getDistrict_name()).toString());
		}
		
		if(receivePersonInfo != null){
			json_params.put("dest_province_id", receivePersonInfo.getProvince_id());
			json_params.put("dest_province_name", receivePersonInfo.getProvince_name());
			json_params.put("dest_city_id", receivePersonInfo.getCity_id());
			json_params.put("dest_city_name", receivePersonInfo.getCity_name());
			json_params.put("dest_district_id", receivePersonInfo.getDistrict_id());
			json_params.put("dest_district_name", receivePersonInfo.getDistrict_name());
			json_params.put("dest_location_name", receivePersonInfo.getLocation_name());
			json_params.put("dest_party_name", receivePersonInfo.getParty_name());
			json_params.put("dest_phones", receivePersonInfo.getPhones());
			
			json_params.put("dest_region_id", receivePersonInfo.getDistrict_id());
			json_params.put("dest_region_name", new StringBuilder(String.valueOf(receivePersonInfo.getCity_name()))
					.append(".").append(receivePersonInfo.getDistrict_name()).toString());
		}
		
		json_params.put("order_no", orderNo);
		json_params.put("cargo_name", cargoName);
		json_params.put("pack_qty", cargoNumber);
		// Weight is optional and is left out of the request entirely when blank.
		if(!StringHelper.IsNullOrEmpty(cargoWeight))
			json_params.put("gross_weight", cargoWeight);
		json_params.put("freight_amt", freight);
		json_params.put("other_amt", otherFee);
		json_params.put("insurance_value", supportValue);
		json_params.put("agent_amt", collectPayment);
		json_params.put("dest_service", deliveryMode.getValue());
		json_params.put("dest_service_name", deliveryMode.getDisplayText());
		json_params.put("settle_type", balanceMode.getValue());
		json_params.put("settle_type_name", balanceMode.getDisplayText());
		json_params.put("cust_doc_type", signReceiptMode.getValue());
		json_params.put("cust_doc_type_name", signReceiptMode.getDisplayText());
		
		String settle_type = balanceMode.getValue();
		
		// Amounts are summed as BigDecimal built from the text, so no floating-point rounding
		// enters; e.g. freight "12.5" plus other fee "0" gives total_amt 12.5.
		BigDecimal freight_amt = new BigDecimal(freight);
		BigDecimal other_amt = new BigDecimal(otherFee);
		BigDecimal total_amt = freight_amt.add(other_amt);
		json_params.put("total_amt", total_amt);
		
		// The total also goes to one extra field chosen by settle type: "01" to prepaid_amt, "02"
		// or "03" to return_amt, "05" to arrival_amt, "07" to deduct_agent_amt, and any other code
		// adds none. With the example above and "01", prepaid_amt is 12.5.
		if("01".equals(settle_type)){
			json_params.put("prepaid_amt", total_amt);
		}else if("02".equals(settle_type) || "03".equals(settle_type)) {
			json_params.put("return_amt", total_amt);
		}else if ("05".equals(settle_type)) {
			json_params.put("arrival_amt", total_amt);
		}else if ("07".equals(settle_type)) {
			json_params.put("deduct_agent_amt", total_amt);
		}
		
		return json_params;
	}
	
	/**
	 * Returns true only when bonded devices exist, after filling the two arrays in the set's
	 * iteration order. If Bluetooth is off it asks the system to enable it but continues at once,
	 * so the bonded list is read before the user answers. When it returns false the arrays keep
	 * their previous contents, and callers do not read them.
	 */
	private boolean listBluetoothDevice(){
		 boolean hasDevice = false;
        
	     //启用蓝牙设备
	     bluetooth = BluetoothAdapter.getDefaultAdapter();
        
	     if (bluetooth == null) {
	     // Device does not support Bluetooth
	    	Toast.makeText(EmsOrderActivity.this, "没有找到蓝牙设备。", Toast.LENGTH_LONG).show();
	    	return hasDevice;
	     }
	     if (!bluetooth.isEnabled()) {
	         Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	         startActivityForResult(enableBtIntent, 2);
	     }
        
	     //列出蓝牙设备
	     Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
	     if(pairedDevices.size()>0){
	    	 hasDevice = true;
	    	 bluetoothNames = new String[pairedDevices.size()];
	    	 bluetoothAddress = new String[pairedDevices.size()];
	    	 
	    	 int i = 0;
	         for(BluetoothDevice device:pairedDevices){
	    		 bluetoothNames[i] = device.getName();
	    		 bluetoothAddress[i] = device.getAddress();
	    		 i = i+1;
	    	 }
	     }else{
	    	 Toast.makeText(EmsOrderActivity.this, "没有找到蓝牙设备。", Toast.LENGTH_LONG).show();
	     }
	     
	     return hasDevice;
	}
	
	/**
	 * Not cancelable, so the back key cannot close it; only the two buttons can, and the cancel
	 * button just dismisses.
	 */
	private AlertDialog createConfirmDialog(String msg, DialogInterface.OnClickListener okClickListener){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
               .setCancelable(false)
               .setPositiveButton("确定", okClickListener )
               .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                   }
               });
        
        return builder.create();
	}
	
	// 广播接收器
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Bundle bundle = intent.getExtras();
	    	// 收到数据执行的操作
	    	cleOrderNo.setText(bundle.getString("order_no"));
	    }
	};
	
	@Override
	protected void onDestroy() {
		// Closes the database, removes the receiver registered in onCreate, and closes the printer
		// only when MyContext.isBTConnected is true.
		super.onDestroy();
		if (database != null) {
			database.close();
		}
		
		unregisterReceiver(broadcastReceiver);	
		
		if(printService != null && MyContext.isBTConnected)
			printService.closePrinter();
	}
}
