/*
 * Holds one tuan listing as strings: part number, tuan id, product name, two prices, a discount
 * percent and a buyer count, each set and read through plain accessors.
 */
package com.vallafen.model;

public class GroupItem {
	private String partnumber;
	private String tuanId;
	private String productName;
	/**
	 * Prices, discount and buyer count are stored as text, so null means unset and any arithmetic
	 * needs parsing by the caller.
	 */
	private String tuanPrice;
	private String listPrice;
	private String discountPercent;
	private String buyerCount;

	public String getTuanId() {
		return tuanId;
	}

	public void setTuanId(String tuanId) {
		this.tuanId = tuanId;
	}

	public String getPartnumber() {
		return partnumber;
	}

	/**
	 * These accessors keep the lower-case spelling partnumber, unlike the partNumber accessors of
	 * Commodity and OrderItem.
	 */
	public void setPartnumber(String partnumber) {
		this.partnumber = partnumber;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getTuanPrice() {
		return tuanPrice;
	}

	public void setTuanPrice(String tuanPrice) {
		this.tuanPrice = tuanPrice;
	}

	public String getListPrice() {
		return listPrice;
	}

	public void setListPrice(String listPrice) {
		this.listPrice = listPrice;
	}

	public String getDiscountPercent() {
		return discountPercent;
	}

	public void setDiscountPercent(String discountPercent) {
		this.discountPercent = discountPercent;
	}

	public String getBuyerCount() {
		return buyerCount;
	}

	public void setBuyerCount(String buyerCount) {
		this.buyerCount = buyerCount;
	}

}
