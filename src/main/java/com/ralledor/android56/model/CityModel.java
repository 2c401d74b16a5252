/*
 * Adds no state; subclassing ProvinceModel lets province-typed helpers accept cities.
 */
package com.ralledor.android56.model;

/**
 * 城市：编码与名称
 */
public class CityModel extends ProvinceModel {

	public CityModel(String code, String name) {
		super(code, name);
	}
}
