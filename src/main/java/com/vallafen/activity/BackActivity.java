/*
 * Lists past order items that can be returned, paged ten at a time from a form POST. onCreate
 * starts loading page 1 and builds the list. Scrolling until the footer is in view raises page and
 * loads the next page the same way. Each load waits for a worker thread that writes response, then
 * parses the JSON into the loaded buffer off the UI thread. onPostExecute moves loaded into orders
 * and refreshes the adapter. Tapping a row opens product details for that item. A result code of 1
 * adds one to the quantity of the item at the returned position.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.ReturnItemAdapter;
import com.vallafen.model.CartItem;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 往期退货
 */
public class BackActivity extends BaseActivity {

    /**
     * Adapter over orders, created in setupListView after the first load has started.
     */
    private ReturnItemAdapter orderAdapter;

    /**
     * Rows on screen. They are only appended from onPostExecute or changed in onActivityResult, so
     * every change happens on the UI thread.
     */
    private List<CartItem> orders;
    private List<CartItem> loaded = new ArrayList<CartItem>(); // a page, parsed off the UI thread

    private ListView listView;

    private View footerView;

    /**
     * Index of the row to update, taken from the "position" extra of the last result with code 1.
     */
    private int position;

    /**
     * Read from preferences, defaulting to "10151". It is sent as the storeId form field.
     */
    private String storeId;

    /**
     * Body of the latest POST, written by the fetch worker thread and read after the join.
     */
    private String response;

    /**
     * One-based page number sent to the server. It goes up before each scroll load and back down
     * when that load fails.
     */
    private int page = 1;

