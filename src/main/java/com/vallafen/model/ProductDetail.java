/*
 * Plain comment bean whose fields are independent. A grade the caller never sets reads 0.0, and a
 * text field it never sets reads null.
 */
package com.vallafen.model;

import java.util.List;

/**
 * A comment: the comment screen fills the three grades, the content and the reply; the product's
 * comment list the average grade, user name, comment time, content, reply (null when there is
 * none) and image URLs.
 */
public class ProductDetail {
	/**
	 * Grades are doubles, so a half value such as 4.5 is kept as given.
	 */
	private double packageGrade;
	private double deliverGrade;
	private double serviceGrade;
	/**
	 * Stored, not computed: averageGrade is not derived from the three grades above.
	 */
	private double averageGrade;
	private String content;
	/**
	 * Null means there is no reply, so display code has to check before showing it.
	 */
	private String replyContent;
	private String userName;
	/**
	 * commentTime is text as received; nothing here parses or orders it.
	 */
	private String commentTime;
	/**
	 * The list reference is stored as passed, so later changes the caller makes to that list show
	 * here too.
	 */
	private List<String> imageUrls;

	public double getPackageGrade() {
		return packageGrade;
	}

	public void setPackageGrade(double packageGrade) {
		this.packageGrade = packageGrade;
	}

	public double getDeliverGrade() {
		return deliverGrade;
	}

	public void setDeliverGrade(double deliverGrade) {
		this.deliverGrade = deliverGrade;
	}

	public double getServiceGrade() {
		return serviceGrade;
	}

	public void setServiceGrade(double serviceGrade) {
		this.serviceGrade = serviceGrade;
	}

	public double getAverageGrade() {
		return averageGrade;
	}

	public void setAverageGrade(double averageGrade) {
		this.averageGrade = averageGrade;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}
}
