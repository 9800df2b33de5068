// Stand-in for the shop backend the app calls (the real one cannot be had), for the tests and for the
// README's start command. This file: the cart, the order in checkout (items, coupon, gift card, points,
// address, prices), order submission and the payment checks. An order in checkout is the account's cart
// (its orderId) or one of the account's "checkouts" (a part of the cart, made by InsertSameOrderItemsCmd);
// a submitted order is kept in the account's "orders" in a plain shape: orderId, status ("M" unpaid,
// "C" paid, at once when nothing is left to pay), items [{productId, partNumber, name, quantity, price}],
// totals {product, adjustment, shipping, points, total}, address (a copy), timePlaced, remark, sendTime.
package shopstub;

import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import shopstub.ShopServer.Req;

final class CartPay {
	private CartPay() {
	}

	static void register(ShopServer s) {
		s.on("getShoppingCartCmd", CartPay::cart);
		s.on("GLMobileGetOrderHubStoreIdCmd", CartPay::hubStore);
		s.on("AjaxOrderChangeServiceItemUpdate", CartPay::itemUpdate);
		s.on("AjaxOrderChangeServiceItemDelete", CartPay::itemDelete);
		s.on("InsertSameOrderItemsCmd", CartPay::insertSameItems);
		s.on("GLOrderCalculateCmd", CartPay::calculate);
		s.on("AjaxOrderChangeServiceShipInfoUpdate", CartPay::shipInfo);
		s.on("GLXMobileGetOrderinfoByorderIdCmd", CartPay::orderItems);
		s.on("MobileGetOrderPriceByOrderIdCmd", CartPay::price);
		s.on("GLGetAvailableCouponByOrderIdCmd", CartPay::availableCoupons);
		s.on("GLOrderCouponOrPromoCodeInfoCmd", CartPay::couponInfo);
		s.on("GLOrderCouponCmd", CartPay::couponOrCard);
		s.on("AjaxPromotionCodeManage", r -> addRemove(r, "promoCode"));
		s.on("AjaxCouponsAddRemove", r -> addRemove(r, "couponId"));
		s.on("GLOrderPointCmd", CartPay::points);
		s.on("AjaxOrderProcessServiceOrderSubmit", CartPay::submit);
		s.on("GLOrderPriceCompareCmd", CartPay::priceCompare);
		s.on("GLOrderPayCheckInventoryCmd", CartPay::payCheck);
		s.on("GLPayCmd", CartPay::prepay);
		s.on("GLPrePayCmd", CartPay::prepay);
		// The orders area registers its own order details after this one.
		s.on("GLXMobileOrderDetailsCmd", CartPay::orderStatus);
		// The account and address areas' commands the checkout also reads; theirs win when registered.
		s.handlers.putIfAbsent("GLXMobileUserPointInfoCmd", r -> r.json(new JSONObject()
				.put("useravailPoints", String.valueOf(r.user().getJSONObject("points").getInt("available")))));
		s.handlers.putIfAbsent("GLXMobileFindUserAddressCmd", r -> r.json(new JSONObject().put("addressList", r.user().getJSONArray("addresses"))));
		s.handlers.putIfAbsent("mChangeCity", r -> {
			JSONObject store = ShopServer.find(r.shop.data.getJSONArray("stores"), "cityId", String.valueOf(r.param("cityId")));
			r.json(new JSONObject().put("storeId", store != null ? store.getString("storeId") : "10151"));
		});
	}

