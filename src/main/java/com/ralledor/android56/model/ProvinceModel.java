/*
 * A code and name pair set once in the constructor, and the base type shared by the city and
 * district models.
 */
package com.ralledor.android56.model;

/**
 * 省份：编码与名称(城市、区县同此)
 */
public class ProvinceModel {
	private String code;
	private String name;

	public ProvinceModel(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
