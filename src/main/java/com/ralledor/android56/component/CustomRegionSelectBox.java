/*
 * Shows the chosen province, city and district as text and lets the user pick a new one from three
 * linked wheels in a full-screen popup. Tapping the icon clears the current choice and opens the
 * popup. setUpData loads the lists and positions the province wheel, then updateCities and
 * updateAreas cascade, each refilling the next wheel from maps keyed by the parent's code. Turning
 * a wheel calls onChanged, which refreshes only the wheels below it, and confirming copies the
 * names, codes and wheel positions into selectRegion. The inherited mCurrent* code and name fields
 * carry the choice between these steps.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralledor.android56.R;
import com.ralledor.android56.model.CityModel;
import com.ralledor.android56.model.ComplexAddress;
import com.ralledor.android56.model.DistrictModel;
import com.ralledor.android56.util.Util;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Implements OnWheelChangedListener so that this one instance can be registered on all three
 * wheels and tell them apart by reference in onChanged.
 */
public class CustomRegionSelectBox extends CustomRegionSelectBoxBase  implements OnWheelChangedListener {

    /**
     * These four fields are bound again by setUpViews each time a popup opens and are null until
     * the first popup is shown.
     */
    private Button mBtnConfirm;
    private WheelView mViewCity;
    private WheelView mViewDistrict;
    private WheelView mViewProvince;

    private TextView textLabel;
    private TextView textMain;
    private ImageView imageView;
    
    /**
     * Passed to ComplexAddress.getRegion whenever the displayed text is rebuilt; it is read from
     * the superMode attribute, which defaults to true.
     */
    private boolean superMode = true;
    /**
     * The current choice, where null means nothing is chosen. Its stored wheel indices decide
     * where the wheels start, and an index of -1 makes the update methods search by code or name.
     */
    private ComplexAddress selectRegion = null;
    
    /**
     * Kept so the popup can be inflated and the wheel adapters built after construction.
     */
    private Context _context;
    