	/** The cart's lines (a free gift is added when the cart reaches cartGift.minTotal), one page. */
	static void cart(Req r) throws Exception {
		JSONObject cart = r.user().getJSONObject("cart");
		JSONArray lines = lines(r, cart), out = new JSONArray();
		int begin = Integer.parseInt(r.params.getOrDefault("beginIndex", "0"));
		int size = Integer.parseInt(r.params.getOrDefault("pageSize", "100"));
		for (int i = begin; i < lines.length() && i < begin + size; i++) {
			JSONObject l = lines.getJSONObject(i);
			out.put(new JSONObject().put("orderItemId", l.getString("orderItemId"))
					.put("orderItemPrice", ShopServer.money(l.getDouble("price") * l.getInt("quantity")))
					.put("parentPartNumber", l.getString("partNumber")).put("parentProductId", l.getString("productId"))
					.put("quantity", String.valueOf(l.getInt("quantity"))).put("unitPrice", ShopServer.money(l.getDouble("price")))
					.put("productName", l.getString("name")).put("freeGift", l.getBoolean("free")));
		}
		r.json(new JSONObject().put("result", new JSONObject().put("orderId", cart.getString("orderId"))
				.put("orderItem", out).put("recordSetTotal", lines.length())));
	}

	/** The order hub store of a store (orderHubStores; "default" for the others). */
	static void hubStore(Req r) throws Exception {
		JSONObject hubs = r.shop.data.getJSONObject("orderHubStores");
		r.json(new JSONObject().put("cmdStoreId", hubs.optString(String.valueOf(r.param("storeId")), hubs.getString("default"))));
	}

	/** With an orderItemId, sets that cart line's quantity (within stock); without, re-checks the order. */
	static void itemUpdate(Req r) throws Exception {
		JSONObject acc = r.user();
		String itemId = r.param("orderItemId");
		JSONObject out = new JSONObject();
		if (itemId == null) {
			if (order(acc, r.param("orderId")) == null) out.put("errorMessage", "订单不存在");
			r.json(out);
			return;
		}
		JSONObject item = ShopServer.find(acc.getJSONObject("cart").getJSONArray("items"), "orderItemId", itemId);
		int q = Integer.parseInt(r.params.getOrDefault("quantity", "0"));
		if (item == null) out.put("errorMessage", "购物车中没有该商品");
		else if (q < 1) out.put("errorMessage", "商品数量不正确");
		else if (q > r.shop.product(item.getString("productId")).getInt("stock")) out.put("errorMessage", "库存不足");
		else item.put("quantity", q);
		r.json(out.put("orderItemId", itemId));
	}

