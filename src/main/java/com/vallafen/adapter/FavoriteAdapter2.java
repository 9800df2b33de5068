/*
 * Binds a list of UserProfile items to favorite rows that show a thumbnail, a name and a price.
 * Thumbnails load through the Universal Image Loader singleton. The constructor fixes the row
 * height from a dimension resource and builds one set of display options that every row reuses.
 * getView recycles rows through a view holder stored as the view tag.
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
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;

import java.util.List;

public class FavoriteAdapter2 extends BaseAdapter {
	
	private List<UserProfile> favorites;
	private Context context;
	private AbsListView.LayoutParams itemLayoutParams;
	/**
	 * Process-wide loader instance; init is called on every construction of this adapter.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	public FavoriteAdapter2(List<UserProfile> products, Context ctx) {
		super();
		this.favorites = products;
		this.context = ctx;
		// Rows fill the width and take the favorite_item_height dimension, converted to pixels and
		// truncated to a whole number.
		itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
				(int)context.getResources().getDimension(R.dimen.favorite_item_height));
		
		// Configures the shared loader with defaults for this context. The options below cache
		// thumbnails in memory and on disk and decode them as RGB_565, which uses two bytes per
		// pixel and has no alpha channel.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// display options for the product thumbnails
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new FavoriteViewHolder();
			// Inflated without a parent, so the row's layout params are set explicitly at the end
			// of getView.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_favorite, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.iv);
			viewHolder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
			viewHolder.price = (TextView) convertView.findViewById(R.id.tv_price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FavoriteViewHolder)convertView.getTag();
		}
		UserProfile product = favorites.get(position);
		// The thumbnail URL is built from the part number, with "100" for both size arguments.
		imageLoader.displayImage(HttpUtil.getThumbnailUrl(product.getPartNumber(), "100", "100"), viewHolder.image, displayOptions);
		viewHolder.desc.setText(product.getName());
		// The getOfferPrice value is the format argument of R.string.rmb.
		viewHolder.price.setText(context.getString(R.string.rmb, product.getOfferPrice()));
		// Applied on every bind, so new and recycled rows share the fixed height.
		convertView.setLayoutParams(itemLayoutParams);
        return convertView;
    }
	
	class FavoriteViewHolder {
		ImageView image;
		TextView desc;
		TextView price;
	}

}