	public CustomRegionSelectBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		_context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lb_item_select_region, this);
		TextView mustLabel = (TextView)findViewById(R.id.crsb_must);
		textLabel = (TextView)findViewById(R.id.crsb_label);
		textMain = (TextView)findViewById(R.id.crsb_main);
		imageView = (ImageView)findViewById(R.id.crsb_icon);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.clearEditText);
        String mustValue = a.getString(R.styleable.clearEditText_mustLabel);
        String fieldLabel = a.getString(R.styleable.clearEditText_fieldLabel);
        String hint = a.getString(R.styleable.clearEditText_hint);
        superMode = a.getBoolean(R.styleable.clearEditText_superMode, true);
        String align = a.getString(R.styleable.clearEditText_align);
        a.recycle();
        //必填标记
        if(mustValue==null){
        	mustValue="";
        }

        // Missing mustLabel and fieldLabel attributes become empty strings, which blanks both
        // views.
        mustLabel.setText(mustValue);
        //标题
        if(fieldLabel==null){
        	fieldLabel="";
        }

        textLabel.setText(fieldLabel);
        //输入提示
        if(hint!=null){
        	textMain.setHint(hint);
        }
        //内容对齐方式
        if(align!=null)
        {
        	// align accepts left or right, each also centred vertically; any other value centres
        	// both ways, and a missing attribute leaves the layout's gravity.
        	if(align.equals("left")){
        		textMain.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        	}else if(align.equals("right")){
        		textMain.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        	}else{
        		textMain.setGravity(Gravity.CENTER);
        	}
        }

        //图标按钮
        imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing first resets the mCurrent* fields and the text, so the wheels open at
				// their first entries rather than at the previous choice.
				setSelectRegion(null);
				showPopupWindow(v);
			}
		});
	}
	
    /**
     * 当前选择项数据
     */
    public ComplexAddress getSelectRegion() {
		return selectRegion;
	}
    
	/**
	 * Copies the region's codes and names into the shared mCurrent* fields that setUpData and the
	 * update methods read, and passing null clears them along with the text. The region's index
	 * fields are used as they are: -1 triggers a search, and any other value is taken directly as
	 * a wheel position.
	 */
	public void setSelectRegion(ComplexAddress currRegion) {
		this.selectRegion = currRegion;
		
		if(currRegion !=null){
			//更新当前省市
			mCurrentProviceCode = currRegion.getProvince_id();
			mCurrentProviceName = currRegion.getProvince_name();
			
			mCurrentCityCode = currRegion.getCity_id();
			mCurrentCityName = currRegion.getCity_name();
			
			mCurrentDistrictCode = currRegion.getDistrict_id();
			mCurrentDistrictName = currRegion.getDistrict_name();
			
			textMain.setText(currRegion.getRegion(superMode));
		}else{
			//更新当前省市
			mCurrentProviceCode = null;
			mCurrentProviceName = null;
			
			mCurrentCityCode = null;
			mCurrentCityName = null;
			
			mCurrentDistrictCode = null;
			mCurrentDistrictName = null;
			
			textMain.setText("");
		}

	}

	public void setReadOnly(){
		imageView.setOnClickListener(null);
	}
	
	/**
	 * Each call builds a fresh content view and new wheels. Views must be bound before setUpData
	 * fills them, and the listeners are added afterwards, so positions set during setup are not
	 * reported to onChanged. The final true makes the popup focusable.
	 */
	private void showPopupWindow(View parent) {
		
		View contentView = LayoutInflater.from(_context).inflate(R.layout.lb_custom_select_region_box, null);
		// 创建全屏PopupWindow实例
        final PopupWindow pw = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);


		// 初始化数据
		setUpViews(contentView);
		setUpData();
		setUpListener(pw);
	      
		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);    
		
	}	
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Each wheel refreshes only the levels below it. A province change rebuilds the cities
		// and, through updateCities, the districts; a city change rebuilds the districts; a
		// district change only records the picked district.
		if (wheel == mViewProvince) {
			updateCities(false);
		} else if (wheel == mViewCity) {
			updateAreas(false);
		} else if (wheel == mViewDistrict) {
			// newValue indexes the current city's district array, the same entry whose names were
			// loaded into the district wheel.
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityCode)[newValue].getName();
			mCurrentDistrictCode = mDistrictDatasMap.get(mCurrentCityCode)[newValue].getCode();
		}
	}
	/**
	 * 显示选中的省市区
	 */
	private void showSelectedResult() {
		// The icon tap clears selectRegion before the popup opens, so each confirm starts from a
		// new ComplexAddress.
		if(selectRegion ==null){
			selectRegion = new ComplexAddress();
		}
		
		selectRegion.setProvince_name(mCurrentProviceName);
		selectRegion.setProvince_id(mCurrentProviceCode);
		selectRegion.setProvince_index(mViewProvince.getCurrentItem());
		
		selectRegion.setCity_name(mCurrentCityName);
		selectRegion.setCity_id(mCurrentCityCode);
		selectRegion.setCity_index(mViewCity.getCurrentItem());
		
		selectRegion.setDistrict_name(mCurrentDistrictName);
		selectRegion.setDistrict_id(mCurrentDistrictCode);
		selectRegion.setDistrict_index(mViewDistrict.getCurrentItem());
		
		textMain.setText(selectRegion.getRegion(superMode));
	}
	
	private void setUpViews(View layout) {
		mViewProvince = (WheelView) layout.findViewById(R.id.id_province);
		mViewCity = (WheelView) layout.findViewById(R.id.id_city);
		mViewDistrict = (WheelView) layout.findViewById(R.id.id_district);
		mBtnConfirm = (Button) layout.findViewById(R.id.btn_confirm);
	}
		
	private void setUpListener(final PopupWindow pw) {
		// 添加change事件
		mViewProvince.addChangingListener(this);
		// 添加change事件
		mViewCity.addChangingListener(this);
		// 添加change事件
		mViewDistrict.addChangingListener(this);
		// 添加onclick事件
		mBtnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectedResult();
				pw.dismiss();
			}
		});
	}
	
	/**
	 * 初始化省市区数据
	 */
	private void setUpData() {
		// initProvinceDatas comes from the base class and must leave mProvinceDatas and
		// mProvineNames filled, since both are read straight after it.
		initProvinceDatas();
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(_context, mProvineNames));
		
		//初始化原来选择的地址
		if(selectRegion!=null){
			//省级
			if(selectRegion.getProvince_index()==-1)
			{
				// With an unknown index, the province is found by code, or by name when the code
				// is empty. For example, an empty code and a name equal to
				// mProvinceDatas[2].getName() set index 2 and copy that entry's code and name
				// back.
				for(int i=0;i<mProvinceDatas.length;i++){
					if(Util.isEmpty(mCurrentProviceCode)?mCurrentProviceName.equals(mProvinceDatas[i].getName()):mCurrentProviceCode.equals(mProvinceDatas[i].getCode()))
					{
						selectRegion.setProvince_index(i);
						//初始化
						mCurrentProviceCode = mProvinceDatas[i].getCode();
						mCurrentProviceName = mProvinceDatas[i].getName();
						break;
					}
				}
			}
			mViewProvince.setCurrentItem(selectRegion.getProvince_index());
			
		}else{
			// With no saved region, the wheel starts at the first province.
			mViewProvince.setCurrentItem(0);
		}
		
		// Each wheel shows nine rows at once.
		mViewProvince.setVisibleItems(9);
		mViewCity.setVisibleItems(9);
		mViewDistrict.setVisibleItems(9);
		
		//这里isInit为true(强制使用下标)
		updateCities(true);
		updateAreas(true);
	}
	
	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities(boolean isInit) {
		// The province is taken from the wheel position, not from the saved region, so this must
		// run after the province wheel's current item is set.
		int pCurrent = mViewProvince.getCurrentItem();
		//更新选择的省
		mCurrentProviceCode = mProvinceDatas[pCurrent].getCode();
		mCurrentProviceName = mProvinceDatas[pCurrent].getName();
		
		String[] cities = mCityNameMap.get(mCurrentProviceCode);
		// A province with no city names gets a single blank row, so the wheel is never given an
		// empty array.
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(_context, cities));
		//显示对应省份下的市级选项
		CityModel[] currCityDatas = mCitisDatasMap.get(mCurrentProviceCode);
		
		if(selectRegion!=null){
			//市级
			if(selectRegion.getCity_index()==-1)
			{
				// Matches by code, or by name when the code is empty, in the same way as for
				// provinces; the first match wins.
				for(int i=0;i<currCityDatas.length;i++){
					if(Util.isEmpty(mCurrentCityCode)?mCurrentCityName.equals(currCityDatas[i].getName()):mCurrentCityCode.equals(currCityDatas[i].getCode()))
					{
						selectRegion.setCity_index(i);
						//初始化
						mCurrentCityCode = currCityDatas[i].getCode();
						mCurrentCityName = currCityDatas[i].getName();
						break;
					}
				}
			}else{
				//当isInit不为true的时候代表直接点击了父级的wheel列表，这时候强制下级默认选中第一个项
				if(!isInit)
				{
					//初始化
					selectRegion.setCity_index(0);
					mCurrentCityCode = currCityDatas[0].getCode();
					mCurrentCityName = currCityDatas[0].getName();
				}
			}
			mViewCity.setCurrentItem(selectRegion.getCity_index());
			
		}else{
			//初始化
			mCurrentCityCode = currCityDatas[0].getCode();
			mCurrentCityName = currCityDatas[0].getName();
			mViewCity.setCurrentItem(0);
		}
		
		// Cascades so that the district wheel always matches the city that was just set.
		updateAreas(isInit);
	}
	
	/**
	 * 根据当前的市，更新区WheelView信息
	 */
	private void updateAreas(boolean isInit) {
		// The city comes from the wheel position within the current province's array, so
		// mCurrentProviceCode must already be set, as updateCities does first.
		int pCurrent = mViewCity.getCurrentItem();
		//更新选择的市
		mCurrentCityCode = mCitisDatasMap.get(mCurrentProviceCode)[pCurrent].getCode();
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceCode)[pCurrent].getName();
		
		// A city whose district names are missing or empty gets one blank row.
		String[] areas = mDistrictNameMap.get(mCurrentCityCode);
		if (areas == null || areas.length == 0) {
			areas = new String[] { "" };
		}
		mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(_context, areas));

		//显示对应市下的区级选项
		DistrictModel[] currDistrictDatas = mDistrictDatasMap.get(mCurrentCityCode);
		if (currDistrictDatas == null || currDistrictDatas.length == 0) {
			// Like the blank name above: one blank district for a city without any.
			currDistrictDatas = new DistrictModel[] { new DistrictModel("", "") };
		}
		
		if(selectRegion!=null){
			//区级
			if(selectRegion.getDistrict_index()==-1)
			{
				for(int i=0;i<currDistrictDatas.length;i++)
				{
					// Uses the same code-then-name matching as for provinces and cities.
					if(Util.isEmpty(mCurrentDistrictCode)?mCurrentDistrictName.equals(currDistrictDatas[i].getName()):mCurrentDistrictCode.equals(currDistrictDatas[i].getCode()))
					{
						selectRegion.setDistrict_index(i);
						//初始化
						mCurrentDistrictCode = currDistrictDatas[i].getCode();
						mCurrentDistrictName = currDistrictDatas[i].getName();
						break;
					}
				}
			}else{
				//当isInit不为true的时候代表直接点击了父级的wheel列表，这时候强制下级默认选中第一个项
				if(!isInit)
				{
					//初始化
					selectRegion.setDistrict_index(0);
					mCurrentDistrictCode = currDistrictDatas[0].getCode();
					mCurrentDistrictName = currDistrictDatas[0].getName();
				}
			}
			mViewDistrict.setCurrentItem(selectRegion.getDistrict_index());
		}else if(selectRegion ==null)
		{
			//初始化
			mCurrentDistrictCode = currDistrictDatas[0].getCode();
			mCurrentDistrictName = currDistrictDatas[0].getName();
			mViewDistrict.setCurrentItem(0);
		}
	}
}
