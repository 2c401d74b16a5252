/*
 * Holds an id and a display name set once in the constructor; toString returns only the name, so
 * dropdowns that render items by toString show it.
 */
package com.ralledor.android56;

import java.io.Serializable;

/**
 * 基础实体：编码与名称
 */
public class AtomicEntity implements Serializable {
	private String id;
	private String name;

	public AtomicEntity(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** 下拉框显示名称 */
	@Override
	public String toString() {
		return name;
	}
}
