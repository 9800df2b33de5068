/*
 * Shows favorite shops (ShopProfile) as swipeable rows and deletes a favorite on the server when a
 * row's delete action fires. getView wraps each inflated item_favorite in a SwipeDeleteLayout and
 * listens for its slide and delete events. A delete runs deleteCollection, then requestDelete,
 * which posts the form on a worker thread and waits for it. The reply lands in the shared response
 * field. parseDeleteResponse then reads that reply as JSON and, on status "1", removes the item
 * and refreshes the list.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Xml;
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
import com.vallafen.model.ShopProfile;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.SwipeDeleteLayout;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FavoriteAdapter extends BaseAdapter {
	private ArrayList<ShopProfile> favorites;
	private Context context;
	/**
	 * This is a shared singleton, and the constructor calls init on it for each adapter it
	 * creates.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private AbsListView.LayoutParams layoutParams;
	private DisplayImageOptions displayOptions;
	private String response;
	private String storeId;

	public FavoriteAdapter(ArrayList<ShopProfile> favorites, Context context) {
		this.favorites = favorites;
		this.context = context;
		// Every row gets the display width reported by SwipeDeleteLayout and the fixed
		// favorite_item_height. getView applies these to the swipe wrapper on each bind.
		layoutParams = new AbsListView.LayoutParams(
				SwipeDeleteLayout.getDisplayWidth(context),
				(int) context.getResources().getDimension(
						R.dimen.favorite_item_height));
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The store id is read once, at construction, and "10151" is used when no preference is
		// stored. Later preference changes do not reach this adapter.
		storeId = (String) SharedPrefs.getPreference(context, "storeId", "10151");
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
			// The static HttpUtil.requestFailed flag is read right after the blocking request
			// returns. The early return skips parsing whenever that flag is set.
			if (HttpUtil.requestFailed) {
				HttpUtil.showToast(
						context,
						context.getResources().getString(
								R.string.connection_error));
				return;
			}
			// An empty reply leaves the list unchanged. Any exception thrown along this path is
			// caught here, and no message is shown.
			if (!HttpUtil.isEmpty(response)) {
				parseDeleteResponse(idx);
			}
		} catch (Exception e2) {
		}
	}

	private void parseDeleteResponse(int idx) {
		XmlPullParser parser = Xml.newPullParser();
		// The wrapper lets the pull parser treat the whole reply as the text of one element, so
		// nextText hands it back as a string. For example, {"status":"1"} becomes
		// <resultXml>{"status":"1"}</resultXml>, and nextText returns {"status":"1"}.
		String wrappedString = "<resultXml>" + response + "</resultXml>";
		StringReader input = new StringReader(wrappedString);
		try {
			parser.setInput(input);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ((tagName != null) && "resultXml".equals(tagName)) {
						String resultXml = parser.nextText();
						try {
							JSONObject json = new JSONObject(resultXml);
							String status = json.getString("status");
							if ("1".equals(status)) {
								HttpUtil.showToast(context, "删除成功");
								// idx is the position captured when the row was bound. Removing it
								// moves every later item down by one, and notifyDataSetChanged
								// rebinds the rows so their captured positions match again.
								favorites.remove(idx);
								notifyDataSetChanged();
							} else {
								// If errorCode is missing, getString throws a JSONException. That
								// exception is printed below, and no toast appears.
								HttpUtil.showToast(context, "删除失败"
										+ json.getString("errorCode"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				// The parser steps one event at a time until END_DOCUMENT. Only the resultXml
				// start tag triggers any work.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void requestDelete(int idx) {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileDeleteUserCollectionCmd";
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("storeId", storeId));
		// Both values are read from the ShopProfile at idx on the calling thread, before the
		// worker thread starts.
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
			// join blocks the calling thread until the POST returns. This guarantees the response
			// field has been written before deleteCollection reads it.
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
					R.layout.item_favorite, null);
			// The inflated row becomes the content of a new SwipeDeleteLayout, and it is this
			// wrapper that gets tagged and returned. Later convertViews are therefore always the
			// wrapper, which is why the casts below hold.
			SwipeDeleteLayout layout = new SwipeDeleteLayout(context);
			layout.setContentView(convertView);
			viewHolder.image = (ImageView) layout.findViewById(R.id.iv);
			viewHolder.description = (TextView) layout
					.findViewById(R.id.tv_desc);
			viewHolder.price = (TextView) layout.findViewById(R.id.tv_price);
			layout.setTag(viewHolder);
			convertView = layout;
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final ShopProfile profile = favorites.get(position);
		// Requests a 100 by 100 thumbnail of the profile's image. displayImage loads it
		// asynchronously into the recycled ImageView.
		imageLoader.displayImage(HttpUtil.getThumbnailUrl(profile.getImageUrl(), "100", "100"), viewHolder.image,
				displayOptions);
		viewHolder.description.setText(profile.getDescription());
		viewHolder.price
				.setText(context.getString(R.string.rmb, profile.getPrice()));
		((SwipeDeleteLayout) convertView).setonSlideListener(new SwipeDeleteLayout.OnSlideListener() {
			
			@Override
			public void onStateChange(int state) {
				// Writes each slide state change back onto the bound ShopProfile, so the state
				// belongs to the item rather than to the recycled view.
				profile.setSlideState(state);
			}
			
		});
		((SwipeDeleteLayout) convertView).setonDelListener(new SwipeDeleteLayout.OnDelListener() {
			
			@Override
			public void onDelete() {
				// position is fixed at bind time. A new listener is attached on every bind, so a
				// recycled row deletes the item it currently shows.
				deleteCollection(position);
			}
			
		});
		((SwipeDeleteLayout) convertView).setState(profile.getShopLevel());
		// Reapplies the constructor's width and height on every bind.
		convertView.setLayoutParams(layoutParams);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView description;
		TextView price;
	}
}
