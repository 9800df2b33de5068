/*
 * Serializable coupon bean. Every field is a plain slot that is set and read directly, so the
 * object can travel between screens and keep its chosen flag.
 */
package com.vallafen.model;

import java.io.Serializable;

/**
 * A coupon: its name, id, validity, description, list status, type, denomination in yuan, and
 * whether it is chosen.
 */
public class OrderInfo implements Serializable {
	/**
	 * Constant version id for Java serialization; changing it makes coupons serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String couponName;
	private String couponId;
	private String expireTime;
	private String description;
	private String startTime;
	/**
	 * Status and type are free text stored as given, and nothing here checks their values.
	 */
	private String status;
	private String type;
	/**
	 * Whole yuan in an int, so a coupon carries no fractional amount. The value is 0 when unset.
	 */
	private int denomination;
	/**
	 * Starts false and changes only through setChosen.
	 */
	private boolean chosen;

	public String getCouponName() {
		return couponName;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getDenomination() {
		return denomination;
	}

	public void setDenomination(int denomination) {
		this.denomination = denomination;
	}

	public boolean isChosen() {
		return chosen;
	}

	public void setChosen(boolean chosen) {
		this.chosen = chosen;
	}
}
