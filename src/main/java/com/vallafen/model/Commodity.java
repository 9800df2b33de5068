/*
 * Mutable holder for one product listing's values, read and written only through getter and setter
 * pairs, with no checks or conversions. Prices, counts and the end time are kept as strings
 * exactly as set, so any parsing or formatting happens in the callers. Because it extends
 * UserProfile, a Commodity can be passed wherever a UserProfile is expected, and getOfferPrice
 * gives that view the same xofferprice value that getXofferprice returns.
 */
package com.vallafen.model;

public class Commodity extends UserProfile {

	/**
	 * String prices read as null until set, and comparing or summing them needs parsing by the
	 * caller.
	 */
	private String presalePrice;
	private String catentryId;
	/**
	 * The two booleans default to false, so an unset commodity reads as not buyable and not
	 * single-SKU.
	 */
	private boolean buyable;
	private String xofferprice;
	private String xlistprice;
	/**
	 * name and uniqueId get their own private fields and accessors in this class.
	 */
	private String name;
	private String prePrice;
	private String price;
	private String partNumber;
	private boolean hasSingleSKU;
	private String uniqueId;
	private String xgrade;
	private String xcomment;
	private String xbuyspots;
	private String skuId;
	private String buyerCount;
	private String endTime;
	private String tuanPrice;
	private String commentCount;
	/**
	 * The only numeric field; it reads 0 until setXcity is called.
	 */
	private int xcity;

	public String getPresalePrice() {
		return presalePrice;
	}

	public void setPresalePrice(String presalePrice) {
		this.presalePrice = presalePrice;
	}
	
	public String getCatentryId() {
		return catentryId;
	}
	public void setCatentryId(String catentryId) {
		this.catentryId = catentryId;
	}
	public String getPrePrice() {
		return prePrice;
	}
	public void setPrePrice(String prePrice) {
		this.prePrice = prePrice;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public boolean isBuyable() {
		return buyable;
	}
	public void setBuyable(boolean buyable) {
		this.buyable = buyable;
	}
	public String getXofferprice() {
		return xofferprice;
	}
	public void setXofferprice(String xofferprice) {
		this.xofferprice = xofferprice;
	}
	public String getXlistprice() {
		return xlistprice;
	}
	public void setXlistprice(String xlistprice) {
		this.xlistprice = xlistprice;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPartNumber() {
		return partNumber;
	}
	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}
	public boolean isHasSingleSKU() {
		return hasSingleSKU;
	}
	public void setHasSingleSKU(boolean hasSingleSKU) {
		this.hasSingleSKU = hasSingleSKU;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getXgrade() {
		return xgrade;
	}

	public void setXgrade(String xgrade) {
		this.xgrade = xgrade;
	}

	public String getXcomment() {
		return xcomment;
	}

	public void setXcomment(String xcomment) {
		this.xcomment = xcomment;
	}

	public String getXbuyspots() {
		return xbuyspots;
	}

	public void setXbuyspots(String xbuyspots) {
		this.xbuyspots = xbuyspots;
	}

	public String getSkuId() {
		return skuId;
	}

	public void setSkuId(String skuId) {
		this.skuId = skuId;
	}

	public String getBuyerCount() {
		return buyerCount;
	}

	public void setBuyerCount(String buyerCount) {
		this.buyerCount = buyerCount;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getTuanPrice() {
		return tuanPrice;
	}

	public void setTuanPrice(String tuanPrice) {
		this.tuanPrice = tuanPrice;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	public int getXcity() {
		return xcity;
	}

	public void setXcity(int xcity) {
		this.xcity = xcity;
	}
	

	/** ProductListAdapter reads a product row as a UserProfile: image, name and price. */
	public String getOfferPrice() {
		// Returns the same field as getXofferprice, so setting xofferprice changes both readings;
		// there is no separate offer-price field.
		return xofferprice;
	}
}
