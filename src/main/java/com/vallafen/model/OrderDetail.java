/*
 * Plain bean for one order and its CartItem lines. The extra getters only return stored fields
 * under other names, with no computation.
 */
package com.vallafen.model;

import java.util.List;

/**
 * An order row (OrderActivity, OrderListFragment; OrderAdapter, OrderCardAdapter):
 * createdAt = TIMEPLACED or openTime, totalPrice = TOTALPRODUCT, totalAdjust = TOTALADJUSTMENT,
 * presale marks a presale order. getTime, getPresaleTime (createdAt) and getTotalProduct are aliases.
 */
public class OrderDetail {
	private String orderId;
	private String preTime;
	private String status;
	/**
	 * The count is kept as text, as given, and is not derived from items.size().
	 */
	private String productCount;
	private String createdAt;
	private String promotionId;
	private String hasOpened;
	private String storeEntId;
	/**
	 * Unset amounts read as 0.0. Adjustments are kept apart from totalPrice and never folded into
	 * it here.
	 */
	private double totalPrice;
	private double totalAdjust;
	private double pointsDiscount;
	/**
	 * False until setPresale(true) is called.
	 */
	private boolean presale;
	/**
	 * The list is held by reference and is null until setItems runs, so callers that iterate it
	 * need a null check.
	 */
	private List<CartItem> items;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPreTime() {
		return preTime;
	}

	public void setPreTime(String preTime) {
		this.preTime = preTime;
	}

	/**
	 * getTime returns preTime, and getPresaleTime returns createdAt. getPresaleTime therefore
	 * follows setCreatedAt, not setPreTime.
	 */
	public String getTime() { return preTime; }
	public String getPresaleTime() { return createdAt; }

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getProductCount() {
		return productCount;
	}

	public void setProductCount(String productCount) {
		this.productCount = productCount;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getHasOpened() {
		return hasOpened;
	}

	public void setHasOpened(String hasOpened) {
		this.hasOpened = hasOpened;
	}

	public void setStoreEntId(String storeEntId) {
		this.storeEntId = storeEntId;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	/**
	 * Same value as getTotalPrice; no adjustment is applied.
	 */
	public double getTotalProduct() { return totalPrice; }

	public double getTotalAdjust() {
		return totalAdjust;
	}

	public void setTotalAdjust(double totalAdjust) {
		this.totalAdjust = totalAdjust;
	}

	public void setPointsDiscount(double pointsDiscount) {
		this.pointsDiscount = pointsDiscount;
	}

	public boolean isPresale() {
		return presale;
	}

	public void setPresale(boolean presale) {
		this.presale = presale;
	}

	public List<CartItem> getItems() {
		return items;
	}

	public void setItems(List<CartItem> items) {
		this.items = items;
	}
}
