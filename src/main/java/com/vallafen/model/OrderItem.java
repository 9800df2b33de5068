/*
 * Serializable record of one line in an order, holding ids, product fields, prices, quantities,
 * return data and several flags, each reached through a getter and setter with no checks. Similar
 * data comes in different types: quantity is a string while num and maxNumber are ints, and
 * adjustment is a double beside string prices. Instances can be written with Java serialization,
 * so the field set and the version number below together decide whether stored copies still load.
 */
package com.vallafen.model;

import java.io.Serializable;

public class OrderItem implements Serializable {
	/**
	 * An explicit version ties the serialization check to this number instead of a computed hash;
	 * making incompatible field changes while keeping it can break reading of earlier serialized
	 * items.
	 */
	private static final long serialVersionUID = 2L;
	private String orderItemId;
	/**
	 * Flags named with an is prefix get accessors without it, such as isChecked and setChecked, so
	 * their bean property names drop the prefix.
	 */
	private boolean isChecked;
	private String partNumber;
	private String quantity;
	private String productName;
	private String productId;
	private double adjustment;
	private String orderItemPrice;
	private boolean isReply;
	private String unitPrice;
	private boolean isCommented;
	private String timePlaced;
	private String field;
	private String returnStatus;
	private int returnAllNum;
	/**
	 * This flag keeps is inside its own name, so its getter becomes isIsexpired.
	 */
	private boolean isexpired;
	private int num;
	private boolean freeGift;
	private String orderId;
	/**
	 * The ints and the double default to zero and the booleans to false until their setters run.
	 */
	private int maxNumber;
	
	public boolean isReply() {
		return isReply;
	}

	public void setReply(boolean isReply) {
		this.isReply = isReply;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public String getOrderItemId() {
		return orderItemId;
	}

	public void setOrderItemId(String orderItemId) {
		this.orderItemId = orderItemId;
	}

	public String getOrderItemPrice() {
		return orderItemPrice;
	}

	public void setOrderItemPrice(String orderItemPrice) {
		this.orderItemPrice = orderItemPrice;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}

	public boolean isCommented() {
		return isCommented;
	}

	public void setCommented(boolean isCommented) {
		this.isCommented = isCommented;
	}

	public String getTimePlaced() {
		return timePlaced;
	}

	public void setTimePlaced(String timePlaced) {
		this.timePlaced = timePlaced;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getReturnStatus() {
		return returnStatus;
	}

	public void setReturnStatus(String returnStatus) {
		this.returnStatus = returnStatus;
	}

	public int getReturnAllNum() {
		return returnAllNum;
	}

	public void setReturnAllNum(int returnAllNum) {
		this.returnAllNum = returnAllNum;
	}

	public boolean isIsexpired() {
		return isexpired;
	}

	public void setIsexpired(boolean isexpired) {
		this.isexpired = isexpired;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public boolean isFreeGift() {
		return freeGift;
	}

	public void setFreeGift(boolean freeGift) {
		this.freeGift = freeGift;
	}

	public double getAdjustment() {
		return adjustment;
	}

	public void setAdjustment(double adjustment) {
		this.adjustment = adjustment;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getMaxNumber() {
		return maxNumber;
	}

	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}
}
