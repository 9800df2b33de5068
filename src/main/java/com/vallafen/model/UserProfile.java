package com.vallafen.model;

/**
 * A product, filled under user-profile names. Shared fields and their aliases:
 * nickname = name; address = partNumber (image); phone = offer price; email = list price;
 * channelId = uniqueID (productId); zipCode = SKU catentry id (singleSKUCatalogEntryID, skuId,
 * presale catentryId); realName = presale price; mobile = prePrice; token = price + prePrice;
 * birthday = buyerCount; district = xbuyspots; city = xgrade; province = xcomment;
 * title = xsalesamount; level = xunit; bankCard = comment count; avatar = listing description;
 * idCard = group price. loginType = xcity, payType = xitemtype, storeType = the city's channel
 * value, enabled = buyable, vip = hasSingleSKU.
 */
public class UserProfile {
	private String nickname;
	private String address;
	private String phone;
	private String email;
	private String channelId;
	private String zipCode;
	private String realName;
	private String mobile;
	private String token;
	private String birthday;
	private String district;
	private String city;
	private String province;
	private String title;
	private String level;
	private String bankCard;
	private String avatar;
	private String idCard;
	private String gender;
	private String preSaleId;
	private int loginType;
	private int payType;
	private int storeType;
	private boolean enabled;
	private boolean vip;

	/** The JSON key holding the product's store type in that city, e.g. "xchannel110". */
	public static String getChannelCode(String cityId) {
		return "xchannel" + cityId;
	}

	// In stock: buyable, and the city's channel key was present (storeType -1 means it was absent).
	public static boolean isEligible(UserProfile product) {
		return product.enabled && product.storeType >= 0;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getName() { return nickname; }
	public void setName(String name) { nickname = name; }
	public String getDescription() { return nickname; }

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPartNumber() { return address; }
	public void setPartNumber(String partNumber) { address = partNumber; }
	public String getImageUrl() { return address; }

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getOfferPrice() { return phone; }
	public void setOfferPrice(String offerPrice) { phone = offerPrice; }

	public void setEmail(String email) {
		this.email = email;
	}

	public String getListPrice() { return email; }
	public String getVersion() { return email; }

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getProductId() { return channelId; }

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCatentryId() { return zipCode; }
	public void setCatentryId(String catentryId) { zipCode = catentryId; }
	public String getCompany() { return zipCode; }

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getPrice() { return realName; }
	public void setPrice(String price) { realName = price; }

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getOrderPrice() { return mobile; }
	public void setPrePrice(String prePrice) { mobile = prePrice; }

	public void setToken(String token) {
		this.token = token;
	}

	public String getPayPrice() { return token; }
	public void setTotalPrice(String totalPrice) { token = totalPrice; }

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setBuyerCount(String buyerCount) { birthday = buyerCount; }

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getBuySpots() { return district; }

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getGrade() { return city; }

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCommentCount() { return province; }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSalesAmount() { return title; }

	public void setLevel(String level) {
		this.level = level;
	}

	public String getUnit() { return level; }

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
