/*
 * Serializable holder of one display string per order-tracking step, each with a getter and
 * setter, so a whole set of lines can be passed around as one object. The steps run from placing
 * through delivery and then through the cancel and refund path; model stands apart with a getter
 * only.
 */
package com.vallafen.model;

import java.io.Serializable;

/**
 * Order-tracking lines of an order item (OrderDetailActivity fills them, OrderDetailAdapter shows
 * them), one for each step from placing the order to the refund. Nothing sets model.
 */
public class SpecInfo implements Serializable {
	/**
	 * Fixed at 1 so a serialized copy still reads back after fields are added; change it only when
	 * older serialized forms must be rejected.
	 */
	private static final long serialVersionUID = 1L;
	private String placed;
	private String paid;
	private String packing;
	private String sent;
	private String onTheWay;
	private String received;
	private String cancelRequested;
	private String refundApproved;
	private String refunded;
	private String model;

	public String getPlaced() {
		return placed;
	}

	public void setPlaced(String placed) {
		this.placed = placed;
	}

	public String getPaid() {
		return paid;
	}

	public void setPaid(String paid) {
		this.paid = paid;
	}

	public String getPacking() {
		return packing;
	}

	public void setPacking(String packing) {
		this.packing = packing;
	}

	public String getSent() {
		return sent;
	}

	public void setSent(String sent) {
		this.sent = sent;
	}

	public String getOnTheWay() {
		return onTheWay;
	}

	public void setOnTheWay(String onTheWay) {
		this.onTheWay = onTheWay;
	}

	public String getReceived() {
		return received;
	}

	public void setReceived(String received) {
		this.received = received;
	}

	public String getCancelRequested() {
		return cancelRequested;
	}

	public void setCancelRequested(String cancelRequested) {
		this.cancelRequested = cancelRequested;
	}

	public String getRefundApproved() {
		return refundApproved;
	}

	public void setRefundApproved(String refundApproved) {
		this.refundApproved = refundApproved;
	}

	public String getRefunded() {
		return refunded;
	}

	public void setRefunded(String refunded) {
		this.refunded = refunded;
	}

	/**
	 * The only accessor for model, so on an instance built in code it returns null.
	 */
	public String getModel() {
		return model;
	}
}
