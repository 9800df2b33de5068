/*
 * Lists favorite shops with a cancel button on each row. Pressing it deletes that favorite on the
 * server and, on success, removes it from the list. requestDelete posts the form on a worker
 * thread and joins it, storing the reply in the response field. parseDeleteResponse then reads
 * that reply directly as JSON. When a successful delete leaves the list empty, the registered
 * OnListEmptyListener is told.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.model.ShopProfile;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteEditAdapter extends BaseAdapter {
	private ArrayList<ShopProfile> favorites;
	private Context context;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	private String response;
	private String storeId;
	/**
	 * Set through setOnListEmptyListener. onListEmpty is called on this field with no null check,
	 * so it must be set before the last item can be deleted.
	 */
	private OnListEmptyListener listener;

	public FavoriteEditAdapter(ArrayList<ShopProfile> favorites, Context context) {
		this.favorites = favorites;
		this.context = context;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		storeId = (String) SharedPrefs.getPreference(context, "storeId", "10151");
	}
	
	public void setOnListEmptyListener(OnListEmptyListener listener){
		this.listener = listener;
	}
	
	/**
	 * Callback fired once a successful server delete has removed the final favorite.
	 */
	public interface OnListEmptyListener{
		void onListEmpty();
	}

	/**
	 * 删除服务器的中的收藏夹列表项
	 * 
	 * @param idx
	 *            要删除的项位置
	 */
	private void deleteCollection(int idx) {
		try {
			requestDelete(idx);
			// A failed request shows the connection error toast. Parsing runs only when the
			// request succeeded and the reply is not empty.
			if (HttpUtil.requestFailed) {
				HttpUtil.showToast(
						context,
						context.getResources().getString(
								R.string.connection_error));
			}
			else if (!HttpUtil.isEmpty(response)) {
				parseDeleteResponse(idx);
			}
		} catch (Exception e2) {
		}
	}

	private void parseDeleteResponse(int idx) {
		try {
			// The reply must be a bare JSON object carrying a status, for example {"status":"1"}.
			// A missing status or errorCode, or malformed text, lands in the catch below and is
			// shown as a toast with the exception message.
			JSONObject json = new JSONObject(response);
			String status = json.getString("status");
			if ("1".equals(status)) {
				HttpUtil.showToast(context, "删除成功");
				// Removing idx moves every later item down by one. notifyDataSetChanged rebinds
				// the rows, so each click listener captures its current position again.
				favorites.remove(idx);
				notifyDataSetChanged();
				// This check runs after the refresh. For example, with one favorite left, a
				// successful delete empties the list and fires onListEmpty.
				if(favorites.isEmpty()){
					listener.onListEmpty();
				}
			} else {
				HttpUtil.showToast(context, "删除失败"
						+ json.getString("errorCode"));
			}
		}catch(JSONException e){
			HttpUtil.showToast(context, "解析异常"+e.getMessage());
		}
	}
	
	private void requestDelete(int idx) {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileDeleteUserCollectionCmd";
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("storeId", storeId));
		// Both values are read from the ShopProfile at idx on the calling thread, before the
		// worker starts.
		pairs.add(new BasicNameValuePair("nowPage", favorites.get(idx).getNowPage()));
		pairs.add(new BasicNameValuePair("collectionId", favorites.get(idx).getCollectionId()));

		// The request runs on a worker thread, but the caller waits for it to finish
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					response = HttpUtils.postForm(url, pairs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		try {
			t.start();
			// join blocks the caller until the POST finishes, so response is already written when
			// deleteCollection reads it.
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_favorite2, null);
			// The holder is attached as the tag on the plain inflated view; item_favorite2 rows
			// are not wrapped in anything.
			viewHolder.image = (ImageView) convertView.findViewById(R.id.iv);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.tv_desc);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.tv_price);
			viewHolder.cancel = (TextView) convertView
					.findViewById(R.id.tv_cancel);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ShopProfile profile = favorites.get(position);
		imageLoader
		.displayImage(HttpUtil.getThumbnailUrl(profile.getImageUrl(), "100", "100"),
				viewHolder.image, displayOptions);
		viewHolder.description.setText(profile.getDescription());
		viewHolder.price.setText(context.getString(R.string.rmb, profile.getPrice()));

		// A new listener replaces the old one on each bind, so a recycled row's cancel button
		// deletes the item it currently shows.
		viewHolder.cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteCollection(position);
			}
		});
		profile.getShopLevel();
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView description;
		TextView price;
		TextView cancel;
	}
}
