/*
 * Plain bean of six independent Strings with no aliases. Each getter returns what its setter
 * stored, and null until set.
 */
package com.vallafen.model;

/**
 * A points line (ScoreActivity, ScoreAdapter): receiver = point, postcode = description,
 * note = time, address = type ("0" shows a minus sign), phone = couponId, province = orderId.
 */
public class ShippingInfo {
	/**
	 * The point amount stays a String, so no arithmetic happens here.
	 */
	private String receiver;
	private String postcode;
	private String note;
	/**
	 * Kept as text; the minus sign for type "0" is added when displayed and is not stored.
	 */
	private String address;
	private String phone;
	private String province;

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setProvince(String province) {
		this.province = province;
	}
}
