package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.vallafen.model.CartItem;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.ScreenUtils;

import java.util.List;

/**
 * 描述:订单页面的产品列表
 * 
 */
public class OrderProductAdapter extends BaseAdapter {
	private d_2 imageLoader = d_2.a();
	private List<CartItem> items;
	private AbsListView.LayoutParams layoutParams;
	private Context context;
	private int itemHeight;
	private c_2 displayOptions;

	public OrderProductAdapter(List<CartItem> items, Context context) {
		this.items = items;
		this.context = context;
		int mActionbarHeight = (int) context.getResources().getDimension(
				R.dimen.actionbar_height);
		int mTabHeight = (int) context.getResources().getDimension(
				R.dimen.tab_height);
		int height = ScreenUtils.getInstance().getScreenHeight(context);
		// Same row height rule as the order detail list: screen height minus the action bar and
		// tab bar, divided by five and truncated.
		itemHeight = (height - mActionbarHeight - mTabHeight) / 5;
		layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, itemHeight);
		imageLoader.a(e_2.a(context));
		c_2.a_2 configBuilder = new c_2.a_2();
		configBuilder.a(true).b(true).c(true)
				.a(new com.c.a.b.c.c_2())
				.a(Bitmap.Config.RGB_565);
		displayOptions = configBuilder.a();

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View mView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up only for a newly inflated row; recycled rows reuse the holder stored
		// in their tag.
		if (mView == null) {
			holder = new ViewHolder();
			mView = LayoutInflater.from(context).inflate(
					R.layout.item_order_product, null);
			holder.productImage = (ImageView) mView.findViewById(R.id.iv);
			holder.descriptionView = (TextView) mView
					.findViewById(R.id.tv_description);
			mView.setTag(holder);
		} else {
			holder = (ViewHolder) mView.getTag();
		}
		// The description comes from getThumbnail() and the image URL from getSpec(), requested at
		// 100x100.
		CartItem item = items.get(position);
		String url = HttpUtil.getThumbnailUrl(item.getSpec(), "100", "100");
		imageLoader.a(url, holder.productImage, displayOptions);
		holder.descriptionView.setText(item.getThumbnail());
		// The row was inflated without a parent, so its height is set here from the fixed params
		// each time it is bound.
		mView.setLayoutParams(layoutParams);
		return mView;
	}

	class ViewHolder {
		ImageView productImage;
		TextView descriptionView;
	}
}
