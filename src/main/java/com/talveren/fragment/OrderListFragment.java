/*
 * Shows a paged list of a user's orders for one status tab, loading five at a time as the user
 * scrolls to the end. onCreateView reads the arguments, builds the list with a loading footer, and
 * reloadOrders starts at page zero with the tab's status filter. Each page is loaded by an
 * AsyncTask: onPreExecute marks loading and advances pageNumber on the UI thread, the background
 * step posts a form and parses the JSON into loaded, and onPostExecute moves loaded into the
 * adapter's list and reports the outcome. The scroll callbacks start the next page once the footer
 * is the last visible row and scrolling has stopped.
 */
package com.talveren.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.geliapp.R;
import com.vallafen.adapter.OrderCardAdapter;
import com.vallafen.model.CartItem;
import com.vallafen.model.OrderDetail;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表碎片.
 * provide a interface to user to scroll and view all his/her orders
 */
public class OrderListFragment extends Fragment implements AbsListView.OnScrollListener {

    private String title = "DefaultValue";
    private View rootView;
    private int currentTabIndex;
    private String currentStatus;  // needed in paging orders
    /**
     * Indexed by the tag argument; a tag outside 0 to 3 makes List.get throw in reloadOrders.
     */
    private List<String> statusFilters = Arrays.asList("all", "M", "S", "G");
    private OrderCardAdapter orderAdapter;

    private int pageNumber;

    private ArrayList<OrderDetail> orders = new ArrayList<OrderDetail>();
    /**
     * Only the background step adds to this list, and onPostExecute moves it into orders, so the
     * adapter's list changes only on the UI thread.
     */
    private ArrayList<OrderDetail> loaded = new ArrayList<OrderDetail>();  // a page, parsed off the UI thread
    private String storeId;
    private View footerView;                //翻页loading条目
    private ListView listView;
    private RelativeLayout emptyLayout;
    private int lastVisibleItem;
    private boolean loading;                // a page is on its way
    private LoadingDialog loadingDialog;

    /**
     * These argument keys are read back in onCreateView; without arguments the fragment builds no
     * view.
     */
    public static OrderListFragment newInstance(String title, int tag, String storeId) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("tag", tag);
        args.putString("storeId", storeId);
        OrderListFragment fragment = new OrderListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void initViews() {
        loadingDialog = LoadingDialog.create(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        listView = (ListView) rootView.findViewById(R.id.listview_all);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.no_content_layout);
        footerView = LayoutInflater.from(getActivity())
                .inflate(R.layout.listview_loading, null);
        // The footer is added before setAdapter, which older platform versions require.
        listView.addFooterView(footerView);
        // The adapter holds this same orders list, so notifyDataSetChanged shows whatever was
        // added to it.
        orderAdapter = new OrderCardAdapter(orders, getActivity(), loadingDialog);
        listView.setAdapter(orderAdapter);
        listView.setOnScrollListener(this);
    }

    private void reloadOrders() {
        // A zero page makes onPreExecute clear the current orders before the first page arrives.
        pageNumber = 0;
        currentStatus = statusFilters.get(currentTabIndex);
        loadNextPage();
    }

    private void loadNextPage() {
        new AsyncTask<String, Void, String>() {

            // Written in the background step and read in onPostExecute to choose the error
            // handling.
            private int resultCode;

            @Override
            protected String doInBackground(String... params) {
                try {
                    resultCode = fetchOrders(params[0]);
                } catch (Exception e) {
                    // The exception message becomes msg and is shown as a toast, since it matches
                    // neither "success" nor "error". The next scroll asks for this page again.
                    pageNumber--;
                    return e.getMessage();
                }
                // Zero means parsed or empty; 1001 and 1002 both become "error".
                return resultCode == 0 ? "success" : "error";
            }

            @Override
            protected void onPostExecute(String msg) {
                // Clearing the flag here lets the next idle scroll request another page.
                loading = false;
                footerView.setVisibility(View.GONE);
                orders.addAll(loaded);
                loaded.clear();
                if (msg.equals("success"))
                    orderAdapter.notifyDataSetChanged();
                else if (msg.equals("error"))
                    showError(resultCode);
                else
                    HttpUtil.showToast(getActivity(), msg);
            }

            @Override
            protected void onPreExecute() {
                // Set on the UI thread before the background step runs, so a scroll cannot start a
                // second load meanwhile.
                loading = true;
                if (pageNumber == 0)
                    orders.clear();
                footerView.setVisibility(View.VISIBLE);
                // Incremented before the request is built, so the first request after reloadOrders
                // sends page 1.
                pageNumber++;
            }
        }.execute(currentStatus, null, null);
    }

