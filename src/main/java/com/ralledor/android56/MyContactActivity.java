/*
 * A form screen for entering or editing one contact address. The form is filled from a map passed
 * in the intent, or from a blank map when none is passed. On confirm it checks the fields and
 * builds JSON from the current map with the form values laid over it. It then calls
 * "saveMyContact" through OrderDao on a background thread. The result, and any location fix from
 * GpsBaiduHelper, come back as messages to one main-looper handler. A successful save stores or
 * clears the default-contact flags in the "default_user" preferences, resets the form and finishes
 * with result 1. The data map is shared by setData, reset, validateData, the save thread and
 * saveDefultInfo.
 */
package com.ralledor.android56;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.component.CustomRegionSelectBox;
import com.ralledor.android56.component.CustomSimpleCheckbox;
import com.ralledor.android56.component.MyDialog;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.model.ComplexAddress;
import com.ralledor.android56.util.GpsBaiduHelper;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;
import com.baidu.location.BDLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的联系人录入页面
 * 
 */
public class MyContactActivity extends Activity {

	public static final String SELECTED_CONTACT_KEY = "selected_contact";
	/**
	 * Intent extra key under which a caller passes the contact map to edit; MyContactAdapter uses
	 * it when opening this screen.
	 */
	public static final String MYCONTACT_DETAIL_KEY = "mycontact_detail";

	
	private TextView tvPartyName;
	private TextView tvPhones;
	private CustomRegionSelectBox regionSelectBox;
	private TextView tvLocationName;
	private CustomSimpleCheckbox rememberDefaultUser;

	private ProgressDialog progressDialog;
	private String relation_type;
	private String relation_type_name;
	/**
	 * The current contact map. It is replaced by setData and reset, and by the server's result map
	 * after a successful save, so saveDefultInfo reads the saved record.
	 */
	private Map<String, Object> data;

	
	private LinearLayout default_frame;
	private SharedPreferences sharedPreferences;
	// 服务调用
	private OrderDao orderDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; the custom title layout is then
		// set with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_contact);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_til);

		TextView tv_common_title = (TextView) findViewById(R.id.tv_common_title);

		Intent intent = getIntent();
		relation_type = intent.getStringExtra("relation_type");
		relation_type_name = intent.getStringExtra("relation_type_name");
		
		data = (Map<String, Object>) intent
				.getSerializableExtra(MYCONTACT_DETAIL_KEY);
		// A passed map that carries its own relation_type overrides the relation_type and
		// relation_type_name intent extras.
		if(data !=null && data.get("relation_type") !=null){
			relation_type= Util.getString(data, "relation_type");
			relation_type_name=Util.getString(data, "relation_type_name");
		}

		
		rememberDefaultUser = (CustomSimpleCheckbox) findViewById(R.id.remember_default_user);

		ImageView btnReturn = (ImageView) findViewById(R.id.iv_common_return);
		TextView btnNew = (TextView) findViewById(R.id.tv_temp_new);
		TextView btnTempSave = (TextView) findViewById(R.id.tv_temp_save);
		TextView btnSubmit = (TextView) findViewById(R.id.tv_submit);
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		// The title bar's submit text is blanked and temp-save is hidden, so btnOk is the only way
		// to submit.
		btnSubmit.setText("");
		btnTempSave.setVisibility(View.GONE);

		tvPartyName = (TextView) findViewById(R.id.cet_address_name);
		tvPhones = (TextView) findViewById(R.id.cet_address_phone);
		regionSelectBox = (CustomRegionSelectBox) findViewById(R.id.crsb_region_select);
		tvLocationName = (TextView) findViewById(R.id.cet_address_detail);
		default_frame = (LinearLayout) findViewById(R.id.default_frame);
		// The default-contact frame is only shown when APP_MODE is 4.
		if (MyContext.APP_MODE == 4) {
			default_frame.setVisibility(View.VISIBLE);
		}

		// Both paths end in setData, which unticks the default checkbox. That is why the
		// stored-default checks below must run after this step.
		if (data != null) {
			setData(data);
		} else {
			reset();
		}

