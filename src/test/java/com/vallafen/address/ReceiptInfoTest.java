/*
 * Drives ReceiptInfoActivity through its invoice choices: no invoice, an ordinary invoice for a
 * person or a company, and a VAT invoice. Each case opens a fresh screen, fills fields with the
 * shared type helper and taps save. The screen checks one field at a time and toasts for the first
 * one that fails, so the tests fill fields in the screen's own checking order and expect the next
 * field's toast after each save.
 */
package com.vallafen.address;

import static com.vallafen.address.CreateAddressTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.ReceiptInfoActivity;
import com.vallafen.model.PaymentInfo;
import com.vallafen.utils.HttpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Invoice details, started by the submit screens without extras. */
public class ReceiptInfoTest extends AppTest {

	static Activity open() {
		return Robolectric.setupActivity(ReceiptInfoActivity.class);
	}

	/** Taps save; returns the receipt handed back, or null when a check stopped it with toast. */
	static PaymentInfo save(Activity a, String toast) {
		// The right action-bar button saves; a failed check must toast and leave the screen open.
		a.findViewById(R.id.actionbar_right).performClick();
		if (toast != null) {
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
			return null;
		}
		// On success the screen is finishing with code RESULT_CANCELED, and the receipt is read
		// from the 'receipt' extra of its result Intent.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		return (PaymentInfo) shadowOf(a).getResultIntent().getSerializableExtra("receipt");
	}

	@Test
	public void noneAndOrdinaryInvoices() {
		Activity a = open();
		assertEquals(View.GONE, a.findViewById(R.id.normal_layout).getVisibility());
		// With no invoice box ticked, the receipt's invoice type is empty as HttpUtil.isEmpty sees
		// it.
		assertTrue(HttpUtil.isEmpty(save(a, null).getInvoiceType()));

		a = open();
		a.findViewById(R.id.cb_normal).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.normal_layout).getVisibility());
		PaymentInfo r = save(a, null);
		// The ordinary box defaults to a person, giving type 11 and the person label as content.
		assertEquals("11", r.getInvoiceType());
		assertEquals("person", r.getPersonOrCompany());
		assertEquals("个人", r.getContent());

		a = open();
		a.findViewById(R.id.cb_normal).performClick();
		a.findViewById(R.id.cb_company).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.lo_company).getVisibility());
		// Both company fields empty give the combined toast; with the name typed next, the name
		// check fails before the tax number is checked.
		save(a, "请完善单位名称和纳税人识别号");
		type(a, R.id.et_company_name, "单位名称");
		type(a, R.id.nasuirenshibiehao, "91440400X");
		save(a, "单位名称只能包含中文和字母，且小于30位");
		type(a, R.id.et_company_name, "珠海某某公司");
		// Only the hyphen changes from the valid tax number, so it is the hyphen that the tax
		// check rejects.
		type(a, R.id.nasuirenshibiehao, "9144-0400");
		save(a, "纳税人识别号只能包含中文和字母和数字，且小于30位");
		type(a, R.id.nasuirenshibiehao, "91440400X");
		r = save(a, null);
		assertEquals("company", r.getPersonOrCompany());
		assertEquals("珠海某某公司", r.getContent());
		assertEquals("91440400X", r.getTaxNumber());
	}

	@Test
	public void vatInvoiceChecksEachField() {
		Activity a = open();
		a.findViewById(R.id.cb_sp).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sp_layout).getVisibility());
		// The arrays run in step: entry i types values[i] into ids[i] (0 types nothing) and then
		// expects toasts[i], the toast of the next field still empty, ending with the account.
		int[] ids = { 0, R.id.et_corporate_name, R.id.et_tax_number, R.id.et_register_address, R.id.et_register_mobile, R.id.et_open_bank };
		// The spaces around the company name are absent from the receipt's company name, which the
		// save must trim.
		String[] values = { null, " 珠海某某公司 ", "91440400X", "香洲区1号楼#2-3", "0756-1234567", "某某银行" };
		String[] toasts = { "公司名称只能包含中文和字母，且小于30位", "纳税人识别号只能包含中文和字母和数字，且小于30位", "注册地址只能包含中文和字母和数字，且小于30位",
				"注册电话输入有误", "开户银行只能包含中文，且小于十位", "开户账号只能包含数字，且小于20位" };
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != 0) type(a, ids[i], values[i]);
			save(a, toasts[i]);
		}
		type(a, R.id.et_open_account, "6222000011112222");
		PaymentInfo r = save(a, null);
		// Type 12 marks the VAT invoice, against 11 for the ordinary one.
		assertEquals("12", r.getInvoiceType());
		assertEquals("珠海某某公司", r.getCompanyName());
		assertEquals("91440400X", r.getTaxNumber());
		assertEquals("香洲区1号楼#2-3", r.getRegistAddress());
		assertEquals("0756-1234567", r.getRegistTel());
		assertEquals("某某银行", r.getBankName());
		assertEquals("6222000011112222", r.getBankAccount());
	}
}