    /**
     * Any network failure is replaced by an exception carrying a fixed message, which
     * doInBackground shows as a toast. An empty response returns 0 and counts as success with no
     * new orders.
     */
    private int fetchOrders(String status) throws Exception {
        int resultCode = 0;
        String result = "";
        String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileMyOrderListCmd";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("storeId", storeId));
        params.add(new BasicNameValuePair("catalogId", "10001"));
        params.add(new BasicNameValuePair("langId", "-7"));
        params.add(new BasicNameValuePair("pageSize", "5"));
        params.add(new BasicNameValuePair("page", "" + pageNumber));
        params.add(new BasicNameValuePair("status", status));
        try {
            result = HttpUtils.postForm(url, params);
            Log.d("dopost", result);
        } catch (Exception e) {
            throw new Exception("网络异常，请检查是否已连接网络");
        }
        if (!HttpUtil.isEmpty(result)) {
            resultCode = parseOrders(result);
        } else {
            Log.e("result", "result is empty");
        }
        return resultCode;
    }

    private int parseOrders(String result) throws JSONException {
        JSONObject json = new JSONObject(result);

        // Error code "2500" yields 1001, which showError's switch passes over without action.
        if (json.has("errorCode") && "2500".equals(json.getString("errorCode"))) {
            return 1001;
        } else if (json.has("status") && "1".equals(json.getString("status"))) {
            JSONArray orderArr = json.getJSONArray("orderList");
            if (orderArr.length() <= 0) {
                // showError then detaches the listener, which stops further page loads, and
                // removes the footer.
                return 1002;
            }
            for (int i = 0; i < orderArr.length(); i++) {
                JSONObject orderDescJson = orderArr.getJSONObject(i);
                OrderDetail order = new OrderDetail();
                JSONObject orderInfo = orderDescJson.getJSONObject("orderInfos");
                order.setOrderId(orderInfo.getString("orderId"));
                order.setCreatedAt(orderInfo.getString("TIMEPLACED"));
                order.setTotalPrice(orderInfo.getDouble("TOTALPRODUCT"));
                order.setTotalAdjust(orderInfo.getDouble("TOTALADJUSTMENT"));
                order.setStatus(orderInfo.getString("status"));
                order.setProductCount(orderInfo.getString("productNum"));
                // usedPoint is turned into a negative amount divided by 100, for example "250"
                // becomes -2.5. A non-numeric value throws and fails the whole page.
                order.setPointsDiscount(-Double.parseDouble(orderInfo.getString("usedPoint")) / 100);

                JSONArray jsonArr = orderDescJson.getJSONArray("orderItems");

                List<CartItem> orderItems = new ArrayList<>();
                for (int j = 0; j < jsonArr.length(); j++) {
                    JSONObject orderItem = jsonArr.getJSONObject(j);
                    CartItem item = new CartItem();
                    item.setThumbnail(orderItem.getString("productName"));
                    JSONObject itemInfo = orderItem.getJSONObject("orderItemInfo");
                    item.setSpec(itemInfo.getString("partNumber"));
                    item.setImageUrl(itemInfo.getString("QUANTITY"));
                    item.setDetail(itemInfo.getString("PRICE"));
                    item.setUnit(itemInfo.getString("productId"));
                    orderItems.add(item);
                }
                order.setItems(orderItems);
                // Goes to loaded, not orders, because this runs off the UI thread.
                loaded.add(order);
            }
        } else {
            return 1002;
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            // Without arguments no view is built and no loading starts.
            return null;
        } else {
            title = args.getString("title");
            currentTabIndex = args.getInt("tag");
            storeId = args.getString("storeId");
            rootView = inflater.inflate(R.layout.fragment_order, null);
            initViews();
            reloadOrders();
            return rootView;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 5 orders the footer sits at position 5, and rows 2 to 5 visible give 2 + 4
        // - 1 = 5, which matches orders.size().
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With no header rows, the footer's position equals the number of loaded orders.
        int itemsLastIndex = orders.size();

        // Loads only once the footer is visible and scrolling has stopped, and no page is on its way.
        if (!loading && lastVisibleItem == itemsLastIndex && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loadNextPage();
        }
    }

    private void showError(int errorCode) {
        switch (errorCode) {
            case 1002:
                // Removing the listener and the footer stops paging for this view, since nothing
                // in this class attaches them again.
                listView.setOnScrollListener(null);
                listView.removeFooterView(footerView);
                // Page 1 means the very first request found nothing, so the empty layout is shown;
                // later pages only report that everything is loaded.
                if (pageNumber == 1)
                    emptyLayout.setVisibility(View.VISIBLE);
                else
                    HttpUtil.showToast(getActivity(), "已全部加载");
                break;
            default:
                break;
        }
    }
}