		orderDao = new OrderDao(this, handler);
		// The preference file is read for consignor defaults under unprefixed keys, and for
		// receiver defaults under keys prefixed "Rece_".
		sharedPreferences = getSharedPreferences("default_user", Context.MODE_PRIVATE);
		
		
		// The checkbox is ticked only when the stored flag is "yes" and the stored contact id
		// matches this contact's contact_id.
		if("consigner".equals(relation_type)){
			tv_common_title.setText("发货人地址");
			if(sharedPreferences.getString("hasDefaultSend", null)!=null&&
					(sharedPreferences.getString("hasDefaultSend", null).equals("yes")||sharedPreferences.getString("hasDefaultSend", null)=="yes") 
					&& sharedPreferences.getString("contact_id", null)!=null && (sharedPreferences.getString("contact_id", null).equals(data.get("contact_id"))||sharedPreferences.getString("contact_id", null)==data.get("contact_id")))
			{
									rememberDefaultUser.setSelectedValue(true);
						}
		}else{
			tv_common_title.setText("收货人地址");
			rememberDefaultUser.setText("设为默认收货人");
			if(sharedPreferences.getString("hasDefaultReceive", null)!=null && 
					(sharedPreferences.getString("hasDefaultReceive", null).equals("yes")||sharedPreferences.getString("hasDefaultReceive", null)=="yes") 
					&& sharedPreferences.getString("Rece_contact_id", null)!=null && (sharedPreferences.getString("Rece_contact_id", null).equals(data.get("contact_id"))||sharedPreferences.getString("Rece_contact_id", null)==data.get("contact_id")))
			{
				rememberDefaultUser.setSelectedValue(true);
			}
		}
		
		
		// An "addNew" extra of "yes" starts a location lookup, but only for consignor forms.
		if(intent.getStringExtra("addNew")!=null && (intent.getStringExtra("addNew").equals("yes")||intent.getStringExtra("addNew")=="yes")){
			if("consigner".equals(relation_type)){
				confirmAddNew=true;
				locateIfAddNew(confirmAddNew);
			}
		}
		
