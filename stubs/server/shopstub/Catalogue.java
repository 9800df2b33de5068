// Stand-in for the shop backend the app calls (the real one cannot be had), for the tests and for the
// README's start command. This file: catalogue, search, product detail, comments, favourites, add to
// cart, presale, group buy and the city lists.
package shopstub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import shopstub.ShopServer.Req;

final class Catalogue {
	private Catalogue() {
	}

	static void register(ShopServer s) {
		s.on("getStoreCatentryCmd", Catalogue::catentries);
		s.on("getMobileCommentListByConditions", Catalogue::comments);
		s.on("AjaxOrderChangeServiceItemAdd", Catalogue::addToCart);
		s.on("WishListAddCmd", Catalogue::wishListAdd);
		s.on("GLCheckCollectionCmd", Catalogue::checkCollection);
		s.on("GLCancelCollectionByCatentryIdCmd", Catalogue::cancelCollection);
		s.on("getMobilePreSaleListByConditions", Catalogue::presaleList);
		s.on("getMobilePreSaleDetail", Catalogue::presaleDetail);
		s.on("GLAjaxSubmitPreOrderCmd", Catalogue::submitPreOrder);
		s.on("mGetTuanList", Catalogue::tuanList);
		s.on("mGetTuanDetails", Catalogue::tuanDetails);
		s.on("GLmGetHotCitiesCmd", r -> cities(r, true));
		s.on("GLmGetAllCitiesCmd", r -> cities(r, false));
	}

