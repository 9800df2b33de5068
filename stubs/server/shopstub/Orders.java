// Stand-in for the shop backend the app calls (the real one cannot be had), for the tests and for the
// README's start command. This file: my orders, order detail, cancel and refund, presale orders, returns
// and comments, and the photo upload. The account holds "orders" (the shape order submission writes,
// plus optional orderItemId, payTime, cancelReason, invoice, shippingInfo, trace, returnable),
// "presales", "returns" (by orderItemId; a draft until submitted) and "comments" (by orderItemId; written
// once it has a time). Uploaded photos are kept in memory and served under PHOTOS.
package shopstub;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import shopstub.ShopServer.Req;

final class Orders {
	/** Where photos are served; this path alone means "no image" to the comment screen. */
	static final String PHOTOS = "/wcsstore/GreeStorefrontAssetStore/images/comment";
	static final String[] REASONS = { "", "不想买了", "信息填写错误，重新下单", "商品降价", "付款遇到问题", "配送时间太长", "重复下单", "商品缺货" };

	private Orders() {
	}

	static void register(ShopServer s) {
		s.on("GLXMobileMyOrderListCmd", Orders::list);
		s.on("GLXMobileUserPresellListCmd", Orders::presales);
		s.on("DeleteOrderCmd", Orders::delete);
		s.on("GLGetOrderPayPriceCmd", Orders::payPrice);
		s.on("GLXMobileOrderDetailsCmd", Orders::detail);
		s.on("CancelOrderCmd", Orders::cancel);
		s.on("GLXMobileReturnOrderListCmd", Orders::returnOrders);
		s.on("GLXMobileItemxReturnListCmd", Orders::itemReturns);
		s.on("GLXMobileGoToReturnGoodsCmd", Orders::goToReturn);
		s.on("GLXMobilePhotoSaveUploadFormCmd", Orders::upload);
		s.on("GLXMobileOrderSaveImgCmd", Orders::saveReturnImage);
		s.on("GLXMobileSaveReturnGoodsCmd", Orders::saveReturn);
		s.on("GLXMobileCommentOrderListCmd", Orders::commentOrders);
		s.on("GLXMobileGoToCommentCmd", Orders::goToComment);
		s.on("GLXMobileCommentsSaveImgCmd", Orders::saveCommentImage);
		s.on("GLXMobileShowCommentsCmd", Orders::showComment);
		s.on("GLXMobileSaveCommentCmd", Orders::saveComment);
	}

	/** The orders in a state (all, M unpaid, S to receive, G refunding), newest first, one page. */
	static void list(Req r) throws Exception {
		String filter = r.params.getOrDefault("status", "all");
		JSONArray all = r.user().optJSONArray("orders"), picked = new JSONArray(), out = new JSONArray();
		for (int i = all == null ? -1 : all.length() - 1; i >= 0; i--) {
			String st = all.getJSONObject(i).getString("status");
			if ("all".equals(filter) || st.equals(filter) || "G".equals(filter) && "GZW".contains(st)) picked.put(all.get(i));
		}
		for (JSONObject o : page(r, picked, "page")) {
			JSONObject t = o.getJSONObject("totals");
			int count = 0;
			for (int i = 0; i < o.getJSONArray("items").length(); i++) count += o.getJSONArray("items").getJSONObject(i).getInt("quantity");
			out.put(new JSONObject().put("orderInfos", new JSONObject().put("orderId", o.getString("orderId"))
					.put("TIMEPLACED", o.getString("timePlaced")).put("TOTALPRODUCT", t.getDouble("product"))
					.put("TOTALADJUSTMENT", t.getDouble("adjustment")).put("status", o.getString("status"))
					.put("productNum", String.valueOf(count)).put("usedPoint", String.valueOf(t.optInt("points"))))
					.put("orderItems", items(o, false)));
		}
		r.json(new JSONObject().put("status", "1").put("orderList", out));
	}

