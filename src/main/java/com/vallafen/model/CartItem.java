/*
 * Serializable bean shared by the cart, order, comment and return screens. Each alias setter
 * writes into a field that the plain setter also uses. A getter therefore returns the value from
 * whichever setter ran last. Nothing is converted, validated or combined.
 */
package com.vallafen.model;

import java.io.Serializable;

/**
 * An order or cart line. The same fields carry the cart, order, comment and return data; the
 * OrderItem names (OrderItem holds them as real fields) are one-line aliases:
 * thumbnail = productName, spec = partNumber, unit = productId, imageUrl = quantity as text,
 * detail = price, sku = orderItemId, skuName = orderItemPrice, shippingNote = isEnough,
 * inStock = replied, selected = checked, free = freeGift, weight = summed adjustments.
 * quantity (int) is returnAllNum and maxQuantity is num; region, label, barcode and tip are the
 * return screen's order id, time placed, returnStatus and field1.
 */
public class CartItem implements Serializable {
	/**
	 * Kept constant so that serialized items, for example in Intent extras, pass Java
	 * serialization's version check. Changing it makes earlier serialized forms fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String thumbnail;
	private String spec;
	private String unit;
	private String imageUrl;
	private String detail;
	private String sku;
	private String skuName;
	private String shippingNote;
	private String label;
	private String region;
	private String barcode;
	private String tip;
	/**
	 * Unset numbers stay 0 and unset flags stay false, and screens can't tell these apart from a
	 * real zero or false.
	 */
	private int quantity;
	private int maxQuantity;
	private double weight;
	/**
	 * The product is serialized with the item. A non-null SpecInfo must itself be Serializable, or
	 * writing the item throws NotSerializableException.
	 */
	private SpecInfo product;
	private boolean selected;
	private boolean free;
	private boolean enabled;
	private boolean onSale;
	private boolean inStock;

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setProductName(String productName) { thumbnail = productName; }

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public void setPartNumber(String partNumber) { spec = partNumber; }
	/**
	 * Shares spec with setPartNumber, so the later call decides. Example: setPartNumber("A") then
	 * setParentPartNumber("B") leaves getSpec() returning B.
	 */
	public void setParentPartNumber(String parentPartNumber) { spec = parentPartNumber; }

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setProductId(String productId) { unit = productId; }
	/**
	 * unit is shared the same way: the later of setProductId and setParentProductId wins.
	 */
	public void setParentProductId(String parentProductId) { unit = parentProductId; }

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/** The quantity as text; getImageUrl reads it. setQuantity(int) is the return count. */
	public void setQuantity(String quantity) { imageUrl = quantity; }

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setPrice(String price) { detail = price; }
	/**
	 * setPrice and setUnitPrice both write detail, so the later call wins.
	 */
	public void setUnitPrice(String unitPrice) { detail = unitPrice; }

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setOrderItemId(String orderItemId) { sku = orderItemId; }

	public void setSkuName(String skuName) {
		this.skuName = skuName;
	}

	public void setOrderItemPrice(String orderItemPrice) { skuName = orderItemPrice; }

	public String getShippingNote() {
		return shippingNote;
	}

	public void setShippingNote(String shippingNote) {
		this.shippingNote = shippingNote;
	}

	public void setIsEnough(String isEnough) { shippingNote = isEnough; }

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getMaxQuantity() {
		return maxQuantity;
	}

	public void setMaxQuantity(int maxQuantity) {
		this.maxQuantity = maxQuantity;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	/**
	 * Assigns rather than adds: setAdjustment(-5.0) then setAdjustment(-3.0) leaves weight at
	 * -3.0. Any summing has to happen before this call.
	 */
	public void setAdjustment(double adjustment) { weight = adjustment; }

	public SpecInfo getProduct() {
		return product;
	}

	public void setProduct(SpecInfo product) {
		this.product = product;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Writes the same flag as setSelected, so a checked row reads as selected.
	 */
	public void setChecked(boolean checked) { selected = checked; }

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public void setFreeGift(boolean freeGift) { free = freeGift; }

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isOnSale() {
		return onSale;
	}

	public void setOnSale(boolean onSale) {
		this.onSale = onSale;
	}

	public boolean isInStock() {
		return inStock;
	}

	/**
	 * The only setter that writes inStock, so isInStock reports the replied flag.
	 */
	public void setReplied(boolean replied) { inStock = replied; }
}
