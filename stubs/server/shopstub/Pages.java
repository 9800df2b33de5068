// Stand-in for the shop backend the app calls (the real one cannot be had), for the tests and for the
// README's start command. This file: the web pages of the product extras (picture-and-text description,
// installation charges) and the web payment page, a billing stand-in that never marks an order paid.
package shopstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import shopstub.ShopServer.Req;

final class Pages {
	private Pages() {
	}

	static void register(ShopServer s) {
		s.on("ProductPicTextWap", Pages::picText);
		s.on("InstallChargeWap", Pages::installCharge);
		s.on("GLMobileOrderPayWap", Pages::orderPay);
	}

	/** PicTextActivity: the product's picture and a line of text, by partNumber. */
	static void picText(Req r) throws Exception {
		JSONObject p = ShopServer.find(r.shop.data.getJSONArray("products"), "partNumber", String.valueOf(r.param("partNumber")));
		if (p == null) {
			r.page("图文详情", "<p>未找到该商品</p>");
			return;
		}
		String pn = p.getString("partNumber");
		double price = p.getDouble("xofferprice");
		r.page(p.getString("name"), "<p><img src=\"" + ShopServer.html(r.base() + "/wcsstore/GreeStorefrontAssetStore/images/products/"
				+ ShopServer.enc(pn) + "/1_400x400.jpg") + "\" width=\"100%\"></p><p>型号：" + ShopServer.html(pn) + "，"
				+ (price == 0 ? "据实报价" : "商城价￥" + ShopServer.money(price)) + "。</p>");
	}

	/** InstallChargeActivity: the installation charges of the product (partNumber); central air conditioners are quoted on site. */
	static void installCharge(Req r) throws Exception {
		JSONObject p = ShopServer.find(r.shop.data.getJSONArray("products"), "partNumber", String.valueOf(r.param("partNumber")));
		if (p == null) {
			r.page("空调安装收费标准", "<p>未找到该商品</p>");
			return;
		}
		String[][] rows = "10505".equals(p.getString("category"))
				? new String[][] { { "设计与安装", "上门勘测后据实报价" } }
				: new String[][] { { "标准安装（含3米铜管）", "免费" }, { "加长铜管", "80元/米" }, { "空调支架", "100元/副" },
						{ "墙体打孔", "50元/个" }, { "高空作业", "100元/次" } };
		StringBuilder b = new StringBuilder("<table border=\"1\"><tr><th>项目</th><th>收费</th></tr>");
		for (String[] row : rows)
			b.append("<tr><td>").append(row[0]).append("</td><td>").append(row[1]).append("</td></tr>");
		r.page(p.getString("name") + " 安装收费标准", b.append("</table>").toString());
	}

	/** PayWebActivity: names the order, the way of payment and the amount, and says it is unpaid. Nothing is changed. */
	static void orderPay(Req r) throws Exception {
		JSONObject acc = r.account();
		if (acc == null) {
			r.page("订单支付", "<p>您尚未登录或登录已超时，请重新登录</p>");
			return;
		}
		String id = String.valueOf(r.param("orderId"));
		JSONObject order = acc.getJSONObject("cart").getString("orderId").equals(id) ? acc.getJSONObject("cart") : null;
		if (order == null && acc.optJSONArray("orders") != null) order = ShopServer.find(acc.getJSONArray("orders"), "orderId", id);
		if (order == null) {
			r.page("订单支付", "<p>未找到订单" + ShopServer.html(id) + "</p>");
			return;
		}
		r.page("订单支付", "<p>订单号：" + ShopServer.html(id) + "</p><p>支付方式：" + ("WapAlipay".equals(r.param("payType")) ? "支付宝支付" : "网银支付")
				+ "</p><p>应付金额：￥" + ShopServer.money(order.has("totals") ? order.getJSONObject("totals").getDouble("total") : total(r, order)) + "</p><p>状态：未支付（支付服务未接入）</p>");
	}

	/** Sum of quantity × offer price over the order's items ({productId, quantity}, as in the cart). */
	private static double total(Req r, JSONObject order) throws JSONException {
		JSONArray items = order.getJSONArray("items");
		double sum = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			sum += it.getInt("quantity") * r.shop.product(it.getString("productId")).getDouble("xofferprice");
		}
		return sum;
	}
}
