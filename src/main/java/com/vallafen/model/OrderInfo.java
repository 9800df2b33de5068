package com.vallafen.model;

import java.io.Serializable;

/**
 * A coupon: orderId = couponName, status = couponId, payTime = expiry, orderNo = description,
 * createTime = start, amount = list status, remark = type, quantity = denomination in yuan,
 * paid = chosen. setCouponName, setCouponId and setType are aliases.
 */
public class OrderInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String orderId;
	private String status;
	private String payTime;
	private String orderNo;
	private String createTime;
	private String amount;
	private String remark;
	private int quantity;
	private boolean paid;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setCouponName(String couponName) { orderId = couponName; }

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCouponId(String couponId) { status = couponId; }

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmount() {
		return amount;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setType(String type) { remark = type; }

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public boolean isPaid() {
		return paid;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}
}
