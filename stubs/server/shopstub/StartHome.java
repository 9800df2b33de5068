// Stand-in for the shop backend the app calls (the real one cannot be had), for the tests and for the
// README's start command. This file: the start-up and home endpoints (version, sign-in, cart count,
// categories, CMS banners, recommendations, coupon issue) and the home web pages.
package shopstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import shopstub.ShopServer.Req;

final class StartHome {
	private StartHome() {
	}

	static void register(ShopServer s) {
		s.on("GLGetAndroidVersionInfoCmd", StartHome::version);
		s.on("/icloudzh/api/OAuth/UserLogin", StartHome::cloudUserLogin);
		s.on("GLUserLogonOpenIDForGreeCloudCmd", StartHome::cloudLogon);
		s.on("XLogon", StartHome::logon);
		s.on("getStoreCatalogCmd", StartHome::catalog);
		s.on("getMobileCMSByConditions", StartHome::cms);
		s.on("getRecommendedDataByConditions", StartHome::recommended);
		s.on("GLIssueCouponCmd", StartHome::issueCoupon);
		s.on("HomePageForApp", StartHome::homePage);
		s.on("EmployeeSaleApp", StartHome::employeePage);
		s.on("CategoryDisplayWap", StartHome::categoryPage);
		s.on("AreaActivityChannelWap", StartHome::areaPage);
	}

	/** The newest APK's version. */
	static void version(Req r) throws Exception {
		JSONObject v = new JSONObject(r.shop.data.getJSONObject("version").toString());
		r.json(v.put("status", "success"));
	}

	/** The cloud sign-in host. AuthData is "logonId:password"; a match gives Name and a one-time OAuthCode. */
	static void cloudUserLogin(Req r) throws Exception {
		String[] auth = new JSONObject(r.body).optString("AuthData").split(":", 2);
		JSONObject acc = auth.length == 2 ? r.shop.logon(auth[0], auth[1]) : null;
		JSONObject out = new JSONObject().put("Name", "").put("OAuthCode", "");
		if (acc != null) {
			String code = r.shop.newId();
			r.shop.oauthCodes.put(code, acc.getString("logonId"));
			out.put("Name", acc.getString("logonId")).put("OAuthCode", code);
		}
		r.json(out);
	}

	/** Signs in with the Name and iOAuthCode the cloud host gave out. */
	static void cloudLogon(Req r) throws Exception {
		String who = r.shop.oauthCodes.remove(String.valueOf(r.param("iOAuthCode")));
		JSONObject acc = who != null && who.equalsIgnoreCase(r.param("Name")) ? r.shop.account(who) : null;
		if (acc != null) r.login(acc);
		r.json(new JSONObject().put("status", acc != null ? "1" : "0"));
	}

	/** Password sign-in by logonId or mobile. isEmployee is always present. */
	static void logon(Req r) throws Exception {
		JSONObject acc = r.shop.logon(String.valueOf(r.param("logonId")), String.valueOf(r.param("logonPassword")));
		if (acc == null) {
			r.json(new JSONObject().put("status", "0").put("isEmployee", "NO").put("message", "用户名或密码错误"));
			return;
		}
		r.login(acc);
		r.json(new JSONObject().put("status", "1").put("logonId", acc.getString("logonId"))
				.put("isEmployee", acc.getString("isEmployee")).put("empId", acc.getString("empId"))
				.put("isShowFuliEntrance", acc.getString("isShowFuliEntrance")));
	}

