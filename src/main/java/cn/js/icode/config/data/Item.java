/*
 * Serializable bean grouping four strings: a category, a parent code, an item code and an item
 * name, all null at first.
 */
package cn.js.icode.config.data;

import java.io.Serializable;

/**
 * 类型、产品等业务对象的常用信息
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	private String category = null;
	/**
	 * Holds a code only; no link to another object is kept here.
	 */
	private String parentCode = null;
	private String itemCode = null;
	private String itemName = null;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
}
