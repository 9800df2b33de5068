package com.vallafen.model;

import java.io.Serializable;

/**
 * An invoice (ReceiptInfoActivity fills it; the submit screens send it): payId = invoice kind
 * (""/"11"/"12", or a label in OrderDetailActivity), payType = person/company, amount = title or
 * content, payTime = tax number, payStatus = company, bankName = registered address,
 * cardNo = registered phone, transactionId = bank, payer = account.
 */
public class PaymentInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String payId;
	private String payType;
	private String amount;
	private String payTime;
	private String payStatus;
	private String bankName;
	private String cardNo;
	private String transactionId;
	private String payer;

	public String getPayId() {
		return payId;
	}

	public void setPayId(String payId) {
		this.payId = payId;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getPayer() {
		return payer;
	}

	public void setPayer(String payer) {
		this.payer = payer;
	}
}
