/*
 * Shows one order passed in the launching intent and lets the user act on it in a mode chosen by
 * the "trxType" extra: accept or reject it, confirm pickup with an order number and photos, or
 * confirm delivery receipt with a signer name and photos; any other value shows the read-only task
 * layout. Each server request runs on a new single-thread executor, calls orderDao.serviceInvoke
 * and posts a Message to the main-looper handler. The handler dismisses the inherited progress
 * dialog and then, by msg.what and msg.arg1, updates the screen, the photo list or the shared data
 * map. The data map is the shared state: onCreate fills it, the action methods read order_id and
 * status from it, and the handler writes the new status back after a confirmation. A broadcast
 * receiver registered in onCreate and removed in onDestroy writes a scanned order number into the
 * pickup field.
 */
package com.ralledor.android56.ems;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.GPSContext;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.base.CaptureBarcodeActivity;
import com.ralledor.android56.component.CustomLabelEditView;
import com.ralledor.android56.component.MyDialog;
import com.ralledor.android56.dao.ImageDao;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.util.PhotoManager;
import com.ralledor.android56.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderTaskActivity extends BaseActivity implements OnClickListener{
	/**
	 * Request codes sent in Message.arg1 with MsgTypes.COMMIT_SUCCESS, so the handler can tell
	 * which request succeeded; accept and reject have no branch of their own and reach the
	 * handler's final else.
	 */
	public static final int ON_ACCEPT_ORDER = 0x100;
	public static final int ON_REJECT_ORDER = 0x101;
	public static final int ON_EDIT_ORDER = 0x102;
	public static final int ON_LOAD_IMAGES = 0x103;
	public static final int ON_CONFIRM_PICKUP = 0x110;
	public static final int ON_CONFIRM_RECEIPT = 0x111;
	
	private CustomLabelEditView cleOrderNo;
	private EditText edSignManName;
	/**
	 * Order fields by key, taken from the "orderData" extra; replaced by an empty map when the
	 * extra is absent, so later lookups return null instead of throwing.
	 */
	private HashMap<String, Object> data;
	protected OrderDao orderDao;
	protected ImageDao imageDao;
	/**
	 * Created only in pickup and delivery modes and null otherwise; the buttons that reach
	 * confirmPickup and confirmReceipt are wired only in those modes.
	 */
	private PhotoManager photoMgr;
	
	/**
	 * Overwritten in onCreate by the intent extra, which may be null; a null value gets the task
	 * layout and the detail title, and no action buttons are wired.
	 */
	private String trxType = "accept";
	
	TextView tvRegionInfo;
	TextView tvLocationName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, so this call comes first and
		// setFeatureInt only follows once a layout is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		String title = "";
		trxType = this.getIntent().getStringExtra("trxType");
		if("pickup".equals(trxType)){
			setContentView(R.layout.ems_activity_order_pickup);
			title = "上门揽货";
			// Passes the activity's handler, whose handleMessage sends
			// PhotoManager.ON_UPLOAD_IMAGE and the add and remove image messages back to photoMgr.
			photoMgr = new PhotoManager(this, handler);
		}else if("delivery".equals(trxType)){
			setContentView(R.layout.ems_activity_order_delivery);
			title = "派送签收";
			photoMgr = new PhotoManager(this, handler);
		}else{
			setContentView(R.layout.ems_activity_order_task);
			if("accept".equals(trxType)){
				title = "我要接单";
			}else{
				title = "运单详情";
			}
		}
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lb_titlebar_common);
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_title);
		
		tvTitle.setText(title);
		
		TextView tvCode = (TextView) findViewById(R.id.tv_code);
		TextView tvStatusName = (TextView) findViewById(R.id.tv_status_name);
		TextView tvOrderDate = (TextView) findViewById(R.id.tv_order_date);
		TextView tvDemandDate = (TextView) findViewById(R.id.tv_demand_date);
		TextView tvContactName = (TextView) findViewById(R.id.tv_contact_name);
		TextView tvPhones = (TextView) findViewById(R.id.tv_phones);
		TextView tvCargoInfo = (TextView) findViewById(R.id.tv_cargo_info);
		tvRegionInfo = (TextView) findViewById(R.id.tv_region_info);
		tvLocationName = (TextView) findViewById(R.id.tv_location_name);

        // Found in every layout but wired only inside the mode branches below.
        LinearLayout btnCallPhone = (LinearLayout) findViewById(R.id.btn_phone_call);
		
		
		if("accept".equals(trxType)){
			LinearLayout btnMapLocation = (LinearLayout) findViewById(R.id.btn_map_location);
            LinearLayout btnAcceptOrder = (LinearLayout) findViewById(R.id.btn_accept_order);
			LinearLayout btnRejectOrder = (LinearLayout) findViewById(R.id.btn_reject_order);
            btnCallPhone.setOnClickListener(this);
			btnMapLocation.setOnClickListener(this);
            btnAcceptOrder.setOnClickListener(this);
			btnRejectOrder.setOnClickListener(this);
		}else if("pickup".equals(trxType)){
			cleOrderNo = (CustomLabelEditView) findViewById(R.id.cle_order_no);

            LinearLayout btnNavigate = (LinearLayout) findViewById(R.id.btn_map_navigate);
            LinearLayout btnInputOrder = (LinearLayout) findViewById(R.id.btn_input_order);
            LinearLayout btnConfirmPickup = (LinearLayout) findViewById(R.id.btn_confirm_pickup);
            btnCallPhone.setOnClickListener(this);
            btnNavigate.setOnClickListener(this);
            btnInputOrder.setOnClickListener(this);
            btnConfirmPickup.setOnClickListener(this);
            // Tapping the order number opens the barcode scanner with a broadcast name equal to
            // the action the receiver listens for; the receiver then writes the scanned order_no
            // into this field.
            cleOrderNo.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent it = new Intent(OrderTaskActivity.this, CaptureBarcodeActivity.class);
					it.putExtra("broadcast_name", "com.ralledor.broadcast.newOrder.yongTuo");
					startActivity(it);
				}
            });
		}else if("delivery".equals(trxType)){
			edSignManName = (EditText) findViewById(R.id.ed_sign_man_name);
			LinearLayout btnNavigate = (LinearLayout) findViewById(R.id.btn_map_navigate);
			LinearLayout btnConfirmReceipt = (LinearLayout) findViewById(R.id.btn_confirm_receipt);
			btnCallPhone.setOnClickListener(this);
			btnNavigate.setOnClickListener(this);
			btnConfirmReceipt.setOnClickListener(this);
		}
		
		ImageView btnReturn = (ImageView) findViewById(R.id.iv_common_return);

		// Result code 1 is the same value set after a successful receipt and after accept or
		// reject, so the caller sees the same code.
		btnReturn.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				OrderTaskActivity.this.setResult(1);
				OrderTaskActivity.this.finish();
			}
		});

		// Unchecked cast; the extra must have been put as a HashMap<String, Object>.
		data = (HashMap<String, Object>) getIntent().getSerializableExtra("orderData");

		if(data==null){
			data = new HashMap<String, Object>();
		}
		
		// Ties the photo manager to the order id and to trx type "Receipt" for delivery, "Pickup"
		// otherwise; loadImages uses the same strings for local lookups and server queries.
		if(photoMgr != null){			
			if(data.get("order_id")!=null)
				photoMgr.setMasterId((String) data.get("order_id"));
			photoMgr.setTrxType("delivery".equals(trxType)?"Receipt":"Pickup");
			photoMgr.setSyncDb(true);
		}	

		orderDao = new OrderDao(this, handler);
		imageDao = new ImageDao(this, handler);
		
		tvCode.setText(Util.getString(data, "order_no", ""));
		tvStatusName.setText(Util.getString(data, "status_name", ""));
		
		// Dates are epoch milliseconds; only positive values are formatted, so 0 shows an empty
		// field rather than 1970-01-01 08:00.
		long t = Util.getLong(data, "order_date");
		tvOrderDate.setText(t>0?Util.formatDate(new Date(t), "yyyy-MM-dd HH:mm"):"");

		t = Util.getLong(data, "demand_pickup_time");
		tvDemandDate.setText(t>0?Util.formatDate(new Date(t), "yyyy-MM-dd HH:mm"):"");
		
		// Delivery shows the destination contact and address; every other mode shows the origin
		// ones.
		if("delivery".equals(trxType)){
			tvContactName.setText(Util.getString(data, "dest_contact_name", ""));
			tvPhones.setText(Util.getString(data, "dest_phones", ""));
			tvLocationName.setText(Util.getString(data, "dest_location_name", ""));
		}else {
			tvContactName.setText(Util.getString(data, "origin_contact_name", ""));
			tvPhones.setText(Util.getString(data, "origin_phones", ""));
			tvLocationName.setText(Util.getString(data, "origin_location_name", ""));
		}

		String cargo_name = Util.getString(data, "cargo_name", "");
		String qtyStr = Util.getString(data, "pack_qty", "");
		// Drops any decimal part of the package count: "3.00" gives "3", "3" stays "3", and ""
		// stays "".
		int dotIndex = qtyStr.indexOf(".");
		String number = dotIndex >= 0 ? qtyStr.substring(0, dotIndex) : qtyStr;
		
		String wtStr = Util.getString(data, "gross_weight", "");
		String volStr = Util.getString(data, "volume", "");

		// Builds the cargo line only when a cargo name exists, e.g. "Box", "3", "12.5", "0.2"
		// gives "Box, 3件, 12.5公斤, 0.2方".
		if(!"".equals(cargo_name)){
			tvCargoInfo.setText(cargo_name +", "+number+"件, "+ wtStr + "公斤, " + volStr + "方");
		}else{
			tvCargoInfo.setText("");
		}
		
		String origin_region_name = Util.getString(data, "origin_region_name", "");
		String dest_region_name = Util.getString(data, "dest_region_name", "");
		// The region line is set only when an origin region exists; otherwise the layout's own
		// text stays.
		if(!"".equals(origin_region_name)){
			tvRegionInfo.setText(origin_region_name +"->"+ dest_region_name);
		}
		// Must run after photoMgr and data are set, since it reads both.
		loadImages();
		
		IntentFilter intentFilter = new IntentFilter("com.ralledor.broadcast.newOrder.yongTuo");
		intentFilter.addAction("com.ralledor.broadcast.custOrder.yongTuo");
		// The receiver-flag overload exists from API 33; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts sent from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, intentFilter);
		}
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with the registerReceiver call at the end of onCreate.
		unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 * Passes the view to photoMgr, which exists only in pickup and delivery modes.
	 */
	public void onUploadImageClick(View v){
		photoMgr.onUploadImageClick(v);	
	}

    @Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_phone_call){
			callPhone();
		}else if(id == R.id.btn_map_location){
			viewLocation();
		}else if(id == R.id.btn_accept_order){
            // Asks for confirmation first; acceptOrder runs only after the positive button is
            // pressed.
            MyDialog.confirm(this, "确认接受所选的任务吗？", "确定", "取消",
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					acceptOrder();
				}
			}).show();
		}else if(id == R.id.btn_reject_order){
            MyDialog.confirm(this, "确认拒绝所选的任务吗？", "确定", "取消",
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					rejectOrder();
				}
			}).show();			
		}else if(id == R.id.btn_input_order){
			// Loads the editable detail only when the order has a non-empty id; otherwise the tap
			// does nothing.
			String orderId = (String) data.get("order_id");
			if(orderId != null && !"".equals(orderId)) loadOrderDetail(orderId);
		}else if(id == R.id.btn_confirm_pickup){
			confirmPickup();
		}else if(id == R.id.btn_confirm_receipt){
			confirmReceipt();
		}else if(id == R.id.btn_map_navigate){
			// Map navigation gets one address string made of region name plus location name,
			// destination for delivery, origin otherwise.
			Intent intent = new Intent(this, MapActivity.class);
			if("delivery".equals(trxType)){
				intent.putExtra("detailLocation", Util.getString(data, "dest_region_name")+ Util.getString(data, "dest_location_name"));
			}else {
				intent.putExtra("detailLocation", Util.getString(data, "origin_region_name")+Util.getString(data, "origin_location_name"));
			}			
			startActivity(intent);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		if (requestCode == MsgTypes.REQUEST_CODE_PICK_IMAGE && it != null) {
			photoMgr.pickedByAlbum(it);
		} else if (requestCode == MsgTypes.REQUEST_CODE_FROM_PHOTOGRAPH) {
			photoMgr.pickedByCamera();
		}
	}
	
	private void callPhone(){
		// Delivery calls the destination contact shown; every other mode the origin one.
		String phone_no = Util.getString(data, "delivery".equals(trxType) ? "dest_phones" : "origin_phones");
		// A missing or empty number shows a toast instead of dialing; ACTION_CALL dials directly,
		// which Android allows only with the CALL_PHONE permission.
		if(phone_no != null && !"".equals(phone_no)){
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_no)); //tel:电话号码
			startActivity(intent);
		}else{
			Toast.makeText(this, "该任务缺少【电话号码】，不能拨打电话!", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Sends the whole order map as "cargo_detail" with the "origin" marker, so the map screen
	 * receives the pickup side of the order.
	 */
	private void viewLocation(){
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("cargo_detail", data);
		intent.putExtra("location", "origin");
		intent.putExtra("detailLocation", Util.getString(data, "origin_region_name")+Util.getString(data, "origin_location_name"));
		startActivity(intent);
	}
	
	/**
	 * Sends the order id to acceptOrder on a worker thread; the outcome comes back only as a
	 * handler message, which closes the screen on success.
	 */
	private void acceptOrder() {
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject args = new JSONObject();
					args.put("order_id", (String)data.get("order_id"));

					Map<String, Object> resultMap;
					resultMap = orderDao.serviceInvoke("api.OrderService", "acceptOrder",
							args, "数据提交失败！请稍后重试或联系技术支持！");
					Message msg = new Message();

					// The DAO signals failure by putting "error_msg" in the result map instead of
					// throwing, so both paths must be checked.
					if(resultMap.containsKey("error_msg")){
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					}else{
						msg.what = MsgTypes.COMMIT_SUCCESS;
						msg.arg1 = ON_ACCEPT_ORDER;
						msg.obj = "你已接受所选的任务，请及时上门揽货!";
					}

					handler.sendMessage(msg);
				} catch (Exception e) {
					// An exception becomes a failure toast whose text is the exception message.
					handler.sendMessage(handler.obtainMessage(MsgTypes.COMMIT_FAILED, e.getMessage()));
					e.printStackTrace();
				}
			}
		});
	}

    /**
     * Same flow as acceptOrder but calls rejectOrder; success reaches the handler's final else,
     * which shows the message and finishes.
     */
    private void rejectOrder() {
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject args = new JSONObject();
					args.put("order_id", (String)data.get("order_id"));

					Map<String, Object> resultMap;
					resultMap = orderDao.serviceInvoke("api.OrderService", "rejectOrder",
							args, "数据提交失败！请稍后重试或联系技术支持！");
					Message msg = new Message();

					if(resultMap.containsKey("error_msg")){
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					}else{
						msg.what = MsgTypes.COMMIT_SUCCESS;
						msg.arg1 = ON_REJECT_ORDER;
						msg.obj = "你已拒绝所选的任务!";
					}

					handler.sendMessage(msg);
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(MsgTypes.COMMIT_FAILED, e.getMessage()));
					e.printStackTrace();
				}
			}
		});

	}
	

    /**
     * Unlike the other requests, the arguments are a JSONArray of entity name, query name and
     * order id; the progress dialog shown here is dismissed by the handler on either outcome.
     */
    private void loadOrderDetail(final String orderId) {
        progressDialog = ProgressDialog.show(this, "", "正在加载运单详情...", true);
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			@Override
			public void run() {
                try {
                	JSONArray param = new JSONArray();
                	param.put("ilms.LmsOrder");
                	param.put("selectForEdit");
                	param.put(orderId);
                	
                    Map<String, Object> resultMap = orderDao.serviceInvoke("api.OrderService","queryForEditMap",
                            param, "运单详情加载失败!请稍后重试或联系技术支持！");
                    Message msg = new Message();
                    if (resultMap.containsKey("error_msg")) {
                        msg.what = MsgTypes.COMMIT_FAILED;
                        msg.obj = resultMap.get("error_msg");
                    } else {
                    	msg.arg1 = ON_EDIT_ORDER;
                        msg.what = MsgTypes.COMMIT_SUCCESS;
                        // The whole result map goes to the handler, which opens an edit screen
                        // with it.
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
     * Chooses where photos come from by comparing the status string with a threshold: pickup with
     * status "050" or "040" loads from the server, "030" loads local images; delivery uses "370".
     * A null status always loads locally, and the local path also needs an order id.
     */
    private void loadImages() {
		if(photoMgr!=null){
			String status = (String)data.get("status");			
			
			boolean isLoadFromServer = false; 
			if(status!= null){
				if("pickup".equals(trxType) && status.compareTo("040")>=0) isLoadFromServer = true;
				else if("delivery".equals(trxType) && status.compareTo("370")>=0) isLoadFromServer = true;				
			}
			if(isLoadFromServer){
				ExecutorService executorService = Executors.newSingleThreadExecutor();
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						// Created before the try so the catch branch can still fill it and the
						// single sendMessage below always runs.
						Message msg = new Message();
						try {
							JSONObject args = new JSONObject();
							args.put("owner_type", "ilms.LmsOrder");
							args.put("owner_id", data.get("order_id"));
							if("delivery".equals(trxType)){
								args.put("trx_type", "Receipt");
							}else{
								args.put("trx_type", "Pickup");
							}

							Map<String, Object> resultMap;
							resultMap = orderDao.serviceInvoke("base.AttachmentService", "findImages",
									args, "数据提交失败！请稍后重试或联系技术支持！");

							if(resultMap.containsKey("error_msg")){
								msg.what = MsgTypes.COMMIT_FAILED;
								msg.obj = resultMap.get("error_msg");
							}else{
								msg.what = MsgTypes.COMMIT_SUCCESS;
								msg.arg1 = ON_LOAD_IMAGES;
								msg.obj = resultMap;
							}
						} catch (Exception e) {
							msg.what = MsgTypes.COMMIT_FAILED;
							msg.obj = e.getMessage();					
						}			
						handler.sendMessage(msg);
					}
				});
			}else{
				String master_id = (String)data.get("order_id");
				if(master_id!=null){
					// Local images are matched by order id and by the same "Receipt" or "Pickup"
					// type given to photoMgr in onCreate.
					List<Map<String, Object>> list = imageDao.findImagesLocal(master_id, "delivery".equals(trxType)?"Receipt":"Pickup");
					photoMgr.loadImages(list);
				}
			}			
		}
	}
    
    /**
     * Checks in order: order id and status present, status below "040", no photos waiting for
     * upload, non-empty order number; only then asks for confirmation and submits.
     */
    private void confirmPickup() {
		final String order_id = (String)data.get("order_id");
		// The order number comes from the field, typed or scanned, not from data; data is updated
		// with it only after the server accepts.
		final String order_no = cleOrderNo.getText();
		String status = (String)data.get("status");
		
		if(order_id != null && status != null){
			if(status.compareTo("040")>=0){
				Toast.makeText(OrderTaskActivity.this, "该订单已经完成【揽货】，不能重复操作！", Toast.LENGTH_LONG).show();
			}else if(photoMgr.needUpload()){
				Toast.makeText(OrderTaskActivity.this, "还有图片没有上传！请先上传。", Toast.LENGTH_LONG).show();
			}else if(order_no != null && !order_no.equals("")){				
	            MyDialog.confirm(this, "确定要执行【确认揽件】操作吗？", "确定", "取消",
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Stored in the inherited field so the handler can dismiss it when the
						// result message arrives.
						progressDialog = ProgressDialog.show(OrderTaskActivity.this, "", "正在执行【确认揽件】操作...", true);	
						
						ExecutorService executorService = Executors.newSingleThreadExecutor();
						executorService.submit(new Runnable() {
							@Override
							public void run() {		
								Message msg = new Message();
								try {
									JSONObject args = new JSONObject();
									args.put("order_id", order_id);
									args.put("order_no", order_no);

									// Sends only images not marked as server-loaded and with an id
									// other than "0", without their id, master_id and
									// upload_status keys; e.g. ids "0", "12" and "15" with only
									// "15" server-loaded sends just "12".
									List<Map<String, Object>> images = photoMgr.getImageList();
									JSONArray submitImages = new JSONArray();
									for(Map<String, Object> img : images){
										String id = (String)img.get("id");
										boolean from_server = Util.getBoolean(img,"from_server");//刚从服务器加载的 排除避免重复上传！
										if(!"0".equals(id) && !from_server){//已经上传到服务器的 排除
											Map<String, Object> m = new HashMap<String, Object>();
											m.putAll(img);
											m.remove("id");
											m.remove("master_id");
											m.remove("upload_status");
											submitImages.put(Util.toJson(m));
										}
									}
									
									// image_list is added only when at least one image qualifies,
									// so a pickup with no new photos sends no list at all.
									if(submitImages.length()>0){
										args.put("image_list", submitImages);
									}								

									Map<String, Object> resultMap = orderDao.serviceInvoke("api.OrderService", "confirmPickup",
											args, "数据提交失败！请稍后重试或联系技术支持！");

									if(resultMap.containsKey("error_msg")){
										msg.what = MsgTypes.COMMIT_FAILED;
										msg.obj = resultMap.get("error_msg");									
									}else{
										// Written from the worker thread before the message is
										// sent; the handler then copies the returned status into
										// data.
										data.put("order_no", order_no);
										msg.what = MsgTypes.COMMIT_SUCCESS;
										msg.arg1 = ON_CONFIRM_PICKUP;
										msg.obj = resultMap;
									}
								} catch (Exception e) {
									msg.what = MsgTypes.COMMIT_FAILED;
									msg.obj = e.getMessage();
								}
								handler.sendMessage(msg);
							}
						});
					}
				}).show();
			}else{
				Toast.makeText(OrderTaskActivity.this, "请输入该单对应的运单号!", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(OrderTaskActivity.this, "请选择一条记录进行【揽货】处理！", Toast.LENGTH_LONG).show();
		}	
	}
    
	private void confirmArrival(){
		Toast.makeText(this, "确认到达，正在开发中...", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Same checks and submission as confirmPickup, but the order number is read from data, the
	 * threshold is "370" and the signer name is required; getText().toString() does not return
	 * null, so the empty check does the work.
	 */
	private void confirmReceipt(){
		final String order_id = (String)data.get("order_id");
		final String order_no = (String)data.get("order_no");
		String status = (String)data.get("status");
		final String signManName = edSignManName.getText().toString();
		// Built up front from the stored order number, e.g. "E123" gives "PDA派送签收【E123】".
		final String description = "PDA派送签收【" + order_no+"】";
		
		if(order_id != null && status != null){
			if(status.compareTo("370")>=0){
				Toast.makeText(OrderTaskActivity.this, "该订单已经完成【签收】，不能重复操作！", Toast.LENGTH_LONG).show();
			}else if(photoMgr.needUpload()){
				Toast.makeText(OrderTaskActivity.this, "还有图片没有上传！请先上传。", Toast.LENGTH_LONG).show();
			}else if(signManName != null && !signManName.equals("")){				
	            MyDialog.confirm(this, "确定要执行【签收】操作吗？", "确定", "取消",
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						progressDialog = ProgressDialog.show(OrderTaskActivity.this, "", "正在执行【签收】操作...", true);	
						
						ExecutorService executorService = Executors.newSingleThreadExecutor();
						executorService.submit(new Runnable() {
							@Override
							public void run() {		
								Message msg = new Message();
								try {
									JSONObject args = new JSONObject();
									args.put("order_id", order_id);
									args.put("order_no", order_no);
									args.put("receipt_man_name", signManName);
									// Device identifiers are read from GPSContext's static fields
									// when the worker runs, not when the button is pressed.
									args.put("sim_no", GPSContext.gps_sim_no);
									args.put("device_no", GPSContext.gps_device_no);
									args.put("description", description);									


									List<Map<String, Object>> images = photoMgr.getImageList();
                                    JSONArray submitImages = new JSONArray();
									// Same image filter as confirmPickup: server-loaded images and
									// id "0" are skipped, and id, master_id and upload_status are
									// dropped.
									for(Map<String, Object> img : images){
										String id = (String)img.get("id");
										boolean from_server = Util.getBoolean(img,"from_server");//刚从服务器加载的 排除避免重复上传！
										if(!"0".equals(id) && !from_server){//已经上传到服务器的 排除
											Map<String, Object> m = new HashMap<String, Object>();
											m.putAll(img);
											m.remove("id");
											m.remove("master_id");
											m.remove("upload_status");
											submitImages.put(Util.toJson(m));
										}
									}
									
									if(submitImages.length()>0){
										args.put("image_list", submitImages);
									}

									Map<String, Object> resultMap;
									resultMap = orderDao.serviceInvoke("api.OrderService", "confirmReceipt",
											args, "数据提交失败！请稍后重试或联系技术支持！");

									if(resultMap.containsKey("error_msg")){
										msg.what = MsgTypes.COMMIT_FAILED;
										msg.obj = resultMap.get("error_msg");									
									}else{
										msg.what = MsgTypes.COMMIT_SUCCESS;
										msg.arg1 = ON_CONFIRM_RECEIPT;
										msg.obj = resultMap;
									}
								} catch (Exception e) {
									msg.what = MsgTypes.COMMIT_FAILED;
									msg.obj = e.getMessage();						
								}
								handler.sendMessage(msg);
							}
						});
					}
				}).show();
			}else{
				Toast.makeText(OrderTaskActivity.this, "请输入签收人姓名!", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(OrderTaskActivity.this, "请选择一条记录进行【签收】处理！", Toast.LENGTH_LONG).show();
		}
		
	}


	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread even though the workers
	 * call sendMessage.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {  
			// Runs for every message type, including photo add and remove messages, so any open
			// progress dialog closes on the next message.
			if(progressDialog != null)	
        		progressDialog.dismiss() ;
        	// Read once before the switch; the add and delete branches use it to decide whether
        	// photos may still change.
        	String status = (String)data.get("status");
        	switch (msg.what){
					case MsgTypes.COMMIT_FAILED:
						Toast.makeText(OrderTaskActivity.this, msg.obj + "", Toast.LENGTH_LONG).show();
						break;
					case MsgTypes.COMMIT_SUCCESS: {
						// Server images arrive as a JSONArray under "list"; the true flag passed
						// with them is what the pickup and receipt submissions later read as
						// "from_server" to skip these images.
						if(msg.arg1 == ON_LOAD_IMAGES){        		
	            		Map<String, Object> rstMap = (Map<String, Object>) msg.obj;
	            		if(rstMap != null && rstMap.get("list")!=null){
	            			photoMgr.loadImages((JSONArray)rstMap.get("list"), true);
	            		}
	            	}else if(msg.arg1 == PhotoManager.ON_UPLOAD_IMAGE){
						photoMgr.onUploadImage();
					}else if(msg.arg1 == ON_EDIT_ORDER){
	            		Map<String, Object> rstMap = (Map<String, Object>) msg.obj;
	            		Intent it;
	            		// APP_MODE picks the edit screen: 2 gives LtlOrderActivity, 3 gives
	            		// QuickOrderEntryActivity, anything else EmsOrderActivity; only the first
	            		// two also receive orderType and trxType.
	            		if(MyContext.APP_MODE == 2){
							it = new Intent(OrderTaskActivity.this, LtlOrderActivity.class);
							it.putExtra("orderType", "editOrder");
							it.putExtra("trxType", trxType);
						}else if(MyContext.APP_MODE == 3){
							it = new Intent(OrderTaskActivity.this, QuickOrderEntryActivity.class);
							it.putExtra("orderType", "editOrder");
							it.putExtra("trxType", trxType);
						}else{
							it = new Intent(OrderTaskActivity.this, EmsOrderActivity.class);
						}

	        			Bundle bundle = new Bundle();
	        			// The cast throws if serviceInvoke returned a Map that is not a HashMap,
	        			// since the bundle needs a Serializable value.
	        			bundle.putSerializable("orderBindData", (HashMap<String, Object>)rstMap);
	        			it.putExtras(bundle);
	        			startActivity(it);//开启一个新的Activity
					}else if(msg.arg1 == ON_CONFIRM_PICKUP){
						Map<String, Object> rstMap = (Map<String, Object>) msg.obj;
						// Copies the server's new status into data so the image gating and a
						// repeated confirmPickup see it; loadImages then picks its source by that
						// status.
						if(rstMap!= null && rstMap.get("status")!=null){
							data.put("status", rstMap.get("status"));
							data.put("status_name", rstMap.get("status_name"));
						}
						loadImages(); //重新加载图片列表！
						Toast.makeText(OrderTaskActivity.this, "已成功完成【揽件】操作!", Toast.LENGTH_LONG).show();	            		
					}else if(msg.arg1 == ON_CONFIRM_RECEIPT){
						Map<String, Object> rstMap = (Map<String, Object>) msg.obj;
						if(rstMap!= null && rstMap.get("status")!=null){
							// Stores the fixed status "370" instead of the returned one, so the
							// following loadImages queries the server before the screen closes
							// with result 1.
							data.put("status", "370");
							data.put("status_name", "已派送");
					}
					loadImages(); //重新加载图片列表！
					Toast.makeText(OrderTaskActivity.this, "已成功完成【签收】操作!", Toast.LENGTH_LONG).show();
					setResult(1);
					OrderTaskActivity.this.finish();
				}else{
					// Reached by accept and reject successes, whose arg1 has no branch; the
					// success text is shown and the screen closes with result 1.
					Toast.makeText(OrderTaskActivity.this, msg.obj+"", Toast.LENGTH_LONG).show();
					setResult(1);
					OrderTaskActivity.this.finish();
				}
				break;
			}
			case MsgTypes.DELETE_IMAGE_FROM_LIST:
				// Deleting is refused once the status reaches "040" for pickup or "370" for
				// delivery; the break skips the removal.
				if(status != null){
					if("pickup".equals(trxType) && status.compareTo("040")>=0){
						Toast.makeText(OrderTaskActivity.this, "已确认揽件，不能再删除图片！", Toast.LENGTH_LONG).show();
						break;
					}else if("delivery".equals(trxType) && status.compareTo("370")>=0){
						Toast.makeText(OrderTaskActivity.this, "已确认签收，不能再删除图片！", Toast.LENGTH_LONG).show();
						break;
					}
				}
				photoMgr.onMsgForRemoveImage(msg.obj.toString());
				break;
			case MsgTypes.ADD_NEW_IMAGE_TO_LIST:
				// Adding uses "040" for pickup and "910" for delivery, so a delivery status such
				// as "500" still allows adding a photo.
				if(status != null){
					if("pickup".equals(trxType) && status.compareTo("040")>=0){
						Toast.makeText(OrderTaskActivity.this, "已确认揽件，不能再增加图片！", Toast.LENGTH_LONG).show();
						break;
					}else if("delivery".equals(trxType) && status.compareTo("910")>=0){
						Toast.makeText(OrderTaskActivity.this, "已确认签收，不能再增加图片！", Toast.LENGTH_LONG).show();
						break;
					}
				}
				photoMgr.onMsgForAddNewImage((View)msg.obj);
				break;
			default:
				break;
			}
        }
    };
	
	/**
	 * Only the newOrder action updates the order number field; a custOrder broadcast is received
	 * but changes nothing.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
    	@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ralledor.broadcast.newOrder.yongTuo")){
				cleOrderNo.setText(intent.getExtras().getString("order_no"));
			}
		}	    	
	};	

}