	/** Removes a line from the cart. */
	static void itemDelete(Req r) throws Exception {
		JSONArray items = r.user().getJSONObject("cart").getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("orderItemId").equals(r.param("orderItemId"))) {
				items.remove(i);
				r.json(new JSONObject().put("orderItemId", r.param("orderItemId")));
				return;
			}
		}
		r.json(new JSONObject().put("errorMessage", "购物车中没有该商品"));
	}

	/** A new order in checkout holding the cart lines orderItemIds (comma-separated). */
	static void insertSameItems(Req r) throws Exception {
		JSONObject acc = r.user();
		JSONArray cartItems = acc.getJSONObject("cart").getJSONArray("items"), items = new JSONArray();
		for (String id : String.valueOf(r.param("orderItemIds")).split(",")) {
			JSONObject it = ShopServer.find(cartItems, "orderItemId", id);
			if (it != null) items.put(new JSONObject(it.toString()));
		}
		if (items.length() == 0) {
			r.json(new JSONObject().put("errorMessage", "请选择商品"));
			return;
		}
		if (!acc.has("checkouts")) acc.put("checkouts", new JSONArray());
		String id = r.shop.newId();
		acc.getJSONArray("checkouts").put(new JSONObject().put("orderId", id).put("items", items));
		r.json(new JSONObject().put("orderId", id));
	}

	/** Recalculates the order for an address (addressId, when sent) and city; a success carries errorMessage "undefined". */
	static void calculate(Req r) throws Exception {
		JSONObject order = order(r.user(), r.param("orderId"));
		if (order == null) {
			r.json(new JSONObject().put("errorMessage", "订单不存在"));
			return;
		}
		if (!r.params.getOrDefault("addressId", "").isEmpty()) order.put("addressId", r.param("addressId"));
		r.json(new JSONObject().put("orderId", order.getString("orderId")).put("errorMessage", "undefined"));
	}

	/** The order's shipping info; only its existence is checked. */
	static void shipInfo(Req r) throws Exception {
		JSONObject order = order(r.user(), r.param("orderId"));
		r.json(order == null ? new JSONObject().put("errorMessage", "订单不存在") : new JSONObject().put("orderId", order.getString("orderId")));
	}

	/** The order's lines; isEnough "1" when the stock covers the quantity. */
	static void orderItems(Req r) throws Exception {
		JSONObject order = order(r.user(), r.param("orderId"));
		if (order == null) {
			r.json(new JSONObject().put("errorMessage", "订单不存在"));
			return;
		}
		JSONArray lines = lines(r, order), out = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject l = lines.getJSONObject(i);
			out.put(new JSONObject().put("productName", l.getString("name")).put("isEnough", l.getInt("stock") >= l.getInt("quantity") ? "1" : "0")
					.put("orderItemInfo", new JSONObject().put("QUANTITY", String.valueOf(l.getInt("quantity")))
							.put("partNumber", l.getString("partNumber")).put("PRICE", ShopServer.money(l.getDouble("price")))
							.put("productId", l.getString("productId"))));
		}
		r.json(new JSONObject().put("order", new JSONObject().put("orderId", order.getString("orderId")).put("orderItems", out)));
	}

	/** Goods, freight to cityId and the order's other adjustments (none here: coupon and gift card come with couponOrCard, points stay with the client). */
	static void price(Req r) throws Exception {
		JSONObject acc = r.user(), order = order(acc, r.param("orderId"));
		if (order == null) {
			r.json(new JSONObject().put("status", "0"));
			return;
		}
		r.json(new JSONObject().put("status", "1").put("totalprice", ShopServer.money(goods(lines(r, order))))
				.put("totaladjument", ShopServer.money(0))
				.put("totalshipping", ShopServer.money(shipping(r, r.param("cityId"))))
				.put("showEmployeeCode", acc.getString("isEmployee")));
	}

	/** The account's unused coupons. */
	static void availableCoupons(Req r) throws Exception {
		JSONArray coupons = r.user().getJSONArray("coupons"), out = new JSONArray();
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject c = coupons.getJSONObject(i);
			if ("0".equals(c.getString("status")))
				out.put(new JSONObject().put("couponID", c.getString("couponId")).put("couponName", c.getString("couponName"))
						.put("time", c.getString("expireTime")).put("denomination", c.getInt("amount")));
		}
		r.json(new JSONObject().put("couponList", out));
	}

	/** Unused coupons, the applied one typed "useed", and the gift card in use. The client skips the last entry. */
	static void couponInfo(Req r) throws Exception {
		JSONObject acc = r.user(), order = order(acc, r.param("orderid"));
		if (order == null) {
			r.json(new JSONObject().put("errorMessage", "订单不存在"));
			return;
		}
		JSONArray coupons = acc.getJSONArray("coupons"), out = new JSONArray();
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject c = coupons.getJSONObject(i);
			if ("0".equals(c.getString("status")))
				out.put(new JSONObject().put("couponID", c.getString("couponId")).put("couponName", c.getString("couponName"))
						.put("type", c.getString("couponId").equals(order.optString("couponId")) ? "useed" : "unused"));
		}
		String code = order.optString("promoCode");
		r.json(new JSONObject().put("couponInfo", out.put(new JSONObject())).put("promocodesize", code.isEmpty() ? 0 : 1)
				.put("promocodesinfo", code));
	}

	/** Sets the order's coupon (couponId) and gift card (promoCode) as sent ("" takes one off); answers what the one of type takes off. */
	static void couponOrCard(Req r) throws Exception {
		JSONObject acc = r.user(), order = order(acc, r.param("orderId"));
		String couponId = r.params.getOrDefault("couponId", ""), code = r.params.getOrDefault("promoCode", "");
		String error = order == null ? "订单不存在" : check(r, acc, couponId, code);
		if (error != null) {
			r.json(new JSONObject().put("errorMessage", error));
			return;
		}
		order.put("couponId", couponId).put("promoCode", code);
		JSONObject only = new JSONObject().put("items", order.getJSONArray("items"));
		only.put("coupon".equals(r.param("type")) ? "couponId" : "promoCode", "coupon".equals(r.param("type")) ? couponId : code);
		r.json(new JSONObject().put("totalAdjustment", ShopServer.money(adjustment(r, acc, only, goods(lines(r, order))))));
	}

	/** taskType A puts a gift card or coupon (field) on the order, R takes the one sent off again. */
	static void addRemove(Req r, String field) throws Exception {
		JSONObject acc = r.user(), order = order(acc, r.param("orderId"));
		String value = r.params.getOrDefault(field, "");
		boolean add = "A".equals(r.param("taskType"));
		String error = order == null ? "订单不存在"
				: add ? check(r, acc, field.equals("couponId") ? value : "", field.equals("promoCode") ? value : "")
				: value.isEmpty() || !value.equals(order.optString(field)) ? "该订单未使用此项优惠" : null;
		if (error != null) {
			r.json(new JSONObject().put("errorMessage", error));
			return;
		}
		order.put(field, add ? value : "");
		r.json(new JSONObject().put("orderId", order.getString("orderId")));
	}

	/** Reserves points for the order, up to the account's available points. */
	static void points(Req r) throws Exception {
		JSONObject acc = r.user(), order = order(acc, r.param("orderId"));
		int p = Integer.parseInt(r.params.getOrDefault("point", "0"));
		int available = acc.getJSONObject("points").getInt("available");
		JSONObject out = new JSONObject().put("status", "0");
		if (order == null) out.put("message", "订单不存在");
		else if (p > available) out.put("message", "可用积分不足，您当前可用积分为" + available);
		else {
			order.put("points", p);
			out.put("status", "1");
		}
		r.json(out);
	}

	/** Places the order: it moves to the account's orders (paid at once when nothing is left to pay). */
	static void submit(Req r) throws Exception {
		JSONObject acc = r.user(), order = order(acc, r.param("orderId"));
		JSONObject address = ShopServer.find(acc.getJSONArray("addresses"), "addressId", String.valueOf(r.param("addressId")));
		String couponId = r.params.getOrDefault("couponId", ""), code = r.params.getOrDefault("promoCode", "");
		String point = r.params.getOrDefault("point", "");
		int points = point.isEmpty() ? 0 : Integer.parseInt(point);
		JSONObject pts = acc.getJSONObject("points");
		String error = order == null ? "订单不存在" : address == null ? "请选择收货地址"
				: points > pts.getInt("available") ? "可用积分不足" : check(r, acc, couponId, code);
		if (error != null) {
			r.json(new JSONObject().put("errorMessage", error).put("errorMessageKey", error));
			return;
		}
		order.put("couponId", couponId).put("promoCode", code);
		JSONArray lines = lines(r, order), items = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject l = lines.getJSONObject(i);
			items.put(new JSONObject().put("productId", l.getString("productId")).put("partNumber", l.getString("partNumber"))
					.put("name", l.getString("name")).put("quantity", l.getInt("quantity")).put("price", l.getDouble("price")));
		}
		double goods = goods(lines), adjustment = adjustment(r, acc, order, goods), shipping = shipping(r, address.getString("cityId"));
		double total = Math.max(0, goods + adjustment + shipping - points / 100.0);
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		JSONObject placed = new JSONObject().put("orderId", order.getString("orderId")).put("status", total == 0 ? "C" : "M")
				.put("items", items).put("address", new JSONObject(address.toString())).put("timePlaced", now)
				.put("totals", new JSONObject().put("product", goods).put("adjustment", adjustment).put("shipping", shipping)
						.put("points", points).put("total", total))
				.put("remark", r.params.getOrDefault("message", "")).put("couponId", couponId).put("promoCode", code)
				.put("sendTime", r.params.getOrDefault("SendTime", ""))
				.put("needInvoice", r.params.getOrDefault("needInvoice", "")).put("empId", r.params.getOrDefault("empId", ""));
		if (!acc.has("orders")) acc.put("orders", new JSONArray());
		acc.getJSONArray("orders").put(placed);
		if (points > 0) {
			pts.put("available", pts.getInt("available") - points).put("used", pts.getInt("used") + points);
			pts.getJSONArray("history").put(new JSONObject().put("point", String.valueOf(points)).put("couponId", "")
					.put("orderId", order.getString("orderId")).put("type", "0").put("description", "积分抵现").put("time", now));
		}
		if (!couponId.isEmpty()) ShopServer.find(acc.getJSONArray("coupons"), "couponId", couponId).put("status", "2");
		if (!code.isEmpty()) ShopServer.find(r.shop.data.getJSONArray("giftCards"), "code", code).put("usedBy", order.getString("orderId"));
		takeFromCart(r, acc, order);
		r.json(new JSONObject().put("orderId", order.getString("orderId")));
	}

	/** A placed order's prices still match the products' current prices. */
	static void priceCompare(Req r) throws Exception {
		JSONObject order = placed(r.user(), r.param("orderId"));
		boolean same = order != null;
		JSONArray items = same ? order.getJSONArray("items") : new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			same &= it.getDouble("price") == 0 || it.getDouble("price") == r.shop.product(it.getString("productId")).getDouble("xofferprice");
		}
		r.json(new JSONObject().put("status", same ? "1" : "0"));
	}

	/** An unpaid placed order whose goods are all in stock may be paid. */
	static void payCheck(Req r) throws Exception {
		JSONObject order = placed(r.user(), r.param("orderId"));
		String error = order == null ? "订单不存在" : "C".equals(order.getString("status")) ? "该订单已支付" : null;
		JSONArray items = order == null ? new JSONArray() : order.getJSONArray("items");
		for (int i = 0; error == null && i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			if (r.shop.product(it.getString("productId")).getInt("stock") < it.getInt("quantity")) error = it.getString("name") + " 库存不足";
		}
		r.json(error == null ? new JSONObject().put("status", 1) : new JSONObject().put("status", 0).put("message", error));
	}

	/** Prepay parameters for an unpaid placed order (ordersId); nothing is paid here. {} otherwise. */
	static void prepay(Req r) throws Exception {
		JSONObject order = placed(r.user(), r.param("ordersId"));
		JSONObject out = new JSONObject();
		// The sign is always empty here and the prepayid is built from the order id, whereas
		// WeChat Pay hands out the prepay id and expects these app-payment fields to carry a
		// signature computed over them, so nothing returned here can start a real payment.
		if (order != null && "M".equals(order.getString("status")))
			out.put("appid", "YOUR_WX_APP_ID").put("partnerid", "stand-in").put("prepayid", "prepay" + order.getString("orderId"))
					.put("package", "Sign=WXPay").put("noncestr", Long.toHexString(ShopServer.RANDOM.nextLong()))
					.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", "");
		r.json(out);
	}

	/** A placed order's status and totals. */
	static void orderStatus(Req r) throws Exception {
		JSONObject order = placed(r.user(), r.param("orderId"));
		r.json(order == null ? new JSONObject().put("errorMessage", "订单不存在")
				: new JSONObject().put("order", new JSONObject().put("orderInfos", new JSONObject().put("orderId", order.getString("orderId"))
						.put("status", order.getString("status")).put("totalPrice", ShopServer.money(order.getJSONObject("totals").getDouble("total")))
						.put("timePlaced", order.getString("timePlaced")))));
	}

	/** The account's order in checkout: its cart or one of its checkouts; null if none. */
	static JSONObject order(JSONObject acc, String orderId) throws JSONException {
		JSONObject cart = acc.getJSONObject("cart");
		if (cart.getString("orderId").equals(orderId)) return cart;
		return acc.has("checkouts") ? ShopServer.find(acc.getJSONArray("checkouts"), "orderId", String.valueOf(orderId)) : null;
	}

	private static JSONObject placed(JSONObject acc, String orderId) throws JSONException {
		return acc.has("orders") ? ShopServer.find(acc.getJSONArray("orders"), "orderId", String.valueOf(orderId)) : null;
	}

	/** The order's lines with product data, plus the free gift when the goods reach cartGift.minTotal. */
	private static JSONArray lines(Req r, JSONObject order) throws JSONException {
		JSONArray items = order.getJSONArray("items"), out = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			out.put(line(r, it.getString("orderItemId"), it.getString("productId"), it.getInt("quantity"), false));
		}
		JSONObject gift = r.shop.data.getJSONObject("cartGift");
		if (items.length() > 0 && goods(out) >= gift.getDouble("minTotal"))
			out.put(line(r, "gift" + gift.getString("productId"), gift.getString("productId"), 1, true));
		return out;
	}

	private static JSONObject line(Req r, String itemId, String productId, int quantity, boolean free) throws JSONException {
		JSONObject p = r.shop.product(productId);
		return new JSONObject().put("orderItemId", itemId).put("productId", productId).put("partNumber", p.getString("partNumber"))
				.put("name", p.getString("name")).put("quantity", quantity).put("price", free ? 0 : p.getDouble("xofferprice"))
				.put("stock", p.getInt("stock")).put("free", free);
	}

	private static double goods(JSONArray lines) throws JSONException {
		double sum = 0;
		for (int i = 0; i < lines.length(); i++) sum += lines.getJSONObject(i).getDouble("price") * lines.getJSONObject(i).getInt("quantity");
		return sum;
	}

	/** Minus the order's coupon and gift card, no more than the goods. */
	private static double adjustment(Req r, JSONObject acc, JSONObject order, double goods) throws JSONException {
		JSONObject c = ShopServer.find(acc.getJSONArray("coupons"), "couponId", order.optString("couponId"));
		JSONObject card = ShopServer.find(r.shop.data.getJSONArray("giftCards"), "code", order.optString("promoCode"));
		double off = (c != null ? c.getDouble("amount") : 0) + (card != null ? card.getDouble("amount") : 0);
		return 0 - Math.min(off, goods);
	}

	private static double shipping(Req r, String cityId) throws JSONException {
		return r.shop.data.getJSONObject("shippingFees").optDouble(String.valueOf(cityId), 0);
	}

	/** Null when the coupon (if any) is the account's and unused and the gift card (if any) exists unused; else the error. */
	private static String check(Req r, JSONObject acc, String couponId, String code) throws JSONException {
		JSONObject c = ShopServer.find(acc.getJSONArray("coupons"), "couponId", couponId);
		JSONObject card = ShopServer.find(r.shop.data.getJSONArray("giftCards"), "code", code);
		if (!couponId.isEmpty() && (c == null || !"0".equals(c.getString("status")))) return "该优惠券不可用";
		if (!code.isEmpty() && (card == null || card.has("usedBy"))) return "礼品卡无效或已使用";
		return null;
	}

	/** After submitting: the cart order starts over with a new orderId; a checkout's lines leave the cart. */
	private static void takeFromCart(Req r, JSONObject acc, JSONObject order) throws JSONException {
		JSONObject cart = acc.getJSONObject("cart");
		if (order == cart) {
			acc.put("cart", new JSONObject().put("orderId", r.shop.newId()).put("items", new JSONArray()));
			return;
		}
		JSONArray items = cart.getJSONArray("items"), checkouts = acc.getJSONArray("checkouts");
		for (int i = items.length() - 1; i >= 0; i--)
			if (ShopServer.find(order.getJSONArray("items"), "orderItemId", items.getJSONObject(i).getString("orderItemId")) != null) items.remove(i);
		for (int i = 0; i < checkouts.length(); i++)
			if (checkouts.getJSONObject(i) == order) checkouts.remove(i);
	}
}