	/** method=byId (productId), byCategory (categoryId and its children) or bySearchTerm (name or model),
	 * sorted by orderBy and paged by pageSize/pageNumber; the city's channel key is present where the city has a store. */
	static void catentries(Req r) throws Exception {
		JSONArray products = r.shop.data.getJSONArray("products");
		List<JSONObject> hits = new ArrayList<>();
		String method = String.valueOf(r.param("method"));
		JSONObject group = ShopServer.find(r.shop.data.getJSONArray("categories"), "uniqueID", String.valueOf(r.param("categoryId")));
		String term = r.params.getOrDefault("searchTerm", "").toLowerCase(Locale.ROOT);
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			String c = p.getString("category");
			if ("byId".equals(method) ? p.getString("uniqueID").equals(r.param("productId"))
					: "byCategory".equals(method) ? c.equals(r.param("categoryId"))
							|| group != null && ShopServer.find(group.getJSONArray("children"), "uniqueID", c) != null
					: "bySearchTerm".equals(method) && !term.isEmpty() && (p.getString("name").toLowerCase(Locale.ROOT).contains(term)
							|| p.getString("partNumber").toLowerCase(Locale.ROOT).contains(term)))
				hits.add(entry(r, p));
		}
		int order = Integer.parseInt(r.params.getOrDefault("orderBy", "1"));
		Comparator<JSONObject> by = Comparator.comparingDouble(e -> order == 1 || order == 8 ? Double.parseDouble(e.optString("xsalesamount"))
				: order == 2 || order == 7 ? Double.parseDouble(e.optString("xcomment"))
				: order == 3 || order == 6 ? Double.parseDouble(e.optString("uniqueID")) : Double.parseDouble(e.optString("xofferprice")));
		hits.sort(order == 1 || order == 2 || order == 3 || order == 5 ? by.reversed() : by);
		int size = Integer.parseInt(r.params.getOrDefault("pageSize", "10")), page = Integer.parseInt(r.params.getOrDefault("pageNumber", "1"));
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * size; i >= 0 && i < hits.size() && i < page * size; i++) out.put(hits.get(i));
		r.json(new JSONObject().put("result", new JSONObject().put("catalogEntryView", out).put("recordSetTotal", hits.size())));
	}

	/** A product as the catalogue lists it; the SKU id is the product id, the offer price the city's own where its extras give one. */
	static JSONObject entry(Req r, JSONObject p) throws JSONException {
		String id = p.getString("uniqueID");
		JSONObject x = extras(r, id);
		JSONArray attrs = new JSONArray();
		JSONObject a = x.optJSONObject("attributes");
		for (java.util.Iterator<String> it = a == null ? null : a.keys(); it != null && it.hasNext();) {
			String name = it.next();
			attrs.put(new JSONObject().put("name", name).put("values", new JSONArray().put(new JSONObject().put("value", a.getString(name)))));
		}
		JSONArray cs = productComments(r, id);
		double grade = 0;
		for (int i = 0; i < cs.length(); i++) grade += cs.getJSONObject(i).getDouble("grade") / cs.length();
		double offer = x.has("cityOffers") ? x.getJSONObject("cityOffers").optDouble(String.valueOf(r.param("nowCity")), p.getDouble("xofferprice")) : p.getDouble("xofferprice");
		JSONObject e = new JSONObject().put("uniqueID", id).put("singleSKUCatalogEntryID", id).put("partNumber", p.getString("partNumber"))
				.put("name", p.getString("name")).put("buyable", p.getInt("stock") > 0).put("hasSingleSKU", true)
				.put("xofferprice", ShopServer.money(offer)).put("xlistprice", ShopServer.money(p.getDouble("xlistprice")))
				.put("xbuyspots", x.optString("buyspots")).put("xgrade", String.format(Locale.ROOT, "%.1f", grade))
				.put("xcomment", String.valueOf(cs.length())).put("xsalesamount", String.valueOf(x.optInt("sales")))
				.put("xunit", x.optString("unit", "台")).put("attributes", attrs);
		String city = r.param("nowCity");
		if (city != null && ShopServer.find(r.shop.data.getJSONArray("stores"), "cityId", city) != null)
			e.put("xchannel" + city, 1);
		return e;
	}

	private static JSONObject extras(Req r, String productId) throws JSONException {
		JSONObject x = r.shop.data.getJSONObject("productExtras").optJSONObject(productId);
		return x != null ? x : new JSONObject();
	}

	private static JSONArray productComments(Req r, String productId) throws JSONException {
		JSONArray all = r.shop.data.getJSONArray("comments"), out = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("productId").equals(productId)) out.put(all.getJSONObject(i));
		return out;
	}

	/** The comments of skuId (a product id), newest first, one page (size, page); toltalcount (sic) counts all. */
	static void comments(Req r) throws Exception {
		JSONArray cs = productComments(r, String.valueOf(r.param("skuId"))), out = new JSONArray();
		int size = Integer.parseInt(r.params.getOrDefault("size", "5")), page = Integer.parseInt(r.params.getOrDefault("page", "1"));
		for (int i = (page - 1) * size; i >= 0 && i < cs.length() && i < page * size; i++) {
			JSONObject c = cs.getJSONObject(cs.length() - 1 - i);
			JSONArray images = new JSONArray();
			for (int j = 0; j < c.getJSONArray("images").length(); j++)
				images.put(new JSONObject().put("url", r.base() + c.getJSONArray("images").getString(j)));
			out.put(new JSONObject().put("userName", c.getString("userName")).put("averageGrade", c.getDouble("grade"))
					.put("commentTime", c.getString("time")).put("content", c.getString("content"))
					.put("replyContent", c.optString("reply")).put("images", images));
		}
		r.json(new JSONObject().put("toltalcount", cs.length()).put("commentList", out));
	}

	/** Adds quantity of catEntryId to the signed-in user's cart (one line per product), within the stock. */
	static void addToCart(Req r) throws Exception {
		JSONArray items = r.user().getJSONObject("cart").getJSONArray("items");
		JSONObject p = r.shop.product(String.valueOf(r.param("catEntryId")));
		int q = Integer.parseInt(r.params.getOrDefault("quantity", "1"));
		JSONObject line = p == null ? null : ShopServer.find(items, "productId", p.getString("uniqueID"));
		if (p == null || q <= 0) {
			r.json(new JSONObject().put("errorCode", "CMN0001E").put("errorMessage", "商品不存在"));
		} else if ((line != null ? line.getInt("quantity") : 0) + q > p.getInt("stock")) {
			r.json(new JSONObject().put("errorCode", "_ERR_ITEM_INVENTORY").put("errorMessage", "商品库存不足"));
		} else {
			if (line == null) items.put(line = new JSONObject().put("orderItemId", r.shop.newId()).put("productId", p.getString("uniqueID")).put("quantity", 0));
			line.put("quantity", line.getInt("quantity") + q);
			r.json(new JSONObject().put("orderId", r.user().getJSONObject("cart").getString("orderId"))
					.put("orderItemId", new JSONArray().put(line.getString("orderItemId"))));
		}
	}

	private static JSONArray collections(JSONObject account) throws JSONException {
		if (!account.has("favorites")) account.put("favorites", new JSONArray());
		return account.getJSONArray("favorites");
	}

	/** Favourites catentryId for the signed-in user; 0002 when it is already there. */
	static void wishListAdd(Req r) throws Exception {
		JSONArray cs = collections(r.user());
		String id = String.valueOf(r.param("catentryId"));
		if (r.shop.product(id) == null) r.json(new JSONObject().put("status", "0").put("errorCode", "0001"));
		else if (ShopServer.find(cs, "productId", id) != null) r.json(new JSONObject().put("status", "0").put("errorCode", "0002"));
		else {
			cs.put(new JSONObject().put("collectionId", r.shop.newId()).put("productId", id)
					.put("time", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')));
			r.json(new JSONObject().put("status", "1"));
		}
	}

	/** Whether catentryId is among the signed-in user's favourites. */
	static void checkCollection(Req r) throws Exception {
		boolean in = ShopServer.find(collections(r.user()), "productId", String.valueOf(r.param("catentryId"))) != null;
		r.json(new JSONObject().put("status", "1").put("result", String.valueOf(in)));
	}

	/** Removes catentryId from the signed-in user's favourites. */
	static void cancelCollection(Req r) throws Exception {
		JSONArray cs = collections(r.user());
		for (int i = 0; i < cs.length(); i++)
			if (cs.getJSONObject(i).getString("productId").equals(r.param("catentryId"))) {
				cs.remove(i);
				r.json(new JSONObject().put("status", "success"));
				return;
			}
		r.json(new JSONObject().put("status", "fail").put("error", "该商品未收藏"));
	}

	/** The presale of a product, or null. */
	private static JSONObject presale(Req r, String productId) throws JSONException {
		return ShopServer.find(r.shop.data.getJSONArray("presales"), "productId", productId);
	}

	/** End time of an open presale (epoch ms); 0 once it has ended. */
	private static long presaleEnd(JSONObject ps) throws JSONException {
		return ps.getLong("endTime") > System.currentTimeMillis() ? ps.getLong("endTime") : 0;
	}

	/** The open presales, one page (size, page); none for a city (cityInventory) without a store. */
	static void presaleList(Req r) throws Exception {
		JSONArray all = r.shop.data.getJSONArray("presales"), out = new JSONArray();
		if (ShopServer.find(r.shop.data.getJSONArray("stores"), "cityId", String.valueOf(r.param("cityInventory"))) == null) all = new JSONArray();
		int size = Integer.parseInt(r.params.getOrDefault("size", "5")), page = Integer.parseInt(r.params.getOrDefault("page", "1"));
		for (int i = 0, n = 0; i < all.length(); i++) {
			JSONObject ps = all.getJSONObject(i), p = r.shop.product(ps.getString("productId"));
			if (presaleEnd(ps) == 0 || n++ < (page - 1) * size || out.length() == size) continue;
			out.put(new JSONObject().put("preSaleId", ps.getString("preSaleId")).put("catentryId", p.getString("uniqueID"))
					.put("name", p.getString("name")).put("partnumber", p.getString("partNumber")).put("buyerCount", String.valueOf(ps.getInt("buyerCount")))
					.put("prePrice", ps.getDouble("prePrice")).put("price", ps.getDouble("price")).put("offerPrice", ShopServer.money(p.getDouble("xofferprice"))));
		}
		r.json(new JSONObject().put("preSaleList", out));
	}

	/** The product of a presale (catentryId) with the presale's prices, end time and buyers. */
	static void presaleDetail(Req r) throws Exception {
		JSONObject ps = presale(r, String.valueOf(r.param("catentryId")));
		if (ps == null) {
			r.json(new JSONObject());
			return;
		}
		JSONObject e = entry(r, r.shop.product(ps.getString("productId")));
		r.json(new JSONObject().put("productDetail", new JSONObject().put("catalogEntryView", new JSONArray().put(e)))
				.put("preSale", new JSONObject().put("price", ps.getDouble("price")).put("prePrice", ps.getDouble("prePrice"))
						.put("endTime", presaleEnd(ps)).put("buyerCount", String.valueOf(ps.getInt("buyerCount")))
						.put("catentryId", ps.getString("productId"))));
	}

	/** Reserves the presale of productId for the signed-in user (once); the deposit order is kept in the account. */
	static void submitPreOrder(Req r) throws Exception {
		JSONObject acc = r.user(), ps = presale(r, String.valueOf(r.param("productId")));
		if (!acc.has("presaleOrders")) acc.put("presaleOrders", new JSONArray());
		JSONArray orders = acc.getJSONArray("presaleOrders");
		String code = ps == null ? "0003" : presaleEnd(ps) == 0 ? "0006" : ShopServer.find(orders, "productId", ps.getString("productId")) != null ? "0002" : null;
		if (code != null) {
			r.json(new JSONObject().put("status", "0").put("errorCode", code));
			return;
		}
		String id = r.shop.newId();
		orders.put(new JSONObject().put("preOrderId", id).put("preSaleId", ps.getString("preSaleId")).put("productId", ps.getString("productId"))
				.put("prePrice", ps.getDouble("prePrice")).put("phone", r.param("phone")).put("remark", r.params.getOrDefault("remark", ""))
				.put("preTime", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')).put("status", "0"));
		ps.put("buyerCount", ps.getInt("buyerCount") + 1);
		r.json(new JSONObject().put("status", "1").put("preOrderId", id));
	}

	/** The group buys with their product's model, name and list price; discount = tuanPrice / listPrice in tenths. */
	static void tuanList(Req r) throws Exception {
		JSONArray all = r.shop.data.getJSONArray("tuans"), out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject t = all.getJSONObject(i), p = r.shop.product(t.getString("productId"));
			out.put(new JSONObject().put("tuanId", t.getString("tuanId")).put("partnumber", p.getString("partNumber"))
					.put("productName", p.getString("name")).put("tuanPrice", ShopServer.money(t.getDouble("tuanPrice")))
					.put("listPrice", ShopServer.money(p.getDouble("xlistprice"))).put("buyerCount", String.valueOf(t.getInt("buyerCount")))
					.put("discountPercent", String.format(Locale.ROOT, "%.1f", 10 * t.getDouble("tuanPrice") / p.getDouble("xlistprice"))));
		}
		r.json(new JSONObject().put("tuanList", out));
	}

	/** One group buy (tuanId); skuId is the product id, the grade and count come from its comments. */
	static void tuanDetails(Req r) throws Exception {
		JSONObject t = ShopServer.find(r.shop.data.getJSONArray("tuans"), "tuanId", String.valueOf(r.param("tuanId")));
		if (t == null) {
			r.json(new JSONObject());
			return;
		}
		JSONObject p = r.shop.product(t.getString("productId")), e = entry(r, p);
		r.json(new JSONObject().put("partnumber", p.getString("partNumber")).put("title", p.getString("name"))
				.put("skuId", p.getString("uniqueID")).put("buyerCount", String.valueOf(t.getInt("buyerCount")))
				.put("endTime", String.valueOf(t.getLong("endTime"))).put("tuanPrice", ShopServer.money(t.getDouble("tuanPrice")))
				.put("listPrice", ShopServer.money(p.getDouble("xlistprice"))).put("commentGrade", e.getString("xgrade"))
				.put("commentCount", e.getString("xcomment")));
	}

	/** The cities of the stores (hot ones, or all). */
	static void cities(Req r, boolean hot) throws Exception {
		JSONArray all = r.shop.data.getJSONArray("cities"), out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			if (!hot || c.optBoolean("hot")) out.put(new JSONObject().put("cityName", c.getString("cityName")).put("cityNum", c.getString("cityNum")));
		}
		r.json(new JSONObject().put("cityList", out));
	}
}
