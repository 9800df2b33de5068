/*
 * Binds a list of cart items to fixed-height rows with a selection checkbox, thumbnail, price,
 * quantity stepper and delete icon. It also posts quantity changes and deletions to the
 * order-change servlets under HttpUtil.baseUrl. Row listeners set up in getView call
 * updateQuantity or deleteItem. Each of those shows the shared LoadingDialog, posts a form off the
 * UI thread, and on completion dismisses the dialog, shows a toast and, on success, asks the
 * hosting CartActivity to reload the cart. Deletion passes the server reply through the
 * deleteResponse field, which sendDeleteRequest writes in the background and handleDeleteResult
 * reads on the UI thread.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.activity.CartActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.model.CartItem;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.ScreenUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;
import com.vallafen.view.NumberView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CartAdapter extends BaseAdapter {

	private List<CartItem> items;
	private Context context;
	private OnCartChangedListener listener;
	private LoadingDialog loadingDialog;
	private int itemHeight;
	private AbsListView.LayoutParams layoutParams;
	private String deleteResponse;

	/**
	 * One listener instance is shared by every row's checkbox. It finds its item through the
	 * Integer position stored as the checkbox tag, so getView must set that tag before the box can
	 * fire. It writes the checked state into the item and then notifies the cart listener, if one
	 * is registered.
	 */
	private OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			CartItem item = items.get(position);
			item.setSelected(isChecked);

			if (listener != null) {
				listener.onCartChanged();
			}
		}
	};

	/**
	 * The context is later cast to CartActivity after a successful update or delete, and used to
	 * inflate rows and read resources, so it must be that activity.
	 */
	public CartAdapter(List<CartItem> items, Context context,
			LoadingDialog loadingDialog) {
		this.items = items;
		this.context = context;
		this.loadingDialog = loadingDialog;
		// Row height is a quarter of the screen width minus the action bar and tab heights: with a
		// 1080 px width, a 144 px action bar and a 120 px tab bar, (1080 - 144 - 120) / 4 = 204
		// px.
		itemHeight = (ScreenUtils.getInstance().getScreenWidth(context)
				- (int) context.getResources()
						.getDimension(R.dimen.actionbar_height) - (int) context
				.getResources().getDimension(R.dimen.tab_height)) / 4;
		// One LayoutParams object is shared by all rows and applied in getView, because rows are
		// inflated with no parent and so lose their layout root's own params.
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				itemHeight);

		// ImageLoader.getInstance returns one process-wide object, so this init configures the
		// same loader that the comment and return adapters also initialize.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		// Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
		// pixel instead of four.
		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// The store id is read once from SharedPrefs under the key storeId, with a fixed fallback
		// passed in. Both the update and the delete request reuse it.
		storeId = (String) SharedPrefs.getPreference(context, "storeId",
				"10151");
	}

	/**
	 * 删除购物项
	 */
	private void deleteItem(int position) {
		// The dialog is shown on the caller's thread and is dismissed only in onDeleteResult,
		// after the background work has finished.
		loadingDialog.show();
		new AsyncTask<Integer, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Integer... params) {
				// sendDeleteRequest blocks until its worker thread ends, so deleteResponse is
				// written before this returns and is visible in onPostExecute. The position passes
				// through unchanged as the task result.
				sendDeleteRequest(params[0]);
				return params[0];
			}

			public void onDeleteResult(Integer result) {
				loadingDialog.dismiss();
				// Failure is judged by the static HttpUtil.requestFailed flag. When that flag is
				// false and deleteResponse is empty by HttpUtil.isEmpty, nothing happens beyond
				// the dismissed dialog.
				if (HttpUtil.requestFailed) {
					HttpUtil.showToast(
							context,
							context.getResources().getString(
									R.string.connection_error));
				} else {
					if (!HttpUtil.isEmpty(deleteResponse)) {
						handleDeleteResult(result);
					}
				}
			}

			@Override
			public void onPostExecute(Integer result) {
				onDeleteResult(result);
			}
		}.execute(position);
	}

	/**
	 * 更改购物项数量
	 */
	private void updateQuantity(int position, int quantity) {
		// Same dialog rule as deleteItem. The quantity passed in is the new total for the item,
		// not a change by one.
		loadingDialog.show();
		new AsyncTask<Integer, Integer, String>() {

			@Override
			protected String doInBackground(Integer... params) {
				// items is read here on the background thread to fetch the item's SKU, which is
				// sent as orderItemId.
				int position = params[0];
				int quantity = params[1];
				String url = HttpUtil.baseUrl
						+ "/webapp/wcs/stores/servlet/AjaxOrderChangeServiceItemUpdate";
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("storeId", storeId));
				postParams.add(new BasicNameValuePair("catalogId", "10001"));
				postParams.add(new BasicNameValuePair("langId", "-7"));
				postParams.add(new BasicNameValuePair("calculationUsage",
						"-1,-2,-5,-6,-7"));
				postParams.add(new BasicNameValuePair("inventoryValidation",
						"true"));
				postParams.add(new BasicNameValuePair("orderId", "."));
				postParams.add(new BasicNameValuePair("orderItemId", items.get(
						position).getSku()));
				postParams.add(new BasicNameValuePair("quantity", quantity + ""));
				postParams
						.add(new BasicNameValuePair("originalStoreId", storeId));
				postParams.add(new BasicNameValuePair("cmdStoreId", "10653"));
				postParams.add(new BasicNameValuePair("comment", "110"));
				postParams.add(new BasicNameValuePair("requesttype", "ajax"));
				// Any exception from the post leaves response null, which onUpdateResult turns
				// into a network-error toast.
				String response = null;
				try {
					response = HttpUtils.postForm(url, postParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			public void onUpdateResult(String result) {
				loadingDialog.dismiss();
				if (result == null) {
					HttpUtil.showToast(context, "网络错误");
				} else {
					try {
						JSONObject root = new JSONObject(result);
						// The server reports failure through a non-empty errorMessage field. A
						// missing or empty field counts as success and triggers a full cart reload
						// rather than a local change. A reply that isn't valid JSON is only
						// logged, with no toast.
						if (root.has("errorMessage")
								&& !HttpUtil.isEmpty(root
										.getString("errorMessage"))) {
							HttpUtil.showToast(context,
									root.getString("errorMessage"));
						} else {
							HttpUtil.showToast(context, "修改成功");
							((CartActivity) context).reloadCart();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPostExecute(String result) {
				onUpdateResult(result);
			}
		}.execute(position, quantity);
	}

	/**
	 * Wraps the raw delete reply in a resultXml element so the pull parser has a single root. It
	 * then reads the root's text with nextText and parses that text as JSON. Only the root tag is
	 * acted on. Any errorMessage key, even an empty one, counts as failure here, whereas the
	 * update path also requires the message to be non-empty.
	 */
	private void handleDeleteResult(int position) {
		XmlPullParser parser = Xml.newPullParser();
		String xml = "<resultXml>" + deleteResponse + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (tagName != null && "resultXml".equals(tagName)) {
						String body = parser.nextText();
						try {
							JSONObject obj = new JSONObject(body);
							if (obj.has("errorMessage")) {
								HttpUtil.showToast(context, "删除失败");
							} else {
								HttpUtil.showToast(context, "删除成功");
								// The index is checked again because the list may have changed
								// while the request ran. The local removal and
								// notifyDataSetChanged update the visible list at once, before
								// reloadCart is called.
								if (position < items.size()) {
									items.remove(position);
								}
								notifyDataSetChanged();
								((CartActivity) context).reloadCart();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the AsyncTask's background thread. It starts a second thread for the post and joins
	 * it, so the caller waits for the result. An exception in the post is logged and leaves
	 * deleteResponse as it was. An out-of-range position sends nothing.
	 */
	private void sendDeleteRequest(int position) {
		if (position < items.size()) {
			final String url = HttpUtil.baseUrl
					+ "/webapp/wcs/stores/servlet/AjaxOrderChangeServiceItemDelete";
			final List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			paramPairs.add(new BasicNameValuePair("storeId", storeId));
			paramPairs.add(new BasicNameValuePair("catalogId", "10001"));
			paramPairs.add(new BasicNameValuePair("langId", "-7"));
			paramPairs.add(new BasicNameValuePair("calculationUsage",
					"-1,-2,-5,-6,-7"));
			paramPairs.add(new BasicNameValuePair("orderId", "."));
			paramPairs.add(new BasicNameValuePair("requesttype", "ajax"));
			paramPairs.add(new BasicNameValuePair("orderItemId", items.get(
					position).getSku()));
			paramPairs.add(new BasicNameValuePair("comment", "110"));
			paramPairs.add(new BasicNameValuePair("cmdStoreId", "10653"));
			paramPairs.add(new BasicNameValuePair("originalStoreId", storeId));

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						deleteResponse = HttpUtils.postForm(url,
								paramPairs);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			try {
				thread.start();
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only one listener is kept: a later call replaces it, and null turns notifications off.
	 */
	public void setOnCartChangedListener(OnCartChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Fired after a row's checkbox state has been written into its item, so the host can react to
	 * the new selection.
	 */
	public static interface OnCartChangedListener {

		void onCartChanged();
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
		// Row ids are positions, so an item's id shifts when an earlier item is deleted.
		return position;
	}

	/**
	 * Caches a row's child views in the row's tag so that a recycled row skips findViewById.
	 */
	class ViewHolder {
		CheckBox checkBox;

		ImageView image;
		TextView description;
		TextView priceText;
		NumberView numberView;
		ImageView trashIcon;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_cart, null);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			holder.image = (ImageView) convertView.findViewById(R.id.iv);
			holder.description = (TextView) convertView
					.findViewById(R.id.tv_description);
			holder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
			holder.numberView = (NumberView) convertView
					.findViewById(R.id.numberview);
			holder.trashIcon = (ImageView) convertView
					.findViewById(R.id.iv_trash);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CartItem item = items.get(position);
		// The tag is set before setChecked so that, on a recycled row whose box changes state, the
		// shared listener updates this position's item rather than the previous one's. When the
		// state does change, the listener also fires onCartChanged.
		holder.checkBox.setTag(position);
		holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);
		holder.checkBox.setChecked(item.isSelected());
		// The thumbnail URL is built from getSpec with a 100 by 100 size.
		imageLoader.displayImage(
				HttpUtil.getThumbnailUrl(item.getSpec(), "100", "100"),
				holder.image, displayOptions);
		holder.description.setText(item.getThumbnail());
		// getDetail must hold a decimal number; it is parsed and then formatted into the rmb
		// string.
		String price = HttpUtil.formatPrice(Double.parseDouble(item.getDetail()));
		holder.priceText.setText(context.getString(R.string.rmb, price));
		// The quantity is parsed from getImageUrl as a double and truncated, so "3.0" shows as 3
		// and "2.9" as 2.
		int quantity = (int) Double.parseDouble(item.getImageUrl());
		holder.numberView.setNumber(quantity);
		final NumberView numberView = holder.numberView;
		// Free items lock the stepper, hide the delete icon and force the checkbox on. Through the
		// shared listener, forcing the box on also marks the item selected if it wasn't. The else
		// branch restores the stepper, icon and enabled state for a recycled row that last showed
		// a free item.
		if (item.isFree()) {
			holder.numberView.getMinus().setEnabled(false);
			holder.numberView.getPlus().setEnabled(false);
			holder.trashIcon.setVisibility(View.GONE);
			holder.checkBox.setChecked(true);
			holder.checkBox.setEnabled(false);
		} else {
			holder.numberView.getMinus().setEnabled(true);
			holder.numberView.getPlus().setEnabled(true);
			holder.trashIcon.setVisibility(View.VISIBLE);
			holder.checkBox.setEnabled(true);
		}
		holder.numberView.getMinus().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (HttpUtil.isFastClick()) {
							return;
						}
						// The stepper never goes below 1: from 2 it drops to 1 and sends an
						// update, while at 1 the click does nothing. The shown number changes
						// before the request is made, and the new value is stored back into the
						// item with setImageUrl as a string.
						if (numberView.getNumber() - 1 >= 1) {
							numberView.setNumber(numberView.getNumber() - 1);
							updateQuantity(position, numberView.getNumber());
							item.setImageUrl("" + numberView.getNumber());
						}
					}
				});
		holder.numberView.getPlus().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (HttpUtil.isFastClick()) {
							return;
						}
						// No upper bound is applied here. Each accepted click raises the count by
						// one and sends the new total.
						numberView.setNumber(numberView.getNumber() + 1);
						updateQuantity(position, numberView.getNumber());
						item.setImageUrl("" + numberView.getNumber());
					}
				});
		holder.trashIcon.setOnClickListener(new OnClickListener() {

			// Each bind creates a fresh listener, so this timer starts at 0 for a newly bound row
			// and the first tap always passes.
			private long lastClickTime = 0;

			@Override
			public void onClick(View v) {
				long currentTime = new Date().getTime();

				// 500ms 内的重复点击忽略
				if ((currentTime - lastClickTime) < 500L) {
					// Ignored taps also move the timer forward, so taps 300 ms apart keep being
					// dropped. A tap at T passes, a tap at T+300 is dropped, and a tap at T+600 is
					// dropped too, because 600 - 300 < 500.
					lastClickTime = currentTime;
					return;
				}

				lastClickTime = currentTime;
				// The position was captured when the row was bound; the check skips the delete if
				// the list has since shrunk below it.
				if (position < items.size()) {
					deleteItem(position);
				}
			}
		});

		holder.description.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens product detail with the item's getUnit value as the productId extra. The
				// extra is left out if the position is out of range.
				Intent intent = new Intent(context, ProductDetailActivity.class);
				if (position < items.size()) {
					intent.putExtra("productId", items.get(position).getUnit());
				}
				context.startActivity(intent);
			}
		});

		holder.image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same destination as the description click, with getUnit read for the bound
				// position.
				Intent intent = new Intent(context, ProductDetailActivity.class);
				intent.putExtra("productId", items.get(position).getUnit());
				context.startActivity(intent);
			}
		});

		// Applied on every bind, so every row, new or recycled, gets the computed fixed height.
		convertView.setLayoutParams(layoutParams);
		return convertView;
	}

	/**
	 * Set once in the constructor and read from background threads in both request builders.
	 */
	private String storeId;

	/**
	 * Field initializers run before the constructor body wherever they are written, so imageLoader
	 * is already set when the constructor calls init.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
}
