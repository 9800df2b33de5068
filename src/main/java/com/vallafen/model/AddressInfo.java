package com.vallafen.model;

/**
 * A group-buy row under address names (GroupBuyActivity, GroupBuyAdapter): province = tuanId,
 * city = partnumber, district = productName, street = tuanPrice, detail = listPrice,
 * postcode = discountPercent, contact = buyerCount.
 */
public class AddressInfo extends GroupItem {

	public String getProvince() { return getTuanId(); }
	public void setProvince(String province) { setTuanId(province); }
	public String getCity() { return getPartnumber(); }
	public void setCity(String city) { setPartnumber(city); }
	public String getDistrict() { return getProductName(); }
	public void setDistrict(String district) { setProductName(district); }
	public String getStreet() { return getTuanPrice(); }
	public void setStreet(String street) { setTuanPrice(street); }
	public String getDetail() { return getListPrice(); }
	public void setDetail(String detail) { setListPrice(detail); }
	public String getPostcode() { return getDiscountPercent(); }
	public void setPostcode(String postcode) { setDiscountPercent(postcode); }
	public String getContact() { return getBuyerCount(); }
	public void setContact(String contact) { setBuyerCount(contact); }
}