	/** Presale orders, one page (nowPage); hasOpened says whether the sale has opened yet. */
	static void presales(Req r) throws Exception {
		JSONArray all = r.user().optJSONArray("presales"), out = new JSONArray();
		String now = now();
		for (JSONObject p : page(r, all == null ? new JSONArray() : all, "nowPage")) {
			JSONObject prod = r.shop.product(p.getString("productId"));
			out.put(new JSONObject().put("preOrderId", p.getString("preOrderId")).put("prePrice", p.getDouble("prePrice"))
					.put("preTime", p.getString("preTime")).put("status", p.getString("status"))
					.put("pxPromotionId", p.getString("pxPromotionId")).put("openTime", p.getString("openTime"))
					.put("hasOpened", p.getString("openTime").compareTo(now) <= 0 ? "yes" : "no")
					.put("storeentId", r.params.getOrDefault("storeId", "10151")).put("catentryName", prod.getString("name"))
					.put("partNum", prod.getString("partNumber")).put("productId", p.getString("productId")));
		}
		r.json(new JSONObject().put("presellList", out));
	}

	/** Deletes a finished, cancelled or closed order (id). */
	static void delete(Req r) throws Exception {
		JSONArray all = r.user().optJSONArray("orders");
		String ok = "0";
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject o = all.getJSONObject(i);
			if (o.getString("orderId").equals(r.param("id")) && "FXQ".contains(o.getString("status"))) {
				all.remove(i);
				ok = "1";
				break;
			}
		}
		r.json(new JSONObject().put("status", ok));
	}

	/** What is left to pay on an unpaid order. */
	static void payPrice(Req r) throws Exception {
		JSONObject o = order(r.user(), r.param("orderId"));
		r.json(o != null && "M".equals(o.getString("status"))
				? new JSONObject().put("status", "1").put("payPrice", o.getJSONObject("totals").getDouble("total"))
				: new JSONObject().put("status", "0").put("error", o == null ? "订单不存在" : "该订单无需支付"));
	}

	/** One order with its address, invoice, items and trace. */
	static void detail(Req r) throws Exception {
		JSONObject o = order(r.user(), r.param("orderId"));
		if (o == null) {
			r.json(new JSONObject().put("errorCode", "1001").put("errorMessage", "订单不存在"));
			return;
		}
		JSONObject t = o.getJSONObject("totals"), a = o.getJSONObject("address"), info = new JSONObject()
				.put("status", o.getString("status")).put("TOTALSHIPPING", ShopServer.money(t.optDouble("shipping", 0)))
				.put("TIMEPLACED", o.getString("timePlaced"));
		if (o.has("cancelReason")) info.put("cancelReason", o.getString("cancelReason"));
		JSONObject ship = new JSONObject().put("shippinginfo", o.has("shippingInfo") ? o.get("shippingInfo") : JSONObject.NULL);
		JSONObject trace = o.optJSONObject("trace");
		for (java.util.Iterator<String> ks = trace == null ? null : trace.keys(); ks != null && ks.hasNext();) {
			String k = ks.next();
			ship.put(k, new JSONObject().put("lastupdate", trace.getString(k)).put("field1", o.optString("shippingInfo")));
		}
		r.json(new JSONObject().put("useredpoints", ShopServer.money(t.optInt("points") / 100.0)).put("payTime", o.optString("payTime"))
				.put("address", new JSONObject().put("consignee", a.getString("consignee")).put("celphone", a.getString("celphone"))
						.put("province", a.getString("province")).put("city", a.getString("city"))
						.put("region", a.getString("region")).put("smallAddress", a.getString("smallAddress")))
				.put("invoice", o.has("invoice") ? o.getJSONObject("invoice") : new JSONObject())
				.put("order", new JSONObject().put("orderType", o.optString("orderType")).put("orderInfos", info).put("orderItems", items(o, false)))
				.put("orderItemShippingInfos", new JSONArray().put(ship)));
	}

	/** Cancels an unpaid order (no reason), or asks a refund of a paid one (cancelReasonKey 1..8). */
	static void cancel(Req r) throws Exception {
		JSONObject o = order(r.user(), r.param("orderId"));
		String key = r.param("cancelReasonKey"), st = o == null ? "" : o.getString("status");
		JSONObject out = new JSONObject().put("status", "1");
		if (o == null) out.put("status", "0").put("message", "订单不存在");
		else if ("M".equals(st) && key == null) o.put("status", "X").put("cancelReason", "用户取消订单");
		else if ("CDY".contains(st) && !st.isEmpty() && key != null && key.matches("[1-8]")) {
			o.put("status", "Z").put("cancelReason", "8".equals(key) ? r.params.getOrDefault("cancelReasonValue", "") : REASONS[Integer.parseInt(key)]);
			if (!o.has("trace")) o.put("trace", new JSONObject());
			o.getJSONObject("trace").put("cancelingTime", now());
		} else out.put("status", "0").put("message", key == null && "CDY".contains(st) ? "请选择取消原因" : "当前订单状态不能取消");
		r.json(out);
	}

	/** Finished orders and their items with what has been returned; status "1" past the last page. */
	static void returnOrders(Req r) throws Exception {
		JSONObject acc = r.user();
		JSONArray out = new JSONArray();
		for (JSONObject o : page(r, finished(acc), "page")) {
			JSONArray items = items(o, true);
			for (int i = 0; i < items.length(); i++) {
				JSONObject it = items.getJSONObject(i), info = it.getJSONObject("orderItemInfo");
				int count = 0, num = 0;
				for (JSONObject ret : submittedReturns(acc, info.getString("orderitemsId"))) {
					count++;
					num += ret.getInt("num");
				}
				it.put("returnStatus", count > 0 ? "已申请" : "");
				info.put("field1", "").put("returnAllNum", count).put("num", num);
			}
			out.put(new JSONObject().put("isexpired", o.optBoolean("returnable")).put("orderItems", items)
					.put("orderInfos", new JSONObject().put("orderId", o.getString("orderId")).put("TIMEPLACED", o.getString("timePlaced"))));
		}
		r.json(new JSONObject().put("status", out.length() > 0 ? "0" : "1").put("orderList", out));
	}

	/** An order item's submitted returns ("reason_description" and photos), returned and returnable counts. */
	static void itemReturns(Req r) throws Exception {
		JSONObject acc = r.user(), it = item(acc, r.param("orderitemsId"));
		JSONArray list = new JSONArray();
		int num = 0;
		for (JSONObject ret : submittedReturns(acc, r.param("orderitemsId"))) {
			JSONObject e = new JSONObject().put("desc", ret.getString("reason") + "_" + ret.getString("description"));
			for (int i = 4; i <= 8; i++) e.put("field" + i, photo(r, ret.getJSONObject("images").optString("field" + i)));
			list.put(e);
			num += ret.getInt("num");
		}
		r.json(new JSONObject().put("xorderReturnlist", list).put("num", num).put("maxNum", it == null ? 0 : it.getInt("quantity") - num)
				.put("islargeappliances", "N").put("orderiteminfo", new JSONObject().put("parent_catentryId", it == null ? "" : it.getString("productId"))));
	}

	/** The item's return in progress (made when there is none) and its photo fields. */
	static void goToReturn(Req r) throws Exception {
		JSONObject acc = r.user();
		if (!acc.has("returns")) acc.put("returns", new JSONArray());
		JSONObject draft = null;
		for (JSONObject ret : list(acc.getJSONArray("returns")))
			if (ret.getString("orderItemId").equals(r.param("orderitemsId")) && !ret.getBoolean("submitted")) draft = ret;
		if (draft == null) {
			draft = new JSONObject().put("returnId", r.shop.newId()).put("orderItemId", String.valueOf(r.param("orderitemsId")))
					.put("submitted", false).put("images", new JSONObject());
			acc.getJSONArray("returns").put(draft);
		}
		r.json(new JSONObject().put("xreturnordersid", draft.getString("returnId"))
				.put("orderitemUploadBtn", new JSONArray().put("field4").put("field5").put("field6").put("field7").put("field8")));
	}

	/** Keeps a multipart upload's file (any one field) and names it; partNum is in the query. */
	static void upload(Req r) throws Exception {
		r.user();
		String ct = String.valueOf(r.x.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(r.raw, StandardCharsets.ISO_8859_1), name = null;
		int b = ct.indexOf("boundary=");
		for (String part : b < 0 ? new String[0] : body.split(java.util.regex.Pattern.quote("--" + ct.substring(b + 9).split(";")[0].replace("\"", "")))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0 || !part.substring(0, end).contains("filename=")) continue;
			byte[] file = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (file.length == 0) continue;
			name = r.param("partNum") + "_" + r.shop.newId() + ".png";
			if (!r.shop.data.has("uploads")) r.shop.data.put("uploads", new JSONObject());
			r.shop.data.getJSONObject("uploads").put(name, Base64.getEncoder().encodeToString(file));
			r.shop.on(PHOTOS + "/" + name, Orders::servePhoto);
		}
		r.json(name == null ? new JSONObject().put("message", "未收到文件") : new JSONObject().put("message", "success").put("finalfilename", name));
	}

	/** An uploaded photo, as sent. */
	static void servePhoto(Req r) throws Exception {
		JSONObject up = r.shop.data.optJSONObject("uploads");
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (up == null || !up.has(name)) {
			r.status = 404;
			return;
		}
		r.bytes("image/png", Base64.getDecoder().decode(up.getString(name)));
	}

	/** Sets (or, with filename "", clears) a photo field of a return in progress. */
	static void saveReturnImage(Req r) throws Exception {
		JSONObject ret = ShopServer.find(r.user().optJSONArray("returns") == null ? new JSONArray() : r.user().getJSONArray("returns"),
				"returnId", String.valueOf(r.param("xorderId")));
		setImage(r, ret == null || ret.getBoolean("submitted") ? null : ret.getJSONObject("images"));
	}

	/** Submits a return in progress with its reason, description and quantity. */
	static void saveReturn(Req r) throws Exception {
		JSONObject acc = r.user(), ret = ShopServer.find(acc.optJSONArray("returns") == null ? new JSONArray() : acc.getJSONArray("returns"),
				"returnId", String.valueOf(r.param("xorderId"))), it = item(acc, r.param("orderitemId"));
		int num = Integer.parseInt(r.params.getOrDefault("num", "0")), returned = 0;
		for (JSONObject done : submittedReturns(acc, r.param("orderitemId"))) returned += done.getInt("num");
		boolean ok = ret != null && !ret.getBoolean("submitted") && it != null && ret.getString("orderItemId").equals(r.param("orderitemId"))
				&& num >= 1 && num <= it.getInt("quantity") - returned && !r.params.getOrDefault("reason", "").isEmpty();
		if (ok) ret.put("reason", r.param("reason")).put("description", r.params.getOrDefault("description", "")).put("num", num).put("submitted", true);
		r.json(new JSONObject().put("status", ok ? "0" : "1"));
	}

	/** Finished orders' items with their comment (time and reply) or null; status "1" past the last page. */
	static void commentOrders(Req r) throws Exception {
		JSONObject acc = r.user();
		JSONArray out = new JSONArray();
		for (JSONObject o : page(r, finished(acc), "page")) {
			JSONArray items = items(o, true);
			for (int i = 0; i < items.length(); i++) {
				JSONObject it = items.getJSONObject(i), c = comment(acc, it.getJSONObject("orderItemInfo").getString("orderitemsId"));
				it.put("comments", c == null || !c.has("time") ? JSONObject.NULL
						: new JSONObject().put("comment_time", c.getString("time")).put("replyContent", c.optString("replyContent")));
			}
			out.put(new JSONObject().put("orderType", o.optString("orderType")).put("orderItems", items));
		}
		r.json(new JSONObject().put("status", out.length() > 0 ? "0" : "1").put("orders", out));
	}

	/** The comment photo fields and the photos saved for the item's comment while it is not yet written (showComment shows a written one's). */
	static void goToComment(Req r) throws Exception {
		JSONObject c = comment(r.user(), r.param("orderitemsId")), saved = new JSONObject();
		JSONObject images = c == null || c.has("time") ? new JSONObject() : c.getJSONObject("images");
		for (java.util.Iterator<String> ks = images.keys(); ks.hasNext();) {
			String k = ks.next();
			saved.put(k, photo(r, images.getString(k)));
		}
		r.json(new JSONObject().put("orderitemUploadBtn", new JSONArray().put("image1").put("image2").put("image3").put("image4").put("image5"))
				.put("orderitemMapList", new JSONArray().put(saved)));
	}

	/** Sets (or, with filename "", clears) a photo field of the item's comment. */
	static void saveCommentImage(Req r) throws Exception {
		JSONObject acc = r.user(), c = comment(acc, r.param("orderitemId"));
		if (c == null && item(acc, r.param("orderitemId")) != null) {
			if (!acc.has("comments")) acc.put("comments", new JSONArray());
			acc.getJSONArray("comments").put(c = new JSONObject().put("orderItemId", r.param("orderitemId")).put("images", new JSONObject()));
		}
		setImage(r, c == null ? null : c.getJSONObject("images"));
	}

	/** A written comment with its ratings, reply and five photo fields. */
	static void showComment(Req r) throws Exception {
		JSONObject c = comment(r.user(), r.param("orderitemsId"));
		if (c == null || !c.has("time")) {
			r.json(new JSONObject().put("status", "1"));
			return;
		}
		JSONObject out = new JSONObject().put("packageGrade", c.getInt("packageGrade")).put("deliverGrade", c.getInt("deliverGrade"))
				.put("serviceGrade", c.getInt("serviceGrade")).put("comment_content", c.getString("content"))
				.put("replyContent", c.optString("replyContent"));
		for (int i = 1; i <= 5; i++) out.put("image" + i, r.base() + PHOTOS + photoName(c.getJSONObject("images").optString("image" + i)));
		r.json(new JSONObject().put("status", "0").put("comment", out));
	}

	/** Writes the comment of an item of a finished order, once. */
	static void saveComment(Req r) throws Exception {
		JSONObject acc = r.user(), c = comment(acc, r.param("orderitemsId"));
		String id = r.param("orderitemsId"), error = null;
		boolean finished = false;
		for (JSONObject o : list(finished(acc))) finished |= item(o, id) != null;
		int[] grades = new int[3];
		String[] names = { "packagegrade", "delivergrade", "servicegrade" };
		for (int i = 0; i < 3; i++) grades[i] = Integer.parseInt(r.params.getOrDefault(names[i], "0"));
		if (!finished) error = "订单未完成，暂不能评价";
		else if (c != null && c.has("time")) error = "该商品已评价";
		else if (Math.min(grades[0], Math.min(grades[1], grades[2])) < 1 || Math.max(grades[0], Math.max(grades[1], grades[2])) > 5) error = "请选择星级";
		if (error != null) {
			r.json(new JSONObject().put("status", "0").put("message", error));
			return;
		}
		if (c == null) {
			if (!acc.has("comments")) acc.put("comments", new JSONArray());
			acc.getJSONArray("comments").put(c = new JSONObject().put("orderItemId", id).put("images", new JSONObject()));
		}
		c.put("packageGrade", grades[0]).put("deliverGrade", grades[1]).put("serviceGrade", grades[2])
				.put("content", r.params.getOrDefault("commentcontent", "")).put("time", now()).put("replyContent", "");
		r.json(new JSONObject().put("status", "1").put("message", "评价成功"));
	}

	private static void setImage(Req r, JSONObject images) throws JSONException {
		String field = String.valueOf(r.param("fieldId")), file = r.params.getOrDefault("filename", "");
		if (images != null) {
			if (file.isEmpty()) images.remove(field);
			else images.put(field, file);
		}
		r.json(new JSONObject().put("status", images != null ? "0" : "1"));
	}

	/** A photo's address, or "" for none. */
	private static String photo(Req r, String name) {
		return name.isEmpty() ? "" : r.base() + PHOTOS + "/" + name;
	}

	private static String photoName(String name) {
		return name.isEmpty() ? "" : "/" + name;
	}

	/** An order's items as the client reads them; withIds adds orderitemsId. Items without an id get orderId-n. */
	private static JSONArray items(JSONObject o, boolean withIds) throws JSONException {
		JSONArray items = o.getJSONArray("items"), out = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			JSONObject info = new JSONObject().put("partNumber", it.getString("partNumber")).put("QUANTITY", String.valueOf(it.getInt("quantity")))
					.put("PRICE", ShopServer.money(it.getDouble("price"))).put("productId", it.getString("productId"));
			if (withIds) info.put("orderitemsId", itemId(o, i));
			out.put(new JSONObject().put("productName", it.getString("name")).put("orderItemInfo", info));
		}
		return out;
	}

	private static String itemId(JSONObject o, int i) throws JSONException {
		return o.getJSONArray("items").getJSONObject(i).optString("orderItemId", o.getString("orderId") + "-" + (i + 1));
	}

	/** The item of order o, or of any of the account's orders, with that id; null if none. */
	private static JSONObject item(JSONObject accOrOrder, String id) throws JSONException {
		JSONArray orders = accOrOrder.has("items") ? new JSONArray().put(accOrOrder) : accOrOrder.optJSONArray("orders");
		for (int j = 0; orders != null && j < orders.length(); j++) {
			JSONObject o = orders.getJSONObject(j);
			for (int i = 0; i < o.getJSONArray("items").length(); i++)
				if (itemId(o, i).equals(id)) return o.getJSONArray("items").getJSONObject(i);
		}
		return null;
	}

	private static JSONObject order(JSONObject acc, String id) throws JSONException {
		JSONArray orders = acc.optJSONArray("orders");
		return orders == null ? null : ShopServer.find(orders, "orderId", String.valueOf(id));
	}

	/** The account's finished orders, newest first. */
	private static JSONArray finished(JSONObject acc) throws JSONException {
		JSONArray all = acc.optJSONArray("orders"), out = new JSONArray();
		for (int i = all == null ? -1 : all.length() - 1; i >= 0; i--)
			if ("F".equals(all.getJSONObject(i).getString("status"))) out.put(all.get(i));
		return out;
	}

	private static Iterable<JSONObject> submittedReturns(JSONObject acc, String itemId) throws JSONException {
		java.util.List<JSONObject> out = new java.util.ArrayList<>();
		for (JSONObject ret : list(acc.optJSONArray("returns")))
			if (ret.getString("orderItemId").equals(itemId) && ret.getBoolean("submitted")) out.add(ret);
		return out;
	}

	private static JSONObject comment(JSONObject acc, String itemId) throws JSONException {
		JSONArray all = acc.optJSONArray("comments");
		return all == null ? null : ShopServer.find(all, "orderItemId", String.valueOf(itemId));
	}

	/** Page (1-based, parameter pageParam) of pageSize entries. */
	private static java.util.List<JSONObject> page(Req r, JSONArray a, String pageParam) throws JSONException {
		int size = Integer.parseInt(r.params.getOrDefault("pageSize", "10")), p = Integer.parseInt(r.params.getOrDefault(pageParam, "1"));
		java.util.List<JSONObject> all = list(a);
		return all.subList(Math.min(all.size(), Math.max(0, (p - 1) * size)), Math.min(all.size(), Math.max(0, p * size)));
	}

	private static java.util.List<JSONObject> list(JSONArray a) throws JSONException {
		java.util.List<JSONObject> out = new java.util.ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
