/*
 * Plain holder for the values a product display needs, such as image url, description, prices,
 * stock and comment figures, with a static factory that fills one sample. The factory needs a
 * Context because three text fields come from app string resources, while the rest are fixed
 * literals. Prices stay strings, while counts, rate and stock are ints and discount is a float.
 */
package com.vallafen.model;

import android.content.Context;

import com.android.geliapp.R;

public class Product {
	private String imgurl;
	private String description;
	private String price;
	private int number;
	private float discount;
	private int buynumber;

	private int comment_number;
	private String original_price;

	private String adv;
	private int comment_rate;
	/**
	 * has_stock is an int rather than a boolean; the sample sets it to 1.
	 */
	private int has_stock;
	private String sendto;

	public float getDiscount() {
		return discount;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

	public int getBuynumber() {
		return buynumber;
	}

	public void setBuynumber(int buynumber) {
		this.buynumber = buynumber;
	}

	public String getAdv() {
		return adv;
	}

	public void setAdv(String adv) {
		this.adv = adv;
	}

	public String getSendto() {
		return sendto;
	}

	public void setSendto(String sendto) {
		this.sendto = sendto;
	}

	public int getHas_stock() {
		return has_stock;
	}

	public void setHas_stock(int has_stock) {
		this.has_stock = has_stock;
	}

	public int getComment_rate() {
		return comment_rate;
	}

	public void setComment_rate(int comment_rate) {
		this.comment_rate = comment_rate;
	}

	public String getOriginal_price() {
		return original_price;
	}

	public void setOriginal_price(String original_price) {
		this.original_price = original_price;
	}

	public int getComment_number() {
		return comment_number;
	}

	public void setComment_number(int comment_number) {
		this.comment_number = comment_number;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Leaves every field at its default: null strings and zero numbers.
	 */
	public Product() {

	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/*
	 * this is just for testing
	 */
	public static Product getExample(Context context) {
		Product product = new Product();
		product.setImgurl("");
		product.setDescription(context.getString(R.string.test_product_des2));
		product.setPrice("3999.00");
		product.setNumber(1);

		// These fields are assigned directly, which works because the method is inside the class;
		// the effect is the same as calling the matching setters, which only assign.
		product.comment_number = 390;
		product.original_price = "4999.00";
		product.adv = context.getString(R.string.test_adv);
		product.comment_rate = 5;
		product.has_stock = 1;
		product.sendto = context.getString(R.string.test_sendto);

		product.buynumber = 399;
		// The double literal 8.5 is narrowed to the float field; 8.5 is exactly representable in
		// binary, so no precision is lost.
		product.discount = (float) 8.5;
		return product;
	}

}
