/*
 * Lists the coupons passed in the "couponList" extra and returns the tapped one to the calling
 * activity. The result defaults to RESULT_CANCELED, so leaving with Back returns no coupon.
 * Tapping a row sets result code 1 with that coupon under "coupon" and finishes. A missing or
 * empty list shows emptyView.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.OrderInfo;
import com.vallafen.myview.MyActionBar;

import java.io.Serializable;
import java.util.List;

public class CouponUseActivity extends Activity {


    private ListView couponListView;
    private List<OrderInfo> coupons;
    private MyActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_couponuse);
        actionBar = ((MyActionBar)findViewById(R.id.actionbar));
        actionBar.setTitle("使用优惠券");
        Intent intent = getIntent();
        // Unchecked cast of the serialized extra. It is null when the extra is absent, which
        // getCount treats as zero rows.
        coupons = (List<OrderInfo>) intent.getSerializableExtra("couponList");
        couponListView = (ListView) findViewById(R.id.lv_coupon);
        couponListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return coupons==null? 0:coupons.size();
            }

            @Override
            public Object getItem(int i) {
                return coupons.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Inflates a row only when no recycled view is supplied; the text views are looked
                // up again on every call.
                if(view==null)
                    view = LayoutInflater.from(CouponUseActivity.this).inflate(R.layout.layout_coupon_list_item,viewGroup,false);
                TextView tv_expired_time = (TextView)view.findViewById(R.id.tv_expired_time);
                TextView tv_name = (TextView)view.findViewById(R.id.tv_name);
                TextView tv_price = (TextView)view.findViewById(R.id.tv_price);
                OrderInfo couponInfo = coupons.get(i);
                tv_expired_time.setText("使用期限："+couponInfo.getExpireTime());
                tv_name.setText(couponInfo.getCouponName());
                // Shows the denomination followed by the 元 suffix, e.g. 10 becomes "10元".
                tv_price.setText(couponInfo.getDenomination()+"元");

                return view;
            }
        });
        // A transparent selector removes the pressed-row highlight.
        couponListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent result = new Intent();
                result.putExtra("coupon",(Serializable) coupons.get(i));
                // Uses result code 1 rather than RESULT_OK (-1), so the caller has to test for 1
                // to receive the coupon.
                setResult(1,result);
                finish();
            }
        });
        couponListView.setEmptyView(findViewById(R.id.emptyView));
        // Set last in onCreate, so cancelled stays the result unless an item is tapped.
        setResult(RESULT_CANCELED);
    }


}
