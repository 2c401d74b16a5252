/*
 * Adds no state; subclassing ProvinceModel lets province-typed helpers also accept districts.
 */
package com.ralledor.android56.model;

/**
 * 区县：编码与名称
 */
public class DistrictModel extends ProvinceModel {

	public DistrictModel(String code, String name) {
		super(code, name);
	}
}
