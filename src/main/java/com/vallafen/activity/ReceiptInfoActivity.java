/*
 * Lets the user pick no invoice, a normal invoice or a special invoice, fill in its details, and
 * return the choice to the caller. Each invoice-type checkbox behaves like one button of a radio
 * group: its click handler sets the type on the shared PaymentInfo, shows the matching layout,
 * unticks the other boxes and saves the type to preferences. The personal and company boxes do the
 * same for the normal invoice's title. The save button validates only the fields of the current
 * type, copies them into the PaymentInfo and preferences, and finishes with the PaymentInfo as the
 * "receipt" extra.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.geliapp.R;
import com.vallafen.model.PaymentInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

/**
 * Invoice settings: invoiceType "" means none, "11" the normal layout and "12" the special one; the
 * choice is also stored as receiptType.
 */
public class ReceiptInfoActivity extends BaseActivity {

    private View normalLayout;
    private View spLayout;
    private CheckBox cbNo;
    private CheckBox cbNormal;
    private CheckBox cbSp;
    private CheckBox cbPersonal;
    private CheckBox cbCompany;
    /**
     * Built in onCreate and filled by the click handlers and the save handler; this same instance
     * is put in the result intent.
     */
    private PaymentInfo receipt;
    
    private EditText etCompanyName;
    private EditText etCorporateName;
    private EditText etTaxNumber;
    private EditText etRegisterAddress;
    private EditText etRegisterMobile;
    private EditText etOpenBank;
    private EditText etOpenAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_info_layout);
        setActionBarTitle(getString(R.string.receipt_info));
        receipt = new PaymentInfo();
        initViews();
        // setChecked does not fire the OnClickListener, so this only ticks the box; invoiceType and
        // receiptType are not changed here.
        cbNo.setChecked(true);
    }

    private void initViews() {
        etCompanyName = (EditText) findViewById(R.id.et_company_name);
        etCorporateName = (EditText) findViewById(R.id.et_corporate_name);
        etTaxNumber = (EditText) findViewById(R.id.et_tax_number);
        etRegisterAddress = (EditText) findViewById(R.id.et_register_address);
        etRegisterMobile = (EditText) findViewById(R.id.et_register_mobile);
        etOpenBank = (EditText) findViewById(R.id.et_open_bank);
        etOpenAccount = (EditText) findViewById(R.id.et_open_account);
        
        Button saveButton = (Button) findViewById(R.id.actionbar_right);
        saveButton.setText(getString(R.string.save));
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // invoiceType is set only by the type checkbox handlers, so until one of them is
                // clicked it keeps PaymentInfo's initial value.
                if ("11".equals(receipt.getInvoiceType())) {
                	// The branch is chosen by checkbox state, not by personOrCompany, so the
                	// default ticked personal box leads to the personal branch.
                	if(cbCompany.isChecked()){
//        				公司发票
        				receipt.setPersonOrCompany("company");
        				String name = etCompanyName.getText().toString();
        				// The tax number here comes from a different field than etTaxNumber, which
        				// is the one the special invoice reads.
        				String taxNum = ((EditText)findViewById(R.id.nasuirenshibiehao)).getText().toString();
        				if(HttpUtil.isEmpty(name) || HttpUtil.isEmpty(taxNum)){
        					HttpUtil.showToast(ReceiptInfoActivity.this, "请完善单位名称和纳税人识别号");
        					return;
        				}
        				// The name is not trimmed, so "Acme Ltd" fails because of its space. The
        				// check accepts 1 to 30 CJK ideographs or Latin letters. A name equal to
        				// the literal in the second test, after trimming, is also rejected.
        				if(!name.matches("[\u4e00-\u9fa5a-zA-Z]{1,30}") || name.trim().equals("单位名称")){
        					HttpUtil.showToast(ReceiptInfoActivity.this, "单位名称只能包含中文和字母，且小于30位");
        					return;
        				}
        				// Same ranges plus digits, 1 to 30 characters; for example, "91AB1234"
        				// passes.
        				if(!taxNum.matches("[\u4e00-\u9fa5a-zA-Z0-9]{1,30}")){
        					HttpUtil.showToast(ReceiptInfoActivity.this, "纳税人识别号只能包含中文和字母和数字，且小于30位");
        					return;
        				}
        				
        				// Company name is carried in content and tax number in taxNumber.
        				receipt.setContent(name);
        				receipt.setTaxNumber(taxNum);
        				SharedPrefs.putPreference(ReceiptInfoActivity.this, "InvoiceContent", name);
        				// The tax number shares the "UserNumber" key with the special invoice, so
        				// saving either type overwrites the value the other one stored.
        				SharedPrefs.putPreference(ReceiptInfoActivity.this, "UserNumber", taxNum);
        			}else{
//        				个人发票
        				String personalTitle = ((EditText) findViewById(R.id.et_personal)).getText().toString();
        				if (HttpUtil.isEmpty(personalTitle)) {
        					// An empty title falls back to the default literal, so a personal
        					// invoice always carries non-empty content.
        					personalTitle = "个人";
        				}
        				receipt.setContent(personalTitle);
        				receipt.setPersonOrCompany("person");
        				SharedPrefs.putPreference(ReceiptInfoActivity.this, "InvoiceContent", personalTitle);
        			}
        		}
                else if ("12".equals(receipt.getInvoiceType())) {
                    // Special-invoice fields are trimmed before checking. The checks run in order,
                    // and the first failure shows its toast and returns before anything is copied
                    // or saved.
                    String company = etCorporateName.getText().toString().trim();
                    if (!company.matches("[\u4e00-\u9fa5a-zA-Z]{1,30}")) {
                        HttpUtil.showToast(ReceiptInfoActivity.this, "公司名称只能包含中文和字母，且小于30位");
                        return;
                    }
                    String taxNum = etTaxNumber.getText().toString().trim();
                    if (!taxNum.matches("[\u4e00-\u9fa5a-zA-Z0-9]{1,30}")) {
                        HttpUtil.showToast(ReceiptInfoActivity.this, "纳税人识别号只能包含中文和字母和数字，且小于30位");
                        return;
                    }
                    String registerAddress = etRegisterAddress.getText().toString().trim();
                    // Besides CJK ideographs, letters and digits, the address may contain '#' and
                    // '-'; for example, "5#-201" passes, while any space fails.
                    if (!registerAddress.matches("[\u4e00-\u9fa5a-zA-Z0-9#-]{1,30}")) {
                        HttpUtil.showToast(ReceiptInfoActivity.this, "注册地址只能包含中文和字母和数字，且小于30位");
                        return;
                    }
                    String phoneNum = etRegisterMobile.getText().toString().trim();
                    // The number passes if either HttpUtil pattern matches it.
                    if (!(phoneNum.matches(HttpUtil.phoneRegex) || phoneNum.matches(HttpUtil.numberRegex))) {
                        HttpUtil.showToast(ReceiptInfoActivity.this, "注册电话输入有误");
                        return;
                    }
                    String bankName = etOpenBank.getText().toString().trim();
                    // Accepts 1 to 10 CJK ideographs only; any Latin letter or digit fails.
                    if (!bankName.matches("[\u4e00-\u9fa5]{1,10}")) {
                        HttpUtil.showToast(ReceiptInfoActivity.this, "开户银行只能包含中文，且小于十位");
                        return;
                    }
                    String bankAccount = etOpenAccount.getText().toString().trim();
                    // Accepts 1 to 20 ASCII digits, so "6222 0000" fails because of its space.
                    if (!bankAccount.matches("[0-9]{1,20}")) {
                        HttpUtil.showToast(ReceiptInfoActivity.this, "开户账号只能包含数字，且小于20位");
                        return;
                    }

                    receipt.setCompanyName(company);
                    receipt.setTaxNumber(taxNum);
                    receipt.setRegistAddress(registerAddress);
                    receipt.setRegistTel(phoneNum);
                    receipt.setBankName(bankName);
                    receipt.setBankAccount(bankAccount);

                    // Preference keys do not all match the setters; for example, the account
                    // number is stored under "BankNum".
                    SharedPrefs.putPreference(ReceiptInfoActivity.this, "CompanyName", company);
                    SharedPrefs.putPreference(ReceiptInfoActivity.this, "UserNumber", taxNum);
                    SharedPrefs.putPreference(ReceiptInfoActivity.this, "RegistAddress", registerAddress);
                    SharedPrefs.putPreference(ReceiptInfoActivity.this, "RegistTel", phoneNum);
                    SharedPrefs.putPreference(ReceiptInfoActivity.this, "BankName", bankName);
                    SharedPrefs.putPreference(ReceiptInfoActivity.this, "BankNum", bankAccount);
                }
                // Any other invoiceType, including "", skips all checks. The receipt extra is sent with
                // RESULT_CANCELED, so the caller has to read it without relying on RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("receipt", receipt);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        normalLayout = findViewById(R.id.normal_layout);
        spLayout = findViewById(R.id.sp_layout);
        cbNo = (CheckBox) findViewById(R.id.cb_no);
        cbNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty string stands for the no-invoice choice.
                receipt.setInvoiceType("");
                normalLayout.setVisibility(View.GONE);
                spLayout.setVisibility(View.GONE);
                cbNormal.setChecked(false);
                cbSp.setChecked(false);
                SharedPrefs.putPreference(ReceiptInfoActivity.this, "receiptType", "");
                // Re-ticked last because clicking an already ticked box toggles it off before this
                // handler runs, and the chosen box must stay ticked.
                cbNo.setChecked(true);
            }
        });
        cbNormal = (CheckBox) findViewById(R.id.cb_normal);
        cbNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticked first for the same reason: a second click would otherwise leave the
                // chosen type unticked.
                cbNormal.setChecked(true);
                receipt.setInvoiceType("11");
                normalLayout.setVisibility(View.VISIBLE);
                spLayout.setVisibility(View.GONE);
                cbNo.setChecked(false);
                cbSp.setChecked(false);
                SharedPrefs.putPreference(ReceiptInfoActivity.this, "receiptType", "11");
            }
        });
        cbSp = (CheckBox) findViewById(R.id.cb_sp);
        cbSp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbSp.setChecked(true);
                receipt.setInvoiceType("12");
                normalLayout.setVisibility(View.GONE);
                spLayout.setVisibility(View.VISIBLE);
                cbNo.setChecked(false);
                cbNormal.setChecked(false);
                SharedPrefs.putPreference(ReceiptInfoActivity.this, "receiptType", "12");
            }
        });
        cbPersonal = (CheckBox) findViewById(R.id.cb_personal);
        cbPersonal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cbPersonal.setChecked(true);
				cbCompany.setChecked(false);
				// Shows the personal-title section and hides the company fields; the save handler
				// reads whichever section matches the ticked box.
				findViewById(R.id.lo_personal).setVisibility(View.VISIBLE);
				findViewById(R.id.lo_company).setVisibility(View.GONE);
				receipt.setPersonOrCompany("person");
				// Both the PaymentInfo and the preference get "person"; the save handler also sets
				// personOrCompany from the checkbox state.
				SharedPrefs.putPreference(ReceiptInfoActivity.this, "receiptIsPerson", "person");
			}
		});
        cbCompany = (CheckBox) findViewById(R.id.cb_company);
        cbCompany.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cbCompany.setChecked(true);
				cbPersonal.setChecked(false);
				receipt.setPersonOrCompany("company");
				findViewById(R.id.lo_personal).setVisibility(View.GONE);
				findViewById(R.id.lo_company).setVisibility(View.VISIBLE);
				SharedPrefs.putPreference(ReceiptInfoActivity.this, "receiptIsPerson", "company");
			}
		});
        
        // The personal view is shown by default; setChecked fires no listener, so personOrCompany and
        // receiptIsPerson stay unwritten until a box is clicked or save runs.
        cbPersonal.setChecked(true);
		cbCompany.setChecked(false);
		findViewById(R.id.lo_personal).setVisibility(View.VISIBLE);
		findViewById(R.id.lo_company).setVisibility(View.GONE);
    }

	@Override
	protected void onPause() {
		// Umeng session tracking is paired with onResume, so each visible period of this screen is
		// reported.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