    private int lastVisibleIndex; // 最后一个可见的item
    /**
     * Adds a loading footer and the adapter, and wires up paging on scroll and opening details on
     * tap.
     */
    private void setupListView() {
        listView = (ListView) findViewById(R.id.listview);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        orderAdapter = new ReturnItemAdapter(orders, this);
        footerView = getLayoutInflater().inflate(R.layout.listview_loading,
                null);
        // The footer is added before setAdapter and is not selectable. It sits at index
        // orders.size(), right after the last row.
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(orderAdapter);

        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Index of the last row on screen. For example, with firstVisibleItem 3 and 5 rows
                // visible, it is 7.
                lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int itemsLastIndex = orders.size();
                // The footer sits at index orders.size(); reaching it loads the next page.
                if (lastVisibleIndex == itemsLastIndex
                        && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    // With 10 orders, the footer is index 10. Once it is on screen and scrolling
                    // stops, page 2 is requested.
                    footerView.setVisibility(View.VISIBLE);
                    page++;
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected String doInBackground(String... params) {
                            loadOrders();
                            return "";
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            footerView.setVisibility(View.GONE);
                            // The buffer is merged on the UI thread and then cleared, so the next
                            // page does not add these rows again.
                            orders.addAll(loaded);
                            loaded.clear();
                            orderAdapter.notifyDataSetChanged();
                        }
                    }.execute((String) null, (String) null, (String) null);
                }
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                                    long id) {
                Intent intent = new Intent(BackActivity.this,
                        ProductDetailActivity.class);
                // The unit slot holds the item's productId, set in parseOrders.
                intent.putExtra("productId", orders.get(index).getUnit());
                startActivity(intent);
            }
        });
    }

    /**
     * Runs off the UI thread, so the toast is posted with runOnUiThread. An empty response adds no
     * rows.
     */
    private void loadOrders() {
        fetchOrders();
        if (HttpUtil.requestFailed) {
            page--; // the next scroll asks for the page that failed again
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HttpUtil.showToast(BackActivity.this, getResources().getString(R.string.connection_error));
                }
            });
        } else {
            if (!HttpUtil.isEmpty(response)) {
                parseOrders();
            }
        }
    }

    /**
     * Builds CartItem rows from one page of orders into loaded. Only items that can still be
     * returned are kept.
     */
    private void parseOrders() {
        XmlPullParser xmlParser = Xml.newPullParser();
        // The body is HTML-escaped before wrapping, so quotes, '<' or '&' in the JSON don't break
        // the XML. nextText turns the entities back into the original text.
        String resultXml = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";

        try {
            xmlParser.setInput(new StringReader(resultXml));
            int evtType = xmlParser.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                String nodeName = null;

                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        nodeName = xmlParser.getName();

                        if (nodeName != null && "resultXml".equals(nodeName)) {
                            String result = xmlParser.nextText();
                            try {
                                JSONObject object = new JSONObject(result);
                                    // errorCode "2500" or "CMN1039E" shows the re-login dialog.
                                    // The return then ends the whole parse without adding rows.
                                    if (object.has("errorCode")
                                            && ("2500".equals(object
                                            .getString("errorCode")) || "CMN1039E"
                                            .equals(object.getString("errorCode")))) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                HttpUtil.showReloginDialog(BackActivity.this);
                                            }
                                        });
                                        return;
                                    }

                                    // Status "0" carries an orderList. Each order has orderInfos
                                    // and an orderItems array, and its isexpired flag applies to
                                    // all of its items.
                                    if ("0".equals(object.getString("status"))) {
                                        JSONArray array = object
                                                .getJSONArray("orderList");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject order = array.getJSONObject(i);
                                            JSONArray orderItems = order
                                                    .getJSONArray("orderItems");
                                            boolean isExpired = order
                                                    .getBoolean("isexpired");

                                            JSONObject orderInfos = order
                                                    .getJSONObject("orderInfos");
                                            String orderId = orderInfos
                                                    .getString("orderId");
                                            String timePlaced = orderInfos
                                                    .getString("TIMEPLACED");
                                            for (int j = 0; j < orderItems.length(); j++) {
                                                JSONObject item = orderItems
                                                        .getJSONObject(j);
                                                // CartItem slots hold order fields. orderId goes in
                                                // region, returnStatus in barcode, productName in
                                                // thumbnail, QUANTITY in imageUrl, productId in
                                                // unit, PRICE in detail, returnAllNum in quantity,
                                                // num in maxQuantity and isexpired in onSale.
                                                CartItem cartItem = new CartItem();

												cartItem.setRegion(orderId);
                                                cartItem.setBarcode(item.getString("returnStatus"));

                                                cartItem.setThumbnail(item.getString("productName"));

                                                JSONObject additionInfo = item
                                                        .getJSONObject("orderItemInfo");
                                                cartItem.setSpec(additionInfo
                                                        .getString("partNumber"));
                                                cartItem.setSku(additionInfo
                                                        .getString("orderitemsId"));
                                                cartItem.setImageUrl(additionInfo
                                                        .getString("QUANTITY"));
                                                cartItem.setUnit(additionInfo
                                                        .getString("productId"));
                                                cartItem.setDetail(additionInfo
                                                        .getString("PRICE"));
                                                cartItem.setLabel(timePlaced);

                                                cartItem.setTip(additionInfo
                                                        .getString("field1"));
                                                cartItem.setQuantity(additionInfo
                                                        .getInt("returnAllNum"));
                                                cartItem.setMaxQuantity(additionInfo
                                                        .getInt("num"));
                                                cartItem.setOnSale(isExpired);
                                                // An item with returnAllNum above 0 is kept.
                                                // Otherwise it is kept only if the order is expired
                                                // and num is below QUANTITY. With QUANTITY "3" and
                                                // num 1 it is kept; with num 3 it is dropped.
                                                if (cartItem.getQuantity() > 0) {
                                                    loaded.add(cartItem);
                                                } else {
                                                    if (cartItem.isOnSale()
                                                            && cartItem
                                                            .getMaxQuantity() < Integer
                                                            .parseInt(cartItem
                                                                    .getImageUrl()))
                                                        loaded.add(cartItem);
                                                }
                                            }
                                        }
                                    } else if ("1".equals(object
                                            .getString("status"))) {
                                        // Status "1" means nothing is left to load. Removing the
                                        // scroll listener stops any further page requests.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                HttpUtil.showToast(BackActivity.this, "已全部加载");
                                                listView.setOnScrollListener(null);
                                            }
                                        });
                                    }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }

                evtType = xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts storeId, catalogId 10001, langId -7, pageSize 10 and the current page. The worker
     * thread is joined, so response is set when this returns.
     */
    private void fetchOrders() {
        final String url = HttpUtil.baseUrl
                + "/webapp/wcs/stores/servlet/GLXMobileReturnOrderListCmd";
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("storeId", storeId));
        params.add(new BasicNameValuePair("catalogId", "10001"));
        params.add(new BasicNameValuePair("langId", "-7"));
        params.add(new BasicNameValuePair("pageSize", "10"));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));

        Thread fetchOrdersThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception here is only printed, and response keeps its previous value.
                    response = HttpUtils.postForm(url, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            fetchOrdersThread.start();
            fetchOrdersThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1 adds one to the quantity of the row at the returned "position", defaulting
        // to row 0.
        if (resultCode == 1) {
            position = data.getIntExtra("position", 0);
            CartItem item = orders.get(position);
            item.setQuantity(item.getQuantity() + 1);
            orderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.back_layout);
        setActionBarTitle(getString(R.string.back_order));

        storeId = (String) SharedPrefs.getPreference(this,
                "storeId", "10151");
        // The list must exist before the AsyncTask starts, because its onPostExecute adds to it.
        orders = new ArrayList<CartItem>();
        // Page 1 loads in the background. Its onPostExecute moves the parsed rows into orders.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(String... params) {
                loadOrders();
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                orders.addAll(loaded);
                loaded.clear();
                orderAdapter.notifyDataSetChanged();
            }
        }.execute((String) null, (String) null, (String) null);

        // Runs after the task starts, but onPostExecute only runs on the UI thread after onCreate
        // returns, so orderAdapter exists by then.
        setupListView();

    }

    /**
     * Reports the pause to MobclickAgent before the base class handles it.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }
}
