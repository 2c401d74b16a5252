/*
 * Collects a contact name, phone, region and detailed address and returns them as a
 * ComplexAddress. The fields start either from an incoming ComplexAddress or from a contact picked
 * in MyContactListActivity. onCreate sets the title from the requestCode extra and wires the
 * views, plus the contact search button for new orders. onActivityResult copies a chosen contact
 * into the fields and the CustomRegionSelectBox. BtnOkClick validates the four inputs and hands
 * the address back with result code 1. Both later methods rely on the view fields that onCreate
 * assigns.
 */
package com.ralledor.android56.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MyContactListActivity;
import com.ralledor.android56.R;
import com.ralledor.android56.component.CustomRegionSelectBox;
import com.ralledor.android56.model.ComplexAddress;
import com.ralledor.android56.util.StringHelper;

import java.util.Map;

public class AddressActivity extends BaseActivity {
	private TextView tvAddressName;
	private TextView tvAddressPhone;
	private TextView tvAddressDetail;
	private CustomRegionSelectBox customRegionSelectBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// is applied right after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.lb_activity_address);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_common);
     	Intent intent = getIntent();
		// A missing requestCode extra defaults to 0, which picks the sender-address title; any
		// other value picks the receiver-address title.
		final int requestCode = intent.getIntExtra("requestCode", 0);
		final String info_type = intent.getStringExtra("info_type");
		final String order_type = intent.getStringExtra("order_type");
		TextView textView = (TextView) findViewById(R.id.tv_common_title);
		if (requestCode == 0) {
			textView.setText("发货人地址");
		} else {
			textView.setText("收货人地址");
		}
		// 设置返回图片的监听事件
		ImageView btnReturn = (ImageView) findViewById(R.id.iv_common_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish(); // 返回上个界面
			}
		});

		// Only when order_type is newOrder does the query button get a new image and open the
		// contact list; otherwise it keeps its layout image and gets no listener.
		if (order_type != null && (order_type.equals("newOrder") || order_type == "newOrder")) {
			ImageView searchPople = (ImageView) findViewById(R.id.btn_query_people);
			searchPople.setImageResource(R.drawable.scan_uploaded_photo2);
			searchPople.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 启动联系人搜索界面
					Intent it = new Intent(AddressActivity.this,
							MyContactListActivity.class);
					it.putExtra("requestType", "selectContact");
					it.putExtra("info_type", info_type);
					it.putExtra("now_cur_id", "Tab_First");
					// Request code 2 here is what onActivityResult checks for, and info_type is
					// forwarded unchanged.
					startActivityForResult(it, 2);
				}
			});
		}
		tvAddressName = (TextView) findViewById(R.id.cet_address_name);
		tvAddressPhone = (TextView) findViewById(R.id.cet_address_phone);
		this.customRegionSelectBox = (CustomRegionSelectBox) findViewById(R.id.crsb_region_select);
		tvAddressDetail = (TextView) findViewById(R.id.cet_address_detail);

		ComplexAddress ca = (ComplexAddress) intent
				.getSerializableExtra("complexAddress");
		// With no complexAddress extra the form starts empty.
		if (ca != null) {
			tvAddressName.setText(ca.getParty_name());
			tvAddressPhone.setText(ca.getPhones());
			customRegionSelectBox.setSelectRegion(ca);
			tvAddressDetail.setText(ca.getLocation_name());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a reply to the contact request (code 2) that also carries result code 2 is read;
		// any other result is ignored.
		if (resultCode == 2 && requestCode == 2) { // 选择联系人成功
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) intent
					.getSerializableExtra("selected_contact");
			Log.i("result Code RequestCode ==2时请求得到的数据是", "" + map);
			// 得到数据，补全地址
			// 姓名 联系电话 详细地址 省id 省名 市id 市名 区id 区名
			if (map.get("contact_name") != null)
				tvAddressName.setText(map.get("contact_name").toString());
			if (map.get("phones") != null)
				tvAddressPhone.setText(map.get("phones").toString());
			if (map.get("location_name") != null)
				tvAddressDetail.setText(map.get("location_name").toString());
			
			// The region is rebuilt into a fresh ComplexAddress that holds only the province, city
			// and district names and ids present in the map. Absent keys leave those fields unset
			// before the object is pushed into the selector.
			ComplexAddress address = new ComplexAddress();
			if (map.get("province_name") != null){
				address.setProvince_name((String)map.get("province_name"));
				Log.i("",map.get("province_name").toString());
				
			}
			if (map.get("province_id") != null)
			{
				address.setProvince_id((String)map.get("province_id"));
				Log.i("",map.get("province_id").toString());
				
			}
			if (map.get("city_name") != null)
			{
				address.setCity_name((String)map.get("city_name"));
				Log.i("",map.get("city_name").toString());
				
			}
			if (map.get("city_id") != null)
			{
				address.setCity_id((String)map.get("city_id"));
				Log.i("",map.get("city_id").toString());
			
			}
			if (map.get("district_name") != null)
			{
				address.setDistrict_name((String)map.get("district_name"));
				Log.i("",map.get("district_name").toString());
				
			}
			if (map.get("district_id") != null){
				address.setDistrict_id((String)map.get("district_id"));
				Log.i("",map.get("district_id").toString());
				
			}
			Log.i("完整地址", ""+map.get("province_name")+map.get("city_name")+map.get("district_name"));
			customRegionSelectBox.setSelectRegion(address);

		}
	}

	public void BtnOkClick(View view) {
		String strName = tvAddressName.getText().toString();
		if (StringHelper.IsNullOrEmpty(strName)) {
			Toast.makeText(this, "必须输入联系人姓名！", Toast.LENGTH_LONG).show();
			return;
		}

		String strPhone = tvAddressPhone.getText().toString();
		if (StringHelper.IsNullOrEmpty(strPhone)) {
			Toast.makeText(this, "必须输入联系电话！", Toast.LENGTH_LONG).show();
			return;
		}

		// A null from the selector means no region was chosen; otherwise this same object receives
		// the name, phones and detail below and is the one returned.
		ComplexAddress ca = customRegionSelectBox.getSelectRegion();
		if (ca == null) {
			Toast.makeText(this, "必须选择所在地区！", Toast.LENGTH_LONG).show();
			return;
		}

		String strDetail = tvAddressDetail.getText().toString();
		if (StringHelper.IsNullOrEmpty(strDetail)) {
			Toast.makeText(this, "必须输入详细地址！", Toast.LENGTH_LONG).show();
			return;
		}

		ca.setParty_name(strName);
		ca.setPhones(strPhone);
		ca.setLocation_name(strDetail);

		// The launching intent is reused, so its original extras go back with the result, with
		// complexAddress replaced by the edited one.
		Intent intent = getIntent();
		intent.putExtra("complexAddress", ca);
		setResult(1, intent);
		finish();
	}

}
