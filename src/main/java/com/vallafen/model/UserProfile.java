/*
 * Flat product record filled field by field, with every price, count and text kept as the String
 * it arrived as, so callers parse numbers themselves. The int and boolean fields hold flags.
 * storeType doubles as a presence marker that isEligible reads, and getChannelCode names the JSON
 * key it comes from for a city. Several getters return fields under other names, and the last
 * group of fields has setters only.
 */
package com.vallafen.model;

/**
 * A product, as the lists, the product detail, the group buy and the presale screens read it.
 * bankCard = comment count (lists and group buy; the detail's is commentCount); avatar = listing
 * description; idCard = group price; gender = group end time. loginType = xcity,
 * payType = xitemtype, storeType = the city's channel value, enabled = buyable,
 * vip = hasSingleSKU.
 */
public class UserProfile {
	private String name;
	private String partNumber;
	private String offerPrice;
	private String listPrice;
	private String productId;
	private String catentryId;
	private String price;
	private String prePrice;
	private String totalPrice;
	private String buyerCount;
	private String buySpots;
	private String grade;
	private String commentCount;
	private String salesAmount;
	private String unit;
	private String bankCard;
	private String avatar;
	private String idCard;
	private String gender;
	private String preSaleId;
	private int loginType;
	private int payType;
	/**
	 * Primitive fields default to 0 or false when their setter is never called, so an unset
	 * storeType reads as present (0), not as the -1 absence marker.
	 */
	private int storeType;
	private boolean enabled;
	private boolean vip;

	/** The JSON key holding the product's store type in that city, e.g. "xchannel110". */
	public static String getChannelCode(String cityId) {
		// Plain concatenation with no separator or padding: cityId "110" gives "xchannel110", and
		// a null cityId gives "xchannelnull".
		return "xchannel" + cityId;
	}

	// In stock: buyable, and the city's channel key was present (storeType -1 means it was absent).
	public static boolean isEligible(UserProfile product) {
		// Both conditions must hold: enabled true with storeType -1 gives false, enabled false
		// with storeType 2 gives false, and enabled true with storeType 0 gives true.
		return product.enabled && product.storeType >= 0;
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

	public String getOfferPrice() {
		return offerPrice;
	}

	public void setOfferPrice(String offerPrice) {
		this.offerPrice = offerPrice;
	}

	public String getListPrice() {
		return listPrice;
	}

	public void setListPrice(String listPrice) {
		this.listPrice = listPrice;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getCatentryId() {
		return catentryId;
	}

	public void setCatentryId(String catentryId) {
		this.catentryId = catentryId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Returns prePrice, the field written by setPrePrice; no getter carries the prePrice name.
	 */
	public String getOrderPrice() { return prePrice; }

	public void setPrePrice(String prePrice) {
		this.prePrice = prePrice;
	}

	/**
	 * Returns totalPrice, the field written by setTotalPrice.
	 */
	public String getPayPrice() { return totalPrice; }

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getBuyerCount() {
		return buyerCount;
	}

	public void setBuyerCount(String buyerCount) {
		this.buyerCount = buyerCount;
	}

	public String getBuySpots() {
		return buySpots;
	}

	public void setBuySpots(String buySpots) {
		this.buySpots = buySpots;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	public String getSalesAmount() {
		return salesAmount;
	}

	public void setSalesAmount(String salesAmount) {
		this.salesAmount = salesAmount;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getBankCard() {
		return bankCard;
	}

	public void setBankCard(String bankCard) {
		this.bankCard = bankCard;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	/**
	 * From here on the fields have setters only; of them, only enabled and storeType are read in
	 * this class, and only by isEligible.
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setPreSaleId(String preSaleId) {
		this.preSaleId = preSaleId;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public void setStoreType(int storeType) {
		this.storeType = storeType;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}
}
