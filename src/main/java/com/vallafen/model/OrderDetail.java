package com.vallafen.model;

import java.util.List;

/**
 * An order row (OrderActivity, OrderListFragment; OrderAdapter, OrderCardAdapter):
 * coverImage = orderId, status = preTime, createdAt = TIMEPLACED or openTime, title = status code, code = productNum,
 * totalPrice = TOTALPRODUCT, discountRate = TOTALADJUSTMENT, checked = presale order.
 * getOrderId, getTime, getPresaleTime (createdAt), getTotalProduct and getTotalAdjust are aliases.
 */
public class OrderDetail {
	private String coverImage;
	private String status;
	private String title;
	private String code;
	private String createdAt;
	private String updatedAt;
	private String remark;
	private String tag;
	private double totalPrice;
	private double discountRate;
	private double weight;
	private boolean checked;
	private List<CartItem> items;

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public String getOrderId() { return coverImage; }

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTime() { return status; }
	public String getPresaleTime() { return createdAt; }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public double getTotalProduct() { return totalPrice; }

	public double getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(double discountRate) {
		this.discountRate = discountRate;
	}

	public double getTotalAdjust() { return discountRate; }

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public List<CartItem> getItems() {
		return items;
	}

	public void setItems(List<CartItem> items) {
		this.items = items;
	}
}
