package com.ralledor.android56.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralledor.android56.R;
import com.ralledor.android56.model.CityModel;
import com.ralledor.android56.model.DistrictModel;
import com.ralledor.android56.model.ProvinceModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 省市区选择框的基类：持有省市区数据(res/raw/region_data，每行"编码,名称,上级编码"，省份无上级编码)
 * 及当前选中的省市区
 */
public class CustomRegionSelectBoxBase extends LinearLayout {

	/** 所有省 */
	protected ProvinceModel[] mProvinceDatas;
	/** 所有省的名称 */
	protected String[] mProvineNames;
	/** key - 省编码, value - 市 */
	protected Map<String, CityModel[]> mCitisDatasMap = new HashMap<String, CityModel[]>();
	/** key - 省编码, value - 市名称 */
	protected Map<String, String[]> mCityNameMap = new HashMap<String, String[]>();
	/** key - 市编码, value - 区 */
	protected Map<String, DistrictModel[]> mDistrictDatasMap = new HashMap<String, DistrictModel[]>();
	/** key - 市编码, value - 区名称 */
	protected Map<String, String[]> mDistrictNameMap = new HashMap<String, String[]>();

	/** 当前选中的省市区 */
	protected String mCurrentProviceCode;
	protected String mCurrentProviceName;
	protected String mCurrentCityCode;
	protected String mCurrentCityName;
	protected String mCurrentDistrictCode;
	protected String mCurrentDistrictName;

	public CustomRegionSelectBoxBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 读取省市区数据
	 */
	protected void initProvinceDatas() {
		List<ProvinceModel> provinces = new ArrayList<ProvinceModel>();
		Map<String, List<CityModel>> cities = new LinkedHashMap<String, List<CityModel>>();
		Map<String, List<DistrictModel>> districts = new LinkedHashMap<String, List<DistrictModel>>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getResources().openRawResource(R.raw.region_data), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] cols = line.trim().split(",");
				if (cols.length < 2)
					continue;
				if (cols.length == 2) {
					provinces.add(new ProvinceModel(cols[0], cols[1]));
					cities.put(cols[0], new ArrayList<CityModel>());
				} else if (cities.containsKey(cols[2])) {
					cities.get(cols[2]).add(new CityModel(cols[0], cols[1]));
					districts.put(cols[0], new ArrayList<DistrictModel>());
				} else if (districts.containsKey(cols[2])) {
					districts.get(cols[2]).add(new DistrictModel(cols[0], cols[1]));
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mProvinceDatas = provinces.toArray(new ProvinceModel[0]);
		mProvineNames = new String[mProvinceDatas.length];
		for (int i = 0; i < mProvinceDatas.length; i++)
			mProvineNames[i] = mProvinceDatas[i].getName();
		for (Map.Entry<String, List<CityModel>> e : cities.entrySet()) {
			CityModel[] arr = e.getValue().toArray(new CityModel[0]);
			String[] names = new String[arr.length];
			for (int i = 0; i < arr.length; i++)
				names[i] = arr[i].getName();
			mCitisDatasMap.put(e.getKey(), arr);
			mCityNameMap.put(e.getKey(), names);
		}
		for (Map.Entry<String, List<DistrictModel>> e : districts.entrySet()) {
			DistrictModel[] arr = e.getValue().toArray(new DistrictModel[0]);
			String[] names = new String[arr.length];
			for (int i = 0; i < arr.length; i++)
				names[i] = arr[i].getName();
			mDistrictDatasMap.put(e.getKey(), arr);
			mDistrictNameMap.put(e.getKey(), names);
		}
	}
}
