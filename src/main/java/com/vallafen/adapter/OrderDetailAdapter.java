/*
 * Shows the products of one order. Each row has a thumbnail, a description, a price and a count, a
 * product area that opens the product detail screen, and a trace area. Every row has the same
 * fixed height, a fifth of the screen height left over after the action bar and the tab bar.
 * Tapping a row's trace area writes into a LinearLayout owned by the hosting OrderDetailActivity,
 * not by the row. It adds one divider and text pair for each non-empty status field of that row's
 * SpecInfo, then toggles the container between shown and hidden. All rows write into that one
 * container.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.activity.OrderDetailActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.model.CartItem;
import com.vallafen.model.SpecInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.ScreenUtils;

import java.util.List;

/**
 * 描述:在订单详情里的产品列表
 * 
 */
public class OrderDetailAdapter extends BaseAdapter {
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private List<CartItem> items;
    /**
     * Built once in the constructor and applied to every row in getView, so all rows share the
     * same fixed height.
     */
    private AbsListView.LayoutParams layoutParams;
    private Context context;
    private int itemHeight;
     private DisplayImageOptions displayOptions;

    public OrderDetailAdapter(List<CartItem> items, Context context) {
        this.items = items;
        this.context = context;
        // getDimension returns pixels for the current density, and the int cast drops any
        // fraction.
        int mActionbarHeight = (int) context.getResources().getDimension(R.dimen.actionbar_height);
        int mTabHeight = (int) context.getResources().getDimension(R.dimen.tab_height);
        int height = ScreenUtils.getInstance().getScreenHeight(context);
        // Worked example: a 1920 px screen with a 144 px action bar and 96 px tabs gives (1920 -
        // 144 - 96) / 5 = 336 px per row. Integer division drops any remainder.
        itemHeight = (height - mActionbarHeight - mTabHeight) / 5;
        layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, itemHeight);
        // Sets up the shared loader with the library's default configuration before any
        // displayImage call in getView. Once the singleton is initialized, later init calls leave
        // the first configuration in place.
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
        // A null view means no recycled row is available, so one is inflated and its child views
        // are looked up once.
        if (mView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent drops the XML root's layout params, so the fixed-height
            // params are set on the row explicitly further down.
            mView = LayoutInflater.from(context).inflate(
                    R.layout.item_order_detail, null);
            holder.traceLayout = (LinearLayout) mView.findViewById(R.id.layout_order_trace);
            holder.productImage = (ImageView) mView.findViewById(R.id.iv);
            holder.descriptionView = (TextView) mView
                    .findViewById(R.id.tv_description);
            holder.priceView = (TextView) mView.findViewById(R.id.tv_price);
            holder.numberView=(TextView) mView.findViewById(R.id.tv_number);
            mView.setTag(holder);
        } else {
            holder = (ViewHolder) mView.getTag();
        }
        // Declared final so the click listeners created below capture this row's item.
        final CartItem item = items.get(position);
        // The thumbnail is requested at 100x100 from getSpec().
        String url = HttpUtil.getThumbnailUrl(item.getSpec(), "100", "100");
        imageLoader.displayImage(url, holder.productImage, displayOptions);
        holder.descriptionView.setText(item.getThumbnail());
        // getDetail() must hold a numeric string. A non-numeric value makes parseDouble throw
        // NumberFormatException, and null throws NullPointerException. For example, "12.5" is
        // parsed, formatted by HttpUtil.formatPrice and placed after the yuan sign.
        holder.priceView.setText("￥"+ HttpUtil.formatPrice(Double.parseDouble(item.getDetail())) );
        // The count is shown as X followed by getImageUrl(), so "2" appears as X2.
        holder.numberView.setText("X"+item.getImageUrl());
        // Applied on every bind so that recycled rows also get the fixed height.
        mView.setLayoutParams(layoutParams);
        // Listeners are set again on each bind, so a recycled row opens the product it now shows,
        // not the one it first showed. The product id extra carries getUnit().
        mView.findViewById(R.id.layout_product).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProductDetailActivity.class);
                intent.putExtra("productId", item.getUnit());
                context.startActivity(intent);

            }});

        holder.traceLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Taps only work when context is an OrderDetailActivity; otherwise the cast throws
                // ClassCastException. The container is looked up in the activity's view tree on
                // every tap.
                LinearLayout traceContent = (LinearLayout) ((OrderDetailActivity)context).findViewById(R.id.order_trace_content);
                // getProduct() must not be null, or the first status check below throws
                // NullPointerException.
                SpecInfo specInfo = item.getProduct();
                StringBuffer sb = new StringBuffer();

                // A height of 1 gives a one-pixel divider. Both params objects are shared by every
                // view created during this tap.
                AbsListView.LayoutParams lineLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 1);
                AbsListView.LayoutParams textLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                // Each field that HttpUtil.isEmpty does not reject adds a 1 px divider and then
                // its text. The order is fixed: placed, paid, packing, sent, onTheWay, received,
                // cancelRequested, refundApproved, refunded, model. Rejected fields add nothing.
                if(!HttpUtil.isEmpty(specInfo.getPlaced())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getPlaced());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    // The divider is added before its text, so each status entry sits below a
                    // line.
                    traceContent.addView(line);
                    traceContent.addView(text);
                }

                if(!HttpUtil.isEmpty(specInfo.getPaid())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getPaid());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    traceContent.addView(line);
                    traceContent.addView(text);
                }

                if(!HttpUtil.isEmpty(specInfo.getPacking())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getPacking());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    traceContent.addView(line);
                    traceContent.addView(text);
                }
                if(!HttpUtil.isEmpty(specInfo.getSent())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getSent());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    traceContent.addView(line);
                    traceContent.addView(text);
                }

                if(!HttpUtil.isEmpty(specInfo.getOnTheWay())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getOnTheWay());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    traceContent.addView(line);
                    traceContent.addView(text);
                }

                if(!HttpUtil.isEmpty(specInfo.getReceived())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getReceived());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    traceContent.addView(line);
                    traceContent.addView(text);
                }
                if(!HttpUtil.isEmpty(specInfo.getCancelRequested())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getCancelRequested());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    traceContent.addView(line);
                    traceContent.addView(text);
                }

                if(!HttpUtil.isEmpty(specInfo.getRefundApproved())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getRefundApproved());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    traceContent.addView(line);
                    traceContent.addView(text);
                }
                if(!HttpUtil.isEmpty(specInfo.getRefunded())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getRefunded());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    traceContent.addView(line);
                    traceContent.addView(text);
                }

                if(!HttpUtil.isEmpty(specInfo.getModel())){
                    TextView text = new TextView(context);
                    text.setLayoutParams(textLayoutParams);
                    text.setText(specInfo.getModel());

                    View line = new View(context);
                    line.setBackgroundColor(context.getResources().getColor(R.color.line_color));
                    line.setLayoutParams(lineLayoutParams);

                    traceContent.addView(line);
                    traceContent.addView(text);
                }
                // Views are appended before visibility is checked. If the container was hidden,
                // the new rows are shown. If it was visible, the rows just added and any earlier
                // ones are removed, and the container is hidden. Each opening therefore starts
                // from an empty container, and entries do not pile up across taps.
                if(traceContent.getVisibility() == View.VISIBLE){
                    traceContent.setVisibility(View.GONE);
                    traceContent.removeAllViewsInLayout();
                }else{
                    traceContent.setVisibility(View.VISIBLE);
                }
                // Asks the list to rebind its rows after the shared container changes size.
                notifyDataSetChanged();
            }});

        return mView;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        LinearLayout traceLayout;
        ImageView productImage;
        TextView descriptionView;
        TextView priceView;
        TextView numberView;

    }
}
