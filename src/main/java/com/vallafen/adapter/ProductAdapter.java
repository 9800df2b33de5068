/*
 * Shows CartItem rows with a thumbnail, a text from getThumbnail, a quantity line, a formatted
 * price and a stock label taken from shippingNote. Each row is a fifth of the screen height left
 * after the action bar and tab bar. setProducts can swap the list that backs the rows.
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
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.vallafen.model.CartItem;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.ScreenUtils;

import java.util.List;

public class ProductAdapter extends BaseAdapter {
    private List<CartItem> products;
    private Context context;
    private AbsListView.LayoutParams itemLayoutParams;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;
    private int itemHeight;

    public ProductAdapter(List<CartItem> products, Context context) {
        this.products = products;
        this.context = context;
        // With a 1920-pixel screen, a 144-pixel action bar and a 150-pixel tab bar, (1920 - 144 -
        // 150) / 5 = 325 pixels, rounded down.
        itemHeight = (ScreenUtils.getInstance().getScreenHeight(context)
                - (int) context.getResources().getDimension(R.dimen.actionbar_height)
                - (int) context.getResources().getDimension(R.dimen.tab_height)) / 5;
        itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        // The shared singleton loader is initialised here with default settings for this context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // Caches images in memory and on disk and clears the view before each load, so a recycled
        // row does not keep its last image. Decoding uses RGB_565.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .displayer(new SimpleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Only replaces the reference; the caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setProducts(List<CartItem> products) {
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ProductViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_submit_product, null);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.iv);
            viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
            viewHolder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
            viewHolder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
            viewHolder.inventoryText = (TextView) convertView.findViewById(R.id.tv_inventory);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ProductViewHolder) convertView.getTag();
        }
        CartItem product = products.get(position);
        imageLoader.displayImage(HttpUtil.getThumbnailUrl(product.getSpec(), "100", "100"), viewHolder.image, imageOptions);
        viewHolder.descriptionText.setText(product.getThumbnail());
        // The count comes from getImageUrl and is shown after a literal "X".
        viewHolder.numberText.setText("X" + product.getImageUrl());
        // getDetail must parse as a double, since a null or non-numeric value throws and the row
        // cannot be drawn. The formatted number fills the rmb string resource.
        viewHolder.priceText.setText(context.getString(R.string.rmb, HttpUtil.formatPrice(Double.parseDouble(product.getDetail()))));
        String shippingNote = product.getShippingNote();
        // Only "1" and "0" set a stock label; any other value sets no text.
        if ("1".equals(shippingNote)) {
            viewHolder.inventoryText.setText("有货");
        } else if ("0".equals(shippingNote)) {
            viewHolder.inventoryText.setText("无货");
        }
        // The row was inflated without a parent, so the fixed height is applied here on every
        // bind.
        convertView.setLayoutParams(itemLayoutParams);

        return convertView;
    }

    class ProductViewHolder {
        ImageView image;
        TextView descriptionText;
        TextView numberText;
        TextView priceText;
        TextView inventoryText;
    }
}