		// 返回
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving asks for confirmation first. Accepting sets result 1 without saving.
				MyDialog.confirm(
						MyContactActivity.this, 
						"退出前请确保信息已经保存！确定要退出吗？", 
						"确定", 
						"取消", 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setResult(1);
								finish();
							}
						}
				).show();
				
			}
		});

		// 新增
		btnNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After confirmation, reset clears the form into a fresh map, dropping the current
				// contact's fields.
				MyDialog.confirm(
						MyContactActivity.this, 
						"新增前请确保当前信息已经保存，继续新增吗？", 
						"确定", 
						"取消", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								reset();
							}
						}
				).show();
				
			}
		});

		// 确认
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// validateData has already shown a toast when it returns null, so a save runs only
				// on fully valid input.
				JSONObject json = validateData();
				if (json != null) {
					saveData(json);
				}
			}
		});
	}
	/**
	 * Set to true before each lookup; locateIfAddNew starts a lookup only when it is passed true.
	 */
	boolean confirmAddNew =false;
	private void locateIfAddNew(boolean addNew) {
		if(addNew){
			// 定位当前所在地区
			new GpsBaiduHelper(this, handler, 1,true);
		}
	}
	/**
	 * 加载联系人信息
	 * 
	 * @param map
	 */
	private void setData(Map<String, Object> map) {
		// A null map is replaced by a fresh map holding only the relation type and name; otherwise
		// the given map becomes data.
		if (map != null) {
			data = map;
		} else {
			data = new HashMap<String, Object>();
			data.put("relation_type", relation_type);
			data.put("relation_type_name", relation_type_name);
		}
		tvPartyName.setText(Util.getString(data, "name",""));

		// 手机/固话用字符串表示
		tvPhones.setText(Util.getString(data, "phones",""));
		
		// 详细地址
		tvLocationName.setText(Util.getString(data, "location_name",""));

		// 选择地区
		ComplexAddress ca = new ComplexAddress();
		ca.setProvince_id(Util.getString(data, "province_id"));
		ca.setProvince_name(Util.getString(data, "province_name"));
		ca.setCity_id(Util.getString(data, "city_id"));
		ca.setCity_name(Util.getString(data, "city_name"));
		ca.setDistrict_id(Util.getString(data, "district_id"));
		ca.setDistrict_name(Util.getString(data, "district_name"));
		ca.setLocation_name(Util.getString(data, "location_name"));
		ca.setParty_name(Util.getString(data, "name"));
		ca.setPhones(Util.getString(data, "phones"));
		regionSelectBox.setSelectRegion(ca);

		// 默认设置
		rememberDefaultUser.setSelectedValue(false);
	}

	private void reset() {
		// The fresh map holds only the relation type, so a save after reset carries no contact_id
		// from the contact shown before.
		data = new HashMap<String, Object>();
		data.put("relation_type", relation_type);
		data.put("relation_type_name", relation_type_name);
		setData(data);
		
		// Consignor forms look up the current location again after being cleared.
		if("consigner".equals(relation_type)){
			confirmAddNew=true;
			locateIfAddNew(confirmAddNew);
		}
	}

	/**
	 * Checks run in this order: name, phone, region, detail. The first failure shows a toast and
	 * returns null.
	 */
	private JSONObject validateData() {
		JSONObject json = null;

		String strName = tvPartyName.getText().toString();

		if (StringHelper.IsNullOrEmpty(strName)) {
			Toast.makeText(this, "必须输入联系人姓名！", Toast.LENGTH_LONG).show();
			return null;
		}

		String strPhone = tvPhones.getText().toString();
		if (StringHelper.IsNullOrEmpty(strPhone)) {
			Toast.makeText(this, "必须输入联系电话！", Toast.LENGTH_LONG).show();
			return null;
		}

		ComplexAddress ca = regionSelectBox.getSelectRegion();

		if (ca  == null) {
			Toast.makeText(this, "必须选择所在地区！", Toast.LENGTH_LONG).show();
			return null;
		}

		String strDetail = tvLocationName.getText().toString();

		if (StringHelper.IsNullOrEmpty(strDetail)) {
			Toast.makeText(this, "必须输入详细地址！", Toast.LENGTH_LONG).show();
			return null;
		}
		ca.setParty_name(strName);
		ca.setPhones(strPhone);
		ca.setLocation_name(strDetail);
		// The JSON starts as a copy of data, so keys the form does not set, such as contact_id,
		// pass through; the form values below overwrite the rest.
		json = new JSONObject(data);
		try {

			json.put("relation_type", relation_type);
			json.put("relation_type_name", relation_type_name);
			json.put("name", ca.getParty_name());
			// The phone goes out under "mobile", while setData reads it from "phones".
			json.put("mobile", ca.getPhones());
			json.put("province_id", ca.getProvince_id());
			json.put("province_name", ca.getProvince_name());
			json.put("city_id", ca.getCity_id());
			json.put("city_name", ca.getCity_name());
			json.put("district_id", ca.getDistrict_id());
			json.put("district_name", ca.getDistrict_name());
			json.put("location_name", ca.getLocation_name());
			// region_id reuses the district id. region_name joins city and district with a dot, so
			// city "X" and district "Y" give "X.Y".
			json.put("region_id", ca.getDistrict_id());
			json.put("region_name", ca.getCity_name() + "." + ca.getDistrict_name());
		} catch (JSONException ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		}
		return json;
	}

	/**
	 * 提交数据
	 * 
	 * @param json
	 */
	private void saveData(final JSONObject json) {
		try {
			// The dialog is shown on the main thread here and dismissed by the handler when the
			// result message arrives.
			progressDialog = ProgressDialog.show(this, "", "正在提交数据...",
					true);
			
			// A new single-thread executor per save keeps the network call off the main thread.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					Map<String, Object> resultMap = orderDao.serviceInvoke(
							"api.MemberService",
							"saveMyContact", 
							json, 
							"数据提交失败！请稍后重试或联系技术支持！");
					
					Message msg = new Message();
					// An "error_msg" key marks failure, and its value becomes the toast text.
					if (resultMap.containsKey("error_msg")) {
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					} else {
						msg.what = MsgTypes.COMMIT_SUCCESS;
						// 272 is the marker the handler checks before it stores defaults and
						// finishes.
						msg.arg1 = 272;
						msg.obj = "提交数据成功。";
						if (resultMap != null) {
							// Replacing data with the server result lets saveDefultInfo read
							// fields the server returns, such as contact_id.
							data = resultMap;
						}
					}
					// sendMessage hands the result to the main-looper handler, which does all the
					// UI work.
					handler.sendMessage(msg);
				}
			});
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	/**
	 * Bound to the main looper, so its UI updates run on the main thread even for messages sent
	 * from the executor. OrderDao and GpsBaiduHelper are given this handler too.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MsgTypes.FETCH_LOCATION_INFO_SUCCESS:
				BDLocation loc = (BDLocation) msg.obj;
				if (loc != null) {
					// Only the province, city and district names come from the fix; the ids in the
					// new address stay unset.
					ComplexAddress ca = new ComplexAddress();
					ca.setProvince_name(loc.getProvince());
					ca.setCity_name(loc.getCity());
					ca.setDistrict_name(loc.getDistrict());
					regionSelectBox.setSelectRegion(ca);
				}
				break;
			case MsgTypes.COMMIT_SUCCESS:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Only a success message carrying the 272 marker from saveData stores defaults and
				// closes; any other COMMIT_SUCCESS just dismisses the dialog.
				if (msg.arg1 == 272) {
					// saveDefultInfo must read data before reset replaces it with an empty map.
					saveDefultInfo();
					reset();
					setResult(1);
					finish();
				}
				break;
			// Every other message type, COMMIT_FAILED included, dismisses the dialog and toasts
			// msg.obj; concatenation turns a null obj into the text "null".
			default:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(MyContactActivity.this, msg.obj + "",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};


	
	/**
	 * When the box is ticked, each non-null value is copied under its key, so every one must be a
	 * String or the cast throws. When unticked, only the flag is set to "no", and only when this
	 * contact is the stored default; earlier stored fields are kept. commit writes synchronously.
	 */
	protected void saveDefultInfo() {
		boolean isRemember=rememberDefaultUser.getSelectedValue();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		if(isRemember){
			// Consignor defaults use unprefixed keys. Receiver defaults use the same fields under
			// "Rece_" keys, which onCreate reads back.
			if ("consigner".equals(relation_type)) {
				editor.putString("hasDefaultSend","yes");
				if(data.get("contact_id")!=null)editor.putString("contact_id", (String) data.get("contact_id"));
				if(data.get("contact_name")!=null)editor.putString("contact_name", (String) data.get("contact_name"));
				if(data.get("mobile")!=null)editor.putString("mobile",(String) data.get("mobile"));
				if(data.get("geo_full_name")!=null)editor.putString("geo_full_name",(String) data.get("geo_full_name"));
				if(data.get("city_name")!=null)editor.putString("city_name",(String) data.get("city_name"));
				if(data.get("city_id")!=null)editor.putString("city_id",(String) data.get("city_id"));
				if(data.get("province_name")!=null)editor.putString("province_name", (String) data.get("province_name"));
				if(data.get("province_id")!=null)editor.putString("province_id", (String) data.get("province_id"));
				if(data.get("district_name")!=null)editor.putString("district_name", (String) data.get("district_name"));
				if(data.get("district_id")!=null)editor.putString("district_id", (String) data.get("district_id"));
				if(data.get("location_name")!=null)editor.putString("location_name",(String) data.get("location_name"));
			}else{
				editor.putString("hasDefaultReceive", "yes");
				if(data.get("contact_id")!=null)editor.putString("Rece_contact_id", (String) data.get("contact_id"));
				if(data.get("contact_name")!=null)editor.putString("Rece_contact_name", (String) data.get("contact_name"));
				if(data.get("mobile")!=null)editor.putString("Rece_mobile",(String) data.get("mobile"));
				if(data.get("geo_full_name")!=null)editor.putString("Rece_geo_full_name",(String) data.get("geo_full_name"));
				if(data.get("city_name")!=null)editor.putString("Rece_city_name",(String) data.get("city_name"));
				if(data.get("city_id")!=null)editor.putString("Rece_city_id",(String) data.get("city_id"));
				if(data.get("province_name")!=null)editor.putString("Rece_province_name", (String) data.get("province_name"));
				if(data.get("province_id")!=null)editor.putString("Rece_province_id", (String) data.get("province_id"));
				if(data.get("district_name")!=null)editor.putString("Rece_district_name", (String) data.get("district_name"));
				if(data.get("district_id")!=null)editor.putString("Rece_district_id", (String) data.get("district_id"));
				if(data.get("location_name")!=null)editor.putString("Rece_location_name",(String) data.get("location_name"));
			}
		}else{
			// 只有取消勾选的正是当前默认联系人时才清除默认
			if ("consigner".equals(relation_type)) {
				// A missing stored id reads as "", so it never matches and the flag is left alone.
				if (sharedPreferences.getString("contact_id", "").equals(data.get("contact_id")))
					editor.putString("hasDefaultSend", "no");
				
			}else{
				if (sharedPreferences.getString("Rece_contact_id", "").equals(data.get("contact_id")))
					editor.putString("hasDefaultReceive", "no");
			}
		}
		
		editor.commit();
	}
	

}
