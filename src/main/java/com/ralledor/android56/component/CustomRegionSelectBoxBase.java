/*
 * Base layout for province, city and district pickers. initProvinceDatas parses a raw resource
 * into structures that subclasses read to fill their selectors. Provinces form an array in file
 * order, cities are looked up by province code and districts by city code, each with a name array
 * at matching indexes. The mCurrent* selection fields are left for subclasses to maintain.
 */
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
				// A blank line splits into one empty column and is skipped.
				String[] cols = line.trim().split(",");
				if (cols.length < 2)
					continue;
				// Two columns make a province; longer lines are classified by which map already
				// holds the parent code. Parents must come before their children in the file, so
				// "C1,City,P1" becomes a city only if "P1,Province" was read earlier. A line whose
				// parent is unknown is dropped.
				if (cols.length == 2) {
					provinces.add(new ProvinceModel(cols[0], cols[1]));
					// Every province and city gets an empty bucket up front, so a region without
					// children maps to an empty array instead of being absent.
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
			// A read failure keeps the lines parsed before it, and the arrays below are still
			// built from them.
			e.printStackTrace();
		}
		mProvinceDatas = provinces.toArray(new ProvinceModel[0]);
		mProvineNames = names(mProvinceDatas);
		for (Map.Entry<String, List<CityModel>> e : cities.entrySet()) {
			mCitisDatasMap.put(e.getKey(), e.getValue().toArray(new CityModel[0]));
			mCityNameMap.put(e.getKey(), names(mCitisDatasMap.get(e.getKey())));
		}
		for (Map.Entry<String, List<DistrictModel>> e : districts.entrySet()) {
			mDistrictDatasMap.put(e.getKey(), e.getValue().toArray(new DistrictModel[0]));
			mDistrictNameMap.put(e.getKey(), names(mDistrictDatasMap.get(e.getKey())));
		}
	}

	/**
	 * Takes ProvinceModel[] so city and district arrays also fit, since they are arrays of its
	 * subclasses.
	 */
	private static String[] names(ProvinceModel[] regions) {
		String[] names = new String[regions.length];
		for (int i = 0; i < regions.length; i++)
			names[i] = regions[i].getName();
		return names;
	}
}
