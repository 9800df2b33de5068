/*
 * Drives ProductListActivity under Robolectric with fixed server data, checking that a category or
 * a search term fills the product list, that a tap opens the detail screen, that sorting and a
 * chosen area reload the list, and that paging stops at an empty page. Each test builds the
 * activity and then waits for the list to fill or for a toast, because the product request
 * completes asynchronously. Rows are inflated straight from the adapter, so their text can be read
 * without scrolling. HttpUtil.baseUrl is static and shared with later tests, so any test that
 * changes it restores it in finally.
 */
package com.vallafen.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.activity.address.ProvinceSelectActivity;
import com.vallafen.activity.product.ProductListActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ProductListActivityTest extends CatalogueTest {

	/**
	 * Builds the list for one category with has_back set, then waits until either rows appear or a
	 * toast is shown, so a failed request, which toasts and leaves the list empty, also ends the
	 * wait.
	 */
	private ProductListActivity open(String categoryId) {
		Intent intent = new Intent().putExtra("has_back", true).putExtra("categoryId", categoryId);
		ProductListActivity a = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
		ListView list = a.findViewById(R.id.lv_productList);
		idleUntil(() -> list.getAdapter().getCount() > 0 || ShadowToast.getTextOfLatestToast() != null);
		return a;
	}

	/**
	 * Reads the text of a child view by id; the view must be a TextView, or the cast throws
	 * ClassCastException.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Passing a null convertView makes the adapter inflate a fresh row each time, so any position
	 * can be read without the list being measured or scrolled.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void aCategoryListsItsProductsAndPagesToTheEnd() {
		ProductListActivity a = open("10003");
		ListView list = a.findViewById(R.id.lv_productList);
		// The first page of this category holds four products; the fourth has no price, so its
		// price field shows a text in place of a ￥ amount.
		assertEquals(4, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("品圆 大1匹 变频冷暖挂式空调", text(first, R.id.tv_name));
		// The city text carries a trailing space, and the assertion has to keep it.
		assertEquals("北京 ", text(first, R.id.tv_city));
		assertEquals("￥2999.00", text(first, R.id.tv_price));
		assertEquals("有货", text(first, R.id.tv_inventory));
		assertEquals("已售：356", text(first, R.id.tv_sales));
		assertEquals("据实报价", text(row(list, 3), R.id.tv_price));

		// The click reaches the list's item listener, which starts ProductDetailActivity with that
		// row's productId; getNextStartedActivity takes that Intent off Robolectric's queue.
		list.performItemClick(first, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("20001", detail.getStringExtra("productId"));

		// scrolling to the end asks for page 2, which is empty: the end is reported and paging stops
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		// Measuring at 480 by 4000 pixels and laying out makes the list tall enough to show all
		// four rows before the idle scroll state is sent.
		list.layout(0, 0, 480, 4000);
		// AbsListView has no getter for its scroll listener, so the private mOnScrollListener
		// field is read reflectively; calling onScrollStateChanged with IDLE then acts as the end
		// of a user scroll.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, list.getAdapter().getCount());
		// The count staying at 4 shows that the empty page added nothing, and the private
		// allLoaded flag records that the end was reached.
		assertTrue(ReflectionHelpers.<Boolean>getField(a, "allLoaded"));
	}

	@Test
	public void sortingReloadsInTheChosenOrder() {
		ProductListActivity a = open("10005");
		ListView list = a.findViewById(R.id.lv_productList);
		// tv_sort only opens the lo_resort panel; choosing price closes it, puts the price label
		// on tv_sort and refetches the three products of this category.
		a.findViewById(R.id.tv_sort).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.lo_resort).getVisibility());
		a.findViewById(R.id.tv_sort_price).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.lo_resort).getVisibility());
		assertEquals("价格排序", ((TextView) a.findViewById(R.id.tv_sort)).getText().toString());
		idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("￥2999.00", text(row(list, 0), R.id.tv_price));
		// A second tap on the same price option reverses the order, so the 8999.00 product comes
		// first instead of the 2999.00 one.
		a.findViewById(R.id.tv_sort_price).performClick();
		idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("￥8999.00", text(row(list, 0), R.id.tv_price));
		for (int i = 0; i < 2; i++) { // the general order, each time, is the one the list opened with
			// Unlike price, general does not toggle: both taps restore the order the list opened
			// with, with the same first product.
			a.findViewById(R.id.tv_sort_global).performClick();
			idleUntil(() -> list.getAdapter().getCount() == 3);
			assertEquals("品圆 大1匹 变频冷暖挂式空调", text(row(list, 0), R.id.tv_name));
		}
	}

	@Test
	public void aSearchTermWithASpaceFindsItsProducts() {
		Intent intent = new Intent().putExtra("searchItem", "大1匹 变频");
		// open is not used here because it always sets a categoryId, and this request must come
		// from searchItem alone.
		ProductListActivity a = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
		ListView list = a.findViewById(R.id.lv_productList);
		idleUntil(() -> list.getAdapter().getCount() > 0 || ShadowToast.getTextOfLatestToast() != null);
		// The term has a space in the middle, yet it still finds exactly the one product whose
		// name contains both words.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("品圆 大1匹 变频冷暖挂式空调", text(row(list, 0), R.id.tv_name));
	}

	@Test
	public void aChosenAreaIsStoredAndReloadsTheList() {
		ProductListActivity a = open("10005");
		ListView list = a.findViewById(R.id.lv_productList);
		a.findViewById(R.id.tv_area).performClick();
		// tv_area starts ProvinceSelectActivity for a result; the request Intent is kept so
		// results can be handed back to the activity below.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ProvinceSelectActivity.class.getName(), pick.getComponent().getClassName());

		// a city without a store: the list comes back without stock
		shadowOf(a).receiveResult(pick, 2, new Intent().putExtra("cityId", "310").putExtra("cityName", "上海市").putExtra("storeId", "10151"));
		// cityId is asserted before any waiting, so it must be saved to preferences synchronously
		// when the result arrives, and only the reload is asynchronous.
		assertEquals("310", SharedPrefs.getPreference(a, "cityId", ""));
		idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("无货", text(row(list, 0), R.id.tv_inventory));
		assertEquals("上海市 ", text(row(list, 0), R.id.tv_city));

		// Result code 1 reloads nothing and only toasts that the area is unchanged, while code 3
		// toasts an error; the previous result has already set the city.
		shadowOf(a).receiveResult(pick, 1, new Intent());
		assertEquals("区域未修改", ShadowToast.getTextOfLatestToast());
		shadowOf(a).receiveResult(pick, 3, new Intent());
		assertEquals("发生错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedRequestSaysSo() {
		String base = HttpUtil.baseUrl;
		// Nothing listens on port 1 of the loopback address, so the product request fails at once
		// and the activity shows its network-error toast.
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			ProductListActivity a = open("10005");
			assertEquals("网络错误，请检查网络连接是否正常。", ShadowToast.getTextOfLatestToast());
			// After the failure the adapter stays empty, with no row left over.
			assertEquals(0, ((ListView) a.findViewById(R.id.lv_productList)).getAdapter().getCount());
		} finally {
			HttpUtil.baseUrl = base;
		}
	}
}
