package com.ralledor.android56.model;

/**
 * 区县：编码与名称
 */
public class DistrictModel {
	private String code;
	private String name;

	public DistrictModel(String code, String name) {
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
