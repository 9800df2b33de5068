/*
 * Binds address rows and keeps each row's checkbox in step with the isPrimary flag of its
 * ProductInfo. A checkbox click rewrites the flags in the shared list, then sends a set-primary or
 * cancel-primary form post on a worker thread. It joins that thread, so the UI thread waits for
 * the reply in responseBody before the status is read. In "choose" mode the checkbox is shrunk to
 * nothing and rows only show text.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.ProductInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists addresses held as ProductInfo. At most one is marked primary, shown by isPrimary "1", and every
 * change is sent to the server.
 */
public class AddressAdapter extends BaseAdapter
{

	/**
	 * Owned by the caller; the flags are changed in place on this list.
	 */
	private List<ProductInfo> addresses;
	private Context context;
	private AbsListView.LayoutParams itemLayoutParams;
	/**
	 * Written by a request thread and read by the calling thread after join. If postForm throws,
	 * the previous body stays.
	 */
	private String responseBody;
	/**
	 * Must be non-null, since getView calls equals on it.
	 */
	private String mode;

	public AddressAdapter(List<ProductInfo> addresses, Context context, String mode)
	{
		this.addresses = addresses;
		this.context = context;
		itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context
				.getResources().getDimension(R.dimen.address_item_height));
		this.mode = mode;
	}

	@Override
	public int getCount()
	{
		return addresses.size();
	}

	@Override
	public Object getItem(int position)
	{
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AddressViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new AddressViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_address, null);
			viewHolder.textName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.textMobile = (TextView) convertView.findViewById(R.id.tv_mobile);
			viewHolder.textAddress = (TextView) convertView.findViewById(R.id.tv_address);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			// Runs only at inflation. Because mode is fixed per adapter, recycled rows already
			// carry the 0x0 size.
			if (mode.equals("choose"))
			{
				viewHolder.checkBox.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (AddressViewHolder) convertView.getTag();
		}
		ProductInfo addressInfo = addresses.get(position);
		viewHolder.textName.setText(addressInfo.getConsignee());
		viewHolder.textMobile.setText(addressInfo.getMobile());
		// The parts are joined with no separator. An empty village is skipped, and the other parts
		// are added as returned.
		String addressDetail = addressInfo.getProvince() + addressInfo.getCity() + addressInfo.getRegion()
				+ (HttpUtil.isEmpty(addressInfo.getVillage()) ? "" : addressInfo.getVillage()) + addressInfo.getSmallAddress();
		viewHolder.textAddress.setText(addressDetail);
		// Lets the shared click listener find which row's model to change.
		viewHolder.checkBox.setTag(position);
		// Set on every bind because a recycled checkbox keeps the state of its last row.
		viewHolder.checkBox.setChecked("1".equals(addressInfo.getIsPrimary()));
		viewHolder.checkBox.setOnClickListener(checkClickListener);
		convertView.setLayoutParams(itemLayoutParams);
		return convertView;
	}

	private CompoundButton.OnCheckedChangeListener checkedChangeListener =
			new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
				{
					System.out.println("checkBox响应了----------------");
					int position = (Integer) checkBox.getTag();
					if (isChecked)
					{
						int count = addresses.size();
						for (int i = 0; i < count; i++)
						{
							ProductInfo addressInfo = addresses.get(i);
							if (i != position)
							{
								addressInfo.setIsPrimary("0");
							}
							else
							{
								addressInfo.setIsPrimary("1");
								onAddressChecked(addresses.get(position).getAddressId());
							}
						}
						notifyDataSetChanged();
					}
					else
					{
						addresses.get(position).setIsPrimary("0");
						onAddressUnchecked(addresses.get(position).getAddressId());
					}
				}
			};
	private View.OnClickListener checkClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View checkBox)
		{
			// A CheckBox toggles itself before onClick runs, so isChecked is already the new
			// state.
			int position = (Integer) checkBox.getTag();
			if ((((CheckBox) checkBox).isChecked()))
			{
				int count = addresses.size();
				// With three rows and a click on index 1, the flags become "0", "1", "0" and one
				// set-primary request is sent for that row's address id. notifyDataSetChanged then
				// redraws the other rows unchecked.
				for (int i = 0; i < count; i++)
				{
					ProductInfo addressInfo = addresses.get(i);
					if (i != position)
					{
						addressInfo.setIsPrimary("0");
					}
					else
					{
						addressInfo.setIsPrimary("1");
						onAddressChecked(addresses.get(position).getAddressId());
					}
				}
				notifyDataSetChanged();
			}
			else
			{
				// Only this row is cleared. Its checkbox already shows unchecked, so no redraw is
				// made.
				addresses.get(position).setIsPrimary("0");
				onAddressUnchecked(addresses.get(position).getAddressId());
			}
		}
	};

	private void onAddressChecked(String addressId)
	{
		requestSetPrimary(addressId);
		// On failure a connection-error toast is shown. Otherwise a non-empty body is parsed for
		// its status, and a parse error is only printed.
		if (HttpUtil.requestFailed)
		{
			HttpUtil.showToast(context, context.getResources().getString(R.string.connection_error));
		}
		else if (!HttpUtil.isEmpty(responseBody))
		{
			try
			{
				String status = new JSONObject(responseBody).getString("status");
				if ("1".equals(status))
				{
				}
				else
				{
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void onAddressUnchecked(String addressId)
	{
		requestCancelPrimary(addressId);
		if (HttpUtil.requestFailed)
		{
			HttpUtil.showToast(context, context.getResources().getString(R.string.connection_error));
		}
		else if (!HttpUtil.isEmpty(responseBody))
		{
			checkResponseStatus();
		}
	}

	private void checkResponseStatus()
	{
		try
		{
			// A malformed body or a missing "status" key throws JSONException, which is caught and
			// printed.
			String status = new JSONObject(responseBody).getString("status");
			if ("1".equals(status))
			{
			}
			else
			{
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void requestSetPrimary(final String addressId)
	{
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/SetPrimaryAddressCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("addressId", addressId));
		// The worker only performs the post. Exceptions from it are printed and leave responseBody
		// as it was.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					responseBody = HttpUtils.postForm(url, params);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		try
		{
			thread.start();
			// join blocks the caller until the post ends and makes the worker's write to
			// responseBody visible to this thread.
			thread.join();
		}
		catch (InterruptedException e)
		{
			// On interruption the method returns without waiting for the post.
			e.printStackTrace();
		}
	}

	private void requestCancelPrimary(final String addressId)
	{
		// Same flow as requestSetPrimary, sent to the cancel-primary command.
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/CancelPrimaryAddressCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("addressId", addressId));
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					responseBody = HttpUtils.postForm(url, params);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		try
		{
			thread.start();
			thread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Cached on the row view with setTag so that recycled rows skip findViewById.
	 */
	class AddressViewHolder
	{
		TextView textName;
		TextView textMobile;
		TextView textAddress;
		CheckBox checkBox;
	}
}