	/** method=top gives every group with its children; method=byParentCategory the children of parentCategoryId. */
	static void catalog(Req r) throws Exception {
		JSONArray groups = r.shop.data.getJSONArray("categories"), out = new JSONArray();
		if ("top".equals(r.param("method"))) {
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.getJSONObject(i);
				out.put(new JSONObject().put("name", g.getString("name")).put("uniqueID", g.getString("uniqueID"))
						.put("catalogGroupView", children(g)));
			}
		} else if ("byParentCategory".equals(r.param("method"))) {
			JSONObject g = ShopServer.find(groups, "uniqueID", String.valueOf(r.param("parentCategoryId")));
			if (g != null) out = children(g);
		}
		r.json(new JSONObject().put("result", new JSONObject().put("catalogGroupView", out)));
	}

	private static JSONArray children(JSONObject group) throws JSONException {
		JSONArray c = group.getJSONArray("children"), out = new JSONArray();
		for (int i = 0; i < c.length(); i++)
			out.put(new JSONObject().put("name", c.getJSONObject(i).getString("name"))
					.put("uniqueID", c.getJSONObject(i).getString("uniqueID"))
					.put("parentCatalogGroupID", group.getString("uniqueID")));
		return out;
	}

	/** The CMS entries named by emsName; relative values and pictures are made absolute. */
	static void cms(Req r) throws Exception {
		JSONArray items = r.shop.data.getJSONObject("cms").optJSONArray(String.valueOf(r.param("emsName")));
		JSONArray out = new JSONArray();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			out.put(new JSONObject().put("type", it.getString("type")).put("value", absolute(r, it.getString("value")))
					.put("pictureUrl", absolute(r, it.getString("pictureUrl"))));
		}
		r.json(new JSONObject().put("result", out));
	}

	/** The products listed under emsName (for the home page, the profile and the catalogue), with both name and xtitle. */
	static void recommended(Req r) throws Exception {
		JSONArray ids = r.shop.data.getJSONObject("recommend").optJSONArray(String.valueOf(r.param("emsName")));
		JSONArray out = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject p = r.shop.product(ids.getString(i));
			out.put(new JSONObject().put("uniqueID", p.getString("uniqueID")).put("partNumber", p.getString("partNumber"))
					.put("name", p.getString("name")).put("xtitle", p.getString("name"))
					.put("xofferprice", ShopServer.money(p.getDouble("xofferprice")))
					.put("xlistprice", ShopServer.money(p.getDouble("xlistprice"))).put("hasSingleSKU", true));
		}
		JSONObject reply = new JSONObject().put("results", out);
		// The flash sale (HomePagePanicMobileRecommend) runs until midnight.
		if ("HomePagePanicMobileRecommend".equals(r.param("emsName"))) reply.put("endTime", new JSONObject().put("time",
				java.time.LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));
		r.json(reply);
	}

	/** Issues the coupon of promotion px_promotion_id to the signed-in user, once. */
	static void issueCoupon(Req r) throws Exception {
		JSONObject acc = r.user();
		String id = r.param("px_promotion_id");
		JSONObject promo = id == null || id.isEmpty() ? null : ShopServer.find(r.shop.data.getJSONArray("promotions"), "promotionId", id);
		String code;
		if (id == null || id.isEmpty()) code = "0005";
		else if (promo == null) code = "0001";
		else if (!promo.getBoolean("active")) code = "0003";
		else if (ShopServer.find(acc.getJSONArray("coupons"), "promotionId", id) != null) code = "0004";
		else {
			JSONObject c = new JSONObject(promo.getJSONObject("coupon").toString());
			acc.getJSONArray("coupons").put(c.put("couponId", r.shop.newId()).put("promotionId", id).put("status", "0"));
			code = "0000";
		}
		r.json(new JSONObject().put("errorCode", code));
	}

	/** W1: the home web page: a category section each, with product links, and the city pages. */
	static void homePage(Req r) throws Exception {
		StringBuilder b = new StringBuilder();
		JSONObject store = ShopServer.find(r.shop.data.getJSONArray("stores"), "storeId", String.valueOf(r.param("storeId")));
		if (store != null) b.append("<p>当前城市：").append(ShopServer.html(store.getString("cityName"))).append("</p>");
		JSONArray groups = r.shop.data.getJSONArray("categories");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.getJSONObject(i);
			b.append("<h4>").append(categoryLink(r, g)).append("</h4>").append(productLinks(r, g.getString("uniqueID")));
		}
		b.append("<h4>区域专区</h4>");
		JSONArray stores = r.shop.data.getJSONArray("stores");
		for (int i = 0; i < stores.length(); i++) {
			JSONObject s = stores.getJSONObject(i);
			link(b, r.base() + ShopServer.MALL + "AreaActivityChannelWap?storeId=" + s.getString("storeId") + "&cityId="
					+ s.getString("cityId") + "&cityName=" + ShopServer.enc(s.getString("cityName")), s.getString("cityName"));
		}
		r.page("商城首页", b.toString());
	}

	/** W2: the staff page; it lists the products only for a signed-in employee (session cookie). */
	static void employeePage(Req r) throws Exception {
		JSONObject acc = r.account();
		if (acc == null || !"YES".equals(acc.getString("isEmployee")))
			r.page("员工专区", "<p>请使用员工账号登录后查看</p>");
		else
			r.page("员工专区", "<p>工号：" + ShopServer.html(acc.getString("empId")) + "</p>" + productLinks(r, null));
	}

	/** Target of the home page's category links: the products in categoryId and its children. */
	static void categoryPage(Req r) throws Exception {
		String id = String.valueOf(r.param("categoryId"));
		JSONObject g = ShopServer.find(r.shop.data.getJSONArray("categories"), "uniqueID", id);
		String name = r.params.getOrDefault("categoryName", g != null ? g.getString("name") : "商品列表");
		r.page(name, productLinks(r, id));
	}

	/** A city's page (storeId): all products. */
	static void areaPage(Req r) throws Exception {
		JSONObject store = ShopServer.find(r.shop.data.getJSONArray("stores"), "storeId", String.valueOf(r.param("storeId")));
		r.page((store != null ? store.getString("cityName") : "区域") + "专区", productLinks(r, null));
	}

	private static String categoryLink(Req r, JSONObject g) throws JSONException {
		StringBuilder b = new StringBuilder();
		link(b, r.base() + ShopServer.MALL + "CategoryDisplayWap?categoryId=" + g.getString("uniqueID") + "&categoryName="
				+ ShopServer.enc(g.getString("name")), g.getString("name"));
		return b.toString();
	}

	/** Links to the products of a category (itself or a child of it), or of all when category is null. */
	private static String productLinks(Req r, String category) throws JSONException {
		JSONObject group = category == null ? null : ShopServer.find(r.shop.data.getJSONArray("categories"), "uniqueID", category);
		JSONArray products = r.shop.data.getJSONArray("products");
		StringBuilder b = new StringBuilder("<ul>");
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			String c = p.getString("category");
			if (category != null && !c.equals(category)
					&& (group == null || ShopServer.find(group.getJSONArray("children"), "uniqueID", c) == null)) continue;
			double price = p.getDouble("xofferprice");
			b.append("<li>");
			link(b, r.base() + ShopServer.SERVLET + "ProductDisplayWap?productId=" + p.getString("uniqueID") + "&storeId="
					+ r.params.getOrDefault("storeId", "10101"), p.getString("name") + " " + (price == 0 ? "据实报价" : "￥" + ShopServer.money(price)));
			b.append("</li>");
		}
		return b.append("</ul>").toString();
	}

	private static void link(StringBuilder b, String href, String text) {
		b.append("<a href=\"").append(ShopServer.html(href)).append("\">").append(ShopServer.html(text)).append("</a> ");
	}

	private static String absolute(Req r, String v) {
		return v.startsWith("/") ? r.base() + v : v;
	}
}
