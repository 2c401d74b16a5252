/*
 * Shows a contact and address picker in one of two states: before a choice, a must-fill mark and a
 * hint; after a choice, a block with the name and phone above the region and location. setAddress
 * and clearAddress switch between the two states by toggling visibility, and the icon can be
 * hidden or shown on its own.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralledor.android56.R;
import com.ralledor.android56.model.ComplexAddress;

/**
 * 自定义组件--联系人选择框 包含两种布局--选择后显示联人+手机+地址，不可编辑；选择前显示“请选择”
 */
public class CustomComplexInfobox extends RelativeLayout {
	private LinearLayout llAddressDetail;//联系人或地址详情（地址全名）
	private TextView tvNamePhone;//联系人+手机（明细地址名称）
	private TextView tvRegionAddress;//地区+详细地址（地址备注，修改.调整后需要）
	private TextView tvAddressHint;//未选择地址时提示语
	private TextView tvMustLabel;//必填标识
	private ImageView ivPictrue;//图标
	public CustomComplexInfobox(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //Context.LAYOUT_INFLATER_SERVICE 与 android.content.Context.LAYOUT_INFLATER_SERVICE效果完全相同
		inflater.inflate(R.layout.lb_custom_complex_infobox, this);
		llAddressDetail = (LinearLayout)findViewById(R.id.ll_address_detail);
		tvNamePhone = (TextView)findViewById(R.id.tv_name_phone);
		tvRegionAddress = (TextView)findViewById(R.id.tv_region_address);
		tvAddressHint = (TextView)findViewById(R.id.tv_address_empty_hint);
		tvMustLabel = (TextView)findViewById(R.id.tv_address_must_label);
		ivPictrue = (ImageView)findViewById(R.id.iv_pic);
        // Reads the must label and the hint from the clearEditText attribute set that the other
        // components also use.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.clearEditText);
        String mustValue = ta.getString(R.styleable.clearEditText_mustLabel);
        String hint = ta.getString(R.styleable.clearEditText_hint);
        ta.recycle();
        // With no must label attribute, the mark shows empty text.
        if(mustValue == null) mustValue = "";
        tvMustLabel.setText(mustValue);
        if(hint != null) this.tvAddressHint.setHint(hint);
        
	}
	/**   
	 * 设置地址
	 * @param address
	 */
	public void setAddress(ComplexAddress address){
		// Views switch only when the detail block is hidden, so repeated calls just refresh the
		// text; address must not be null.
		if(llAddressDetail.getVisibility()==GONE){
			tvMustLabel.setVisibility(GONE);
			tvAddressHint.setVisibility(GONE);
			llAddressDetail.setVisibility(VISIBLE);
		}
		// Parts are joined by an ideographic space, both here and in the line below.
		tvNamePhone.setText(address.getParty_name()+"　"+address.getPhones());
		tvRegionAddress.setText(address.getRegion(true)+"　"+address.getLocation_name());
	}
	public void clearPic(){
		ivPictrue.setVisibility(GONE);
	}
	public void showPic(){
		ivPictrue.setVisibility(VISIBLE);
	}
	/**
	 * 清除已显示的地址数据
	 */
	public void clearAddress(){
		if(tvAddressHint.getVisibility()==GONE){
			tvMustLabel.setVisibility(VISIBLE);
			tvAddressHint.setVisibility(VISIBLE);
			llAddressDetail.setVisibility(GONE);
		}
		// The two lines are emptied even when the views were already in the hint state.
		tvNamePhone.setText("");
		tvRegionAddress.setText("");
	}
}
