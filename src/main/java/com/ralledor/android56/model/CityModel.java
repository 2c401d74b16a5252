package com.ralledor.android56.model;

/**
 * 城市：编码与名称
 */
public class CityModel {
	private String code;
	private String name;

	public CityModel(String code, String name) {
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
