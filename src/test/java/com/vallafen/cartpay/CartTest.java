/*
 * Exercises CartActivity inside MainTabActivity: the signed-out prompt, the loaded cart with
 * totals and badge, quantity changes, deletion, product links and checkout. Each test signs in or
 * not, opens the cart with openCart, clicks controls on bound rows and waits on toasts, list
 * counts or started activities. server.reset ends the session on the server to reach the error
 * branches, allowClick clears the shared click throttle before quantity clicks, and nextStarted
 * clears older Intents before a click.
 */
package com.vallafen.cartpay;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.CartActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.MainTabActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.activity.SubmitActivity3;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.NumberView;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The cart tab against the stub shop. */
public class CartTest extends CartPayTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void loggedOutShowsTheLoginPromptAndItsShortcuts() {
		CartActivity cart = openCart();
		assertEquals(View.GONE, cart.findViewById(R.id.cart_layout).getVisibility());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.empty_cart).getVisibility());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.to_login_layout).getVisibility());
		// Signed out, the list is hidden, the empty and login panels show, and the badge reads 0.
		assertEquals("0", badge());

		cart.findViewById(R.id.toBuy).performClick();
		assertEquals("tab_home", main.getTabHost().getCurrentTabTag());
		// Clears anything queued so far, so started sees only the login click.
		nextStarted();
		cart.findViewById(R.id.to_login).performClick();
		assertEquals(LoginActivity.class.getName(), started(cart));
	}

	@Test
	public void anExpiredSessionGoesToLogin() throws Exception {
		signIn();
		CartActivity cart = openCart();
		// With the session gone, the reload on returning to the tab fails, opens login and clears
		// the cookie store.
		server.reset();
		MainTabActivity.switchTab("tab_category");
		MainTabActivity.switchTab("tab_cart");
		waitStarted(LoginActivity.class);
		assertNull(com.vallafen.utils.HttpUtils.cookieStore);
		assertEquals("the list is told its rows are gone", 0, ((ListView) cart.findViewById(R.id.listview_cart)).getCount());
	}

	@Test
	public void listsTheItemsWithTotalCountAndBadgeAndStoresTheHubStore() {
		SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), "storeId", "11171");
		signIn();
		CartActivity cart = openCart();
		ListView list = cart.findViewById(R.id.listview_cart);
		// One line of 2 at 199.00 gives 398.00; the pay button counts items (2) while cartNumber
		// and the badge count lines (1).
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("落地扇 FD-40X61 七叶遥控", text(row, R.id.tv_description));
		assertEquals("￥199.00", text(row, R.id.tv_price));
		assertEquals(2, ((NumberView) row.findViewById(R.id.numberview)).getNumber());
		assertEquals("398.00", text(cart.getWindow().getDecorView(), R.id.tv_total));
		assertEquals(cart.getString(R.string.gopay, 2), text(cart.getWindow().getDecorView(), R.id.btn_gopay));
		assertTrue(((CheckBox) cart.findViewById(R.id.cb_all)).isChecked());
		assertEquals(1, SharedPrefs.getPreference(cart, "cartNumber", 0));
		assertEquals("1", badge());
		// cmdStoreId is written after the cart shows, hence the wait.
		idleUntil(() -> "10655".equals(SharedPrefs.getPreference(cart, "cmdStoreId", "")));
	}

	@Test
	public void quantityChangeReloadsWithTheFreeGiftFixedAndSelectionSetsTheTotal() {
		signIn();
		CartActivity cart = openCart();
		ListView list = cart.findViewById(R.id.listview_cart);
		NumberView number = row(list, 0).findViewById(R.id.numberview);
		allowClick();
		// Two quick clicks: the throttle lets only the first through, so 2 becomes 3.
		number.getPlus().performClick();
		number.getPlus().performClick();
		assertEquals("only the first click within 500 ms counts", 3, number.getNumber());
		toast("修改成功");
		// The reload adds a free gift line, 1 row to 2; 597.00 is 3 x 199.00 with the gift at
		// 0.00.
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("597.00", text(cart.getWindow().getDecorView(), R.id.tv_total));

		View gift = row(list, 1);
		assertEquals("智能电饭煲 4L", text(gift, R.id.tv_description));
		assertEquals("￥0.00", text(gift, R.id.tv_price));
		// The gift line cannot be changed, selected or deleted.
		assertFalse(((NumberView) gift.findViewById(R.id.numberview)).getPlus().isEnabled());
		assertFalse(gift.findViewById(R.id.checkbox).isEnabled());
		assertEquals(View.GONE, gift.findViewById(R.id.iv_trash).getVisibility());

		((CheckBox) row(list, 0).findViewById(R.id.checkbox)).performClick();
		// Unticking the only paid line gives 0.00 and clears select-all; select-all brings back
		// 597.00, and the button counts 4 items, three fans and the gift.
		assertEquals("0.00", text(cart.getWindow().getDecorView(), R.id.tv_total));
		assertFalse(((CheckBox) cart.findViewById(R.id.cb_all)).isChecked());
		CheckBox all = cart.findViewById(R.id.cb_all);
		all.performClick();
		assertEquals("597.00", text(cart.getWindow().getDecorView(), R.id.tv_total));
		assertEquals(cart.getString(R.string.gopay, 4), text(cart.getWindow().getDecorView(), R.id.btn_gopay));
	}

	@Test
	public void quantityChangeOverStockOrAfterTheSessionEndedShowsTheServerMessage() throws Exception {
		signIn();
		CartActivity cart = openCart();
		NumberView number = row(cart.findViewById(R.id.listview_cart), 0).findViewById(R.id.numberview);
		// setNumber sets the view without a server call; minus at 1 leaves 1.
		number.setNumber(1);
		allowClick();
		number.getMinus().performClick();
		assertEquals("a quantity of 1 is not lowered", 1, number.getNumber());
		// 300 is above the stock, so plus shows the stock toast and closes the loading dialog.
		number.setNumber(300);
		allowClick();
		number.getPlus().performClick();
		toast("库存不足");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The same click after the reset gets the server's session-timeout message.
		server.reset();
		allowClick();
		number.getPlus().performClick();
		toast("您尚未登录或登录已超时，请重新登录");
	}

	@Test
	public void deletingTheRowEmptiesTheCartAndAFailedDeleteSaysSo() throws Exception {
		signIn();
		CartActivity cart = openCart();
		ListView list = cart.findViewById(R.id.listview_cart);
		// A delete after the reset fails with its toast; signed in again, the same row deletes,
		// the cart shows empty and the badge drops to 0.
		server.reset();
		row(list, 0).findViewById(R.id.iv_trash).performClick();
		toast("删除失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		signIn();
		row(list, 0).findViewById(R.id.iv_trash).performClick();
		toast("删除成功");
		idleUntil(() -> cart.findViewById(R.id.empty_cart).getVisibility() == View.VISIBLE);
		assertEquals("0", badge());
	}

	@Test
	public void rowImageAndNameOpenTheProduct() {
		signIn();
		CartActivity cart = openCart();
		ListView list = cart.findViewById(R.id.listview_cart);
		nextStarted();
		// Both the image and the description open the detail of product 20005.
		row(list, 0).findViewById(R.id.iv).performClick();
		assertEquals("20005", nextStarted().getStringExtra("productId"));
		row(list, 0).findViewById(R.id.tv_description).performClick();
		android.content.Intent i = nextStarted();
		assertEquals(ProductDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("20005", i.getStringExtra("productId"));
	}

	@Test
	public void checkoutOfTheWholeCartOpensTheConfirmationWithItsOrder() {
		signIn();
		CartActivity cart = openCart();
		nextStarted();
		cart.findViewById(R.id.btn_gopay).performClick();
		// Checking out the whole cart confirms the cart's own order 30001; with select-all then
		// cleared, nothing is chosen and the choose-items toast appears.
		assertEquals("30001", waitStarted(SubmitActivity3.class).getStringExtra("orderId"));

		((CheckBox) cart.findViewById(R.id.cb_all)).performClick();
		cart.findViewById(R.id.btn_gopay).performClick();
		assertEquals("请选择商品", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkoutOfACartOrderPlacedMeanwhileSaysTheRecalculationFailed() {
		signIn();
		CartActivity cart = openCart();
		// Placing order 30001 directly first makes the later checkout fail to recalculate it.
		HttpUtils.postForm(HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/AjaxOrderProcessServiceOrderSubmit",
				Arrays.asList(new BasicNameValuePair("orderId", "30001"), new BasicNameValuePair("addressId", "9001")));
		cart.findViewById(R.id.btn_gopay).performClick();
		toast("重算失败");
	}

	@Test
	public void checkoutOfSomeLinesPutsThemInANewOrder() {
		signInBuyer();
		CartActivity cart = openCart();
		ListView list = cart.findViewById(R.id.listview_cart);
		assertEquals("1498 = 199 + 1299, and the gift is free", "1498.00", text(cart.getWindow().getDecorView(), R.id.tv_total));
		((CheckBox) row(list, 1).findViewById(R.id.checkbox)).performClick();
		nextStarted();
		cart.findViewById(R.id.btn_gopay).performClick();
		String orderId = waitStarted(SubmitActivity3.class).getStringExtra("orderId");
		assertNotEquals("30002", orderId);
		SubmitActivity3 confirm = SubmitTest.confirm(orderId);
		assertEquals("only the chosen line", 1, ((android.widget.LinearLayout) confirm.findViewById(R.id.lo_orderitem)).getChildCount());
		assertEquals("￥199.00", SubmitTest.text(confirm, R.id.tv_totalPrice));

		((CheckBox) row(list, 0).findViewById(R.id.checkbox)).performClick();
		cart.findViewById(R.id.btn_gopay).performClick();
		toast("订单处理失败");
	}
}
