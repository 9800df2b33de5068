/*
 * Lists an order's products, showing only a thumbnail and a description, each row forced to the
 * same height. That height is a fifth of the screen height left over after the action bar and the
 * tab bar. The constructor derives the height, initializes the shared image loader and builds the
 * display options. getView reuses recycled rows through a ViewHolder kept in the view tag and
 * loads 100x100 thumbnails from getSpec().
 */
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.model.CartItem;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.ScreenUtils;

import java.util.List;

/**
 * 描述:订单页面的产品列表
 * 
 */
public class OrderProductAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private List<CartItem> items;
	private AbsListView.LayoutParams layoutParams;
	private Context context;
	private int itemHeight;
	private DisplayImageOptions displayOptions;

	public OrderProductAdapter(List<CartItem> items, Context context) {
		this.items = items;
		this.context = context;
		int mActionbarHeight = (int) context.getResources().getDimension(
				R.dimen.actionbar_height);
		int mTabHeight = (int) context.getResources().getDimension(
				R.dimen.tab_height);
		int height = ScreenUtils.getInstance().getScreenHeight(context);
		// Worked example: a 1280 px screen with a 96 px action bar and 64 px tabs gives (1280 - 96
		// - 64) / 5 = 224 px per row. Integer division truncates.
		itemHeight = (height - mActionbarHeight - mTabHeight) / 5;
		layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, itemHeight);
		// Must run before the first displayImage in getView. If the singleton is already
		// initialized, its existing configuration stays.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();
		configBuilder.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565);
		displayOptions = configBuilder.build();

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
		if (mView == null) {
			holder = new ViewHolder();
			// A null parent means the XML root's layout params are not applied, so the row's
			// height is set explicitly before it is returned.
			mView = LayoutInflater.from(context).inflate(
					R.layout.item_order_product, null);
			holder.productImage = (ImageView) mView.findViewById(R.id.iv);
			holder.descriptionView = (TextView) mView
					.findViewById(R.id.tv_description);
			mView.setTag(holder);
		} else {
			holder = (ViewHolder) mView.getTag();
		}
		CartItem item = items.get(position);
		String url = HttpUtil.getThumbnailUrl(item.getSpec(), "100", "100");
		imageLoader.displayImage(url, holder.productImage, displayOptions);
		// The description text comes from getThumbnail().
		holder.descriptionView.setText(item.getThumbnail());
		// Set on every bind so that recycled rows also keep the fixed height.
		mView.setLayoutParams(layoutParams);
		return mView;
	}

	class ViewHolder {
		ImageView productImage;
		TextView descriptionView;
	}
}
