/*
 * Binds UserProfile entries to item_productlist rows. Each row shows a 100x100 thumbnail, a name,
 * a price, a comment count and a sales count. The list can be swapped after construction: showList
 * replaces it and refreshes the view, while setItems only replaces the reference. getView reuses
 * recycled rows through a ViewHolder kept in the view tag and fills each row from the entry at
 * that position.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;

import java.util.List;

public class ProductListAdapter extends BaseAdapter {
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The wildcard lets callers pass a list of any UserProfile subtype. Through this type the
     * adapter can read the list but not add to it.
     */
    private List<? extends UserProfile> items;
    private Context context;
    private DisplayImageOptions displayOptions;

    public ProductListAdapter(List<? extends UserProfile> items, Context context) {
        this.items = items;
        this.context = context;
        // Initializes the shared loader with the library's default configuration before getView
        // needs it. If it is already initialized, the existing configuration stays.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();
        configBuilder.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565);
        displayOptions = configBuilder.build();
    }

    /**
     * Replaces the list reference without notifyDataSetChanged, so the caller must trigger a
     * refresh before the list redraws; showList does both. Only a List<UserProfile> is accepted
     * here, while showList also takes lists of subtypes.
     */
    public void setItems(List<UserProfile> items) {
        this.items = items;
    }

    /** Shows exactly the given list. */
    public void showList(List<? extends UserProfile> items) {
        this.items = items;
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only when no recycled row is given is the layout inflated and all seven child views
        // looked up.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_productlist, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_description);
            holder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
            holder.originalPriceView = (TextView) convertView.findViewById(R.id.tv_original_price);
            holder.commentCountView = (TextView) convertView.findViewById(R.id.tv_comment_number);
            holder.promoView = (TextView) convertView.findViewById(R.id.tv_youhuo);
            holder.salesView = (TextView) convertView.findViewById(R.id.tv_sales);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final UserProfile item = items.get(position);
        // The thumbnail is requested at 100x100 from getPartNumber().
        String url = HttpUtil.getThumbnailUrl(item.getPartNumber(), "100", "100");
        imageLoader.displayImage(url, holder.imageView, displayOptions);
        holder.titleView.setText(item.getName());
        // Both views are written only when getBankCard() and getSalesAmount() are both non-null.
        // getBankCard() is shown followed by 人评论 as the comment count, and getSalesAmount() is
        // shown after 已售出 as the sales figure.
        if(item.getBankCard()!=null && item.getSalesAmount()!=null){
        	holder.commentCountView.setText(item.getBankCard()+"人评论");
        	holder.salesView.setText("已售出 "+item.getSalesAmount());
        	
        }
      // The promotion text is cleared on every bind.
      holder.promoView.setText("");
        // getOfferPrice() must parse as a number, or this throws. A price of exactly zero, such as "0"
        // or "0.00", shows 据实报价 in both price views; any other value is formatted into the price
        // view, and the original price view is emptied.
        double price = Double.parseDouble(item.getOfferPrice());
        if(price==0){
            holder.priceView.setText("据实报价");
            holder.originalPriceView.setText("据实报价");
        }else {
            holder.priceView.setText(HttpUtil.formatPrice(price));
            holder.originalPriceView.setText("");
        }

        // setFlags replaces the paint's whole flag set with strike-through alone. Setting it on
        // every bind keeps recycled rows consistent.
        holder.originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        return convertView;
    }

    /**
     * Holds a row's child views so that rebinding a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView priceView;
        TextView originalPriceView;
        TextView promoView;
        TextView commentCountView;
        TextView salesView;

    }
}
