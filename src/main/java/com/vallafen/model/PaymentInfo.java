/*
 * Serializable invoice bean of nine independent String fields. Each is stored and returned as
 * given, with no checks between them.
 */
package com.vallafen.model;

import java.io.Serializable;

/**
 * An invoice (ReceiptInfoActivity fills it; the submit screens send it): invoiceType is ""/"11"/"12"
 * (or a label in OrderDetailActivity), personOrCompany is "person" or "company", content is the
 * title or content; a company invoice adds the company, tax number, registered address and phone,
 * bank and account.
 */
public class PaymentInfo implements Serializable {
	/**
	 * Constant serialization version, so a serialized invoice reads back under this class as long
	 * as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Values such as "11" and "12" are stored unchanged as text, and "" stays distinct from null.
	 */
	private String invoiceType;
	private String personOrCompany;
	private String content;
	/**
	 * The company fields stay null unless set. Setting personOrCompany to "person" clears nothing
	 * here.
	 */
	private String taxNumber;
	private String companyName;
	private String registAddress;
	private String registTel;
	private String bankName;
	/**
	 * The account number is kept as a String, so leading zeros and long runs of digits survive
	 * unchanged.
	 */
	private String bankAccount;

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getPersonOrCompany() {
		return personOrCompany;
	}

	public void setPersonOrCompany(String personOrCompany) {
		this.personOrCompany = personOrCompany;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public void setTaxNumber(String taxNumber) {
		this.taxNumber = taxNumber;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getRegistAddress() {
		return registAddress;
	}

	public void setRegistAddress(String registAddress) {
		this.registAddress = registAddress;
	}

	public String getRegistTel() {
		return registTel;
	}

	public void setRegistTel(String registTel) {
		this.registTel = registTel;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}
}
