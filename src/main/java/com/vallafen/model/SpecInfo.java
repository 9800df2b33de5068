package com.vallafen.model;

import java.io.Serializable;

/**
 * Order-tracking lines of an order item (OrderDetailActivity fills them, OrderDetailAdapter shows
 * them): name = created, value = paid, unit = packing, image = sent, color = on the way,
 * size = received, weight = cancel asked, origin = refund approved, brand = refunded.
 * Nothing sets model.
 */
public class SpecInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;
	private String unit;
	private String image;
	private String color;
	private String size;
	private String weight;
	private String origin;
	private String brand;
	private String model;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}
}
