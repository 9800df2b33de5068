/*
 * Serializable address bean whose names and ids come in parallel pairs for province, city, region
 * and village. No field is derived from another, so a caller changing a region name must set its
 * id too.
 */
package com.vallafen.model;

import java.io.Serializable;

/**
 * A delivery address: the region names and ids, the street address (smallAddress), the consignee and
 * the mobile; isPrimary is "1" for the default address, "0" otherwise.
 */
public class ProductInfo implements Serializable {
	/**
	 * Constant serialization version; keeping it fixed lets serialized addresses read back while
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String province;
	private String city;
	private String region;
	/**
	 * The street part alone; no getter here joins it with the region names.
	 */
	private String smallAddress;
	private String village;
	private String mobile;
	private String consignee;
	private String addressId;
	/**
	 * A String, not a boolean. Compare with "1".equals(getIsPrimary()) so that a null value reads
	 * as not primary.
	 */
	private String isPrimary;
	/**
	 * Stored as text, which keeps any leading zeros in a postal code.
	 */
	private String zipCode;
	/**
	 * Ids are Strings kept apart from the names: setProvince("x") leaves provinceId unchanged.
	 */
	private String provinceId;
	private String cityId;
	private String regionId;
	private String villageId;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getSmallAddress() {
		return smallAddress;
	}

	public void setSmallAddress(String smallAddress) {
		this.smallAddress = smallAddress;
	}

	public String getVillage() {
		return village;
	}

	public void setVillage(String village) {
		this.village = village;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getAddressId() {
		return addressId;
	}

	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}

	public String getIsPrimary() {
		return isPrimary;
	}

	public void setIsPrimary(String isPrimary) {
		this.isPrimary = isPrimary;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public String getVillageId() {
		return villageId;
	}

	public void setVillageId(String villageId) {
		this.villageId = villageId;
	}
}
