package com.vallafen.model;

import java.util.List;

/**
 * A comment. On the comment screen: minPrice, maxPrice and discount = package, deliver and
 * service grades, unit = content, category = reply. In the product's comment list the aliases
 * fill price = averageGrade, code = userName, name = commentTime, unit = content,
 * category = replyContent (null when there is none), tags = image URLs.
 */
public class ProductDetail {
	private double minPrice;
	private double maxPrice;
	private double discount;
	private double price;
	private String unit;
	private String category;
	private String code;
	private String name;
	private List<String> tags;

	public double getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}

	public double getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(double maxPrice) {
		this.maxPrice = maxPrice;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public double getPrice() {
		return price;
	}

	public void setAverageGrade(double averageGrade) { price = averageGrade; }

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setContent(String content) { unit = content; }

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setReplyContent(String replyContent) { category = replyContent; }

	public String getCode() {
		return code;
	}

	public void setUserName(String userName) { code = userName; }

	public String getName() {
		return name;
	}

	public void setCommentTime(String commentTime) { name = commentTime; }

	public List<String> getTags() {
		return tags;
	}

	public void setImageUrls(List<String> imageUrls) { tags = imageUrls; }
}
