package shopstub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import shopstub.ShopServer.Req;

/**
 * Stand-in for the shop backend: the commands of account, login and profile. Codes "sent" by SMS or
 * e-mail are printed (ShopServer.sendCode); a password-reset token lives in the session that checked the code.
 */
final class Account {
	/** The key the app's CryptoUtil.aesEncrypt uses for the cloud-account login. */
	static final String AES_KEY = "AES_KEY_16_BYTES";
	/** Rows per page of the favourites, points and coupons lists. */
	static final int PAGE = 5;
	static final String PHONE = "1[3-9]\\d{9}";

	private Account() {
	}

	static void register(ShopServer s) {
		s.on("GLUserLogonOpenIDForGreeCloudManualCmd", Account::cloudLogon);
		s.on("GLMobileWbUnionLogonCmd", r -> unionLogon(r, "weibo", r.param("token")));
		s.on("GLMobileWxUnionLogonCmd", r -> unionLogon(r, "wechat", r.param("code")));
		s.on("GLSendSeismoscopeToPhoneCmd", Account::registerSms);
		s.on("XUserRegisterCmd", Account::register);
		s.on("GLSendSeismoscopeToAPPCmd", Account::resetSms);
		s.on("CheckLogonIdCmd", r -> r.json(new JSONObject().put("status", find(r, r.param("logonId")) != null ? "1" : "0")));
		s.on("SendEmailCmd", Account::resetMail);
		s.on("GLCheckSeismoscopeCmd", Account::checkSms);
		s.on("UpdatePasswordCmd", Account::updatePassword);
		s.on("GLResetPasswordCmd", Account::changePassword);
		s.on("GLXMobileUserPointInfoCmd", Account::points);
		s.on("GLGetUserUnReviewedCommentCountCmd", Account::unreviewed);
		s.on("GLXMobileGetUserCollectionCmd", Account::favorites);
		s.on("GLXMobileDeleteUserCollectionCmd", Account::deleteFavorite);
		s.on("GLXMobileGetCouponsCmd", Account::coupons);
	}

	/** The account whose logonId (any case) or mobile is id, or null. */
	static JSONObject find(Req r, String id) throws JSONException {
		JSONArray a = r.shop.data.getJSONArray("accounts");
		for (int i = 0; id != null && !id.isEmpty() && i < a.length(); i++) {
			JSONObject acc = a.getJSONObject(i);
			if (acc.getString("logonId").equalsIgnoreCase(id) || acc.getString("mobile").equals(id)) return acc;
		}
		return null;
	}

	static String md5Hex(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte v : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", v));
		return b.toString();
	}

	/** PostData = AES/ECB/PKCS5 Base64 of {"UserName","Password":md5hex}. Wrapped reply. */
	static void cloudLogon(Req r) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		JSONObject in = new JSONObject(new String(c.doFinal(Base64.getDecoder().decode(r.param("PostData"))), StandardCharsets.UTF_8));
		JSONObject acc = find(r, in.getString("UserName"));
		boolean ok = acc != null && md5Hex(acc.getString("password")).equalsIgnoreCase(in.getString("Password"));
		if (ok) r.login(acc);
		r.json(new JSONObject().put("status", ok ? "1" : "0"));
	}

	/** A Weibo token or a one-time WeChat code bound to an account under unionLogons.<kind>. */
	static void unionLogon(Req r, String kind, String key) throws Exception {
		JSONObject bound = r.shop.data.getJSONObject("unionLogons").getJSONObject(kind);
		String who = key == null ? null : "wechat".equals(kind) ? (String) bound.remove(key) : bound.optString(key, null);
		JSONObject acc = who == null ? null : r.shop.account(who);
		if (acc == null) {
			r.json(new JSONObject().put("status", "0"));
			return;
		}
		r.login(acc);
		JSONObject out = new JSONObject().put("status", "1").put("logonId", acc.getString("logonId"));
		if ("weibo".equals(kind)) out.put("nickname", acc.getString("nickname"));
		else out.put("nikename", ShopServer.enc(acc.getString("nickname")));
		r.json(out);
	}

	/** SMS code for registering a phone number. */
	static void registerSms(Req r) throws Exception {
		String phone = String.valueOf(r.param("phoneNumber"));
		JSONObject out = new JSONObject();
		if (!phone.matches(PHONE)) out.put("status", "0").put("errorInfo", "手机号码格式不正确");
		else if (find(r, phone) != null) out.put("status", "2").put("message", "该手机号已被注册");
		else {
			r.shop.sendCode(r, "SMS", phone);
			out.put("status", "1");
		}
		r.json(out);
	}

	/** E-mail accounts answer the picture captcha, phone accounts the SMS code sent to them. */
	static void register(Req r) throws Exception {
		String id = String.valueOf(r.param("logonId")), pw = String.valueOf(r.param("logonPassword"));
		boolean email = "email".equals(r.param("registerWay"));
		String expected = email ? r.session().captcha : r.session().values.get(id);
		String given = email ? r.param("emailCode") : r.param("phoneCode");
		if (email) r.session().captcha = null;
		String error = find(r, id) != null ? "该账号已被注册"
				: expected == null || !expected.equalsIgnoreCase(given) ? "验证码错误"
				: !pw.equals(r.param("logonPasswordVerify")) ? "两次密码输入不一致" : null;
		if (error != null) {
			r.json(new JSONObject().put("errorMessage", "_ERR_REGISTER").put("errorMessageParam", error));
			return;
		}
		if (!email) r.session().values.remove(id);
		r.shop.data.getJSONArray("accounts").put(new JSONObject().put("logonId", id).put("mobile", email ? "" : id)
				.put("password", pw).put("nickname", id).put("isEmployee", "NO").put("empId", "").put("isShowFuliEntrance", "NO")
				.put("points", new JSONObject().put("available", 0).put("used", 0).put("history", new JSONArray()))
				.put("addresses", new JSONArray()).put("coupons", new JSONArray()).put("favorites", new JSONArray())
				.put("cart", new JSONObject().put("orderId", r.shop.newId()).put("items", new JSONArray())));
		if (email) System.out.println("[shop] e-mail to " + id + ": 账号已注册，请激活");
		r.json(new JSONObject().put("status", "1"));
	}

	/** SMS code for resetting the password of a registered phone. */
	static void resetSms(Req r) throws Exception {
		String phone = String.valueOf(r.param("phoneNumber"));
		JSONObject acc = find(r, phone);
		if (acc == null || !phone.equals(acc.getString("mobile"))) {
			r.json(new JSONObject().put("status", "0").put("errorInfo", "该手机号未注册"));
			return;
		}
		r.shop.sendCode(r, "SMS", phone);
		r.json(new JSONObject().put("status", "1"));
	}

	/** With the right captcha, "mails" a reset code to a registered e-mail address. */
	static void resetMail(Req r) throws Exception {
		String email = String.valueOf(r.param("email")), captcha = r.session().captcha;
		r.session().captcha = null;
		JSONObject out = new JSONObject();
		if (captcha == null || !captcha.equalsIgnoreCase(r.param("code"))) out.put("status", "0").put("message", "验证码错误");
		else if (find(r, email) == null) out.put("status", "0").put("message", "该邮箱未注册");
		else {
			r.shop.sendCode(r, "e-mail", email);
			out.put("status", "1");
		}
		r.json(out);
	}

	/** The SMS code sent to phone; on a match a reset token for that account. */
	static void checkSms(Req r) throws Exception {
		String phone = String.valueOf(r.param("phone")), code = r.session().values.get(phone);
		JSONObject acc = find(r, phone);
		if (acc == null || code == null || !code.equals(r.param("SMSCode"))) {
			r.json(new JSONObject().put("status", "0").put("message", "验证码错误"));
			return;
		}
		r.session().values.remove(phone);
		String token = md5Hex(phone + ShopServer.RANDOM.nextLong());
		r.session().values.put("token:" + token, acc.getString("logonId"));
		r.json(new JSONObject().put("status", "1").put("tokenid", token));
	}

	/** Sets the new password of the account the token was given for. */
	static void updatePassword(Req r) throws Exception {
		String who = r.session().values.get("token:" + r.param("tokenId"));
		String pw = String.valueOf(r.param("newPassword"));
		JSONObject out = new JSONObject().put("status", "0");
		if (who == null) out.put("message", "验证已失效，请重新找回密码");
		else if (!pw.equals(r.param("newPasswordVerify"))) out.put("message", "两次输入的密码不一致");
		else {
			r.session().values.remove("token:" + r.param("tokenId"));
			r.shop.account(who).put("password", pw);
			out.put("status", "1");
		}
		r.json(out);
	}

	/** The signed-in user's password change. Wrapped; success has no errorCode. */
	static void changePassword(Req r) throws Exception {
		JSONObject acc = r.user();
		String pw = String.valueOf(r.param("newPassword"));
		JSONObject out = new JSONObject();
		if (!acc.getString("password").equals(r.param("oldPassword"))) out.put("errorCode", "CMN0401E").put("errorMessage", "原密码错误");
		else if (!pw.equals(r.param("newPasswordVerify"))) out.put("errorCode", "CMN0402E").put("errorMessage", "两次输入的新密码不一致");
		else acc.put("password", pw);
		r.json(out);
	}

	/** Rows of page nowPage (from 1) of a, PAGE at a time. */
	static JSONArray page(Req r, JSONArray a) throws JSONException {
		int from = (Integer.parseInt(r.params.getOrDefault("nowPage", "1")) - 1) * PAGE;
		JSONArray out = new JSONArray();
		for (int i = Math.max(from, 0); i < a.length() && i < from + PAGE; i++) out.put(a.get(i));
		return out;
	}

	/** Point totals and one page of the history. */
	static void points(Req r) throws Exception {
		JSONObject p = r.user().getJSONObject("points");
		r.json(new JSONObject().put("useravailPoints", String.valueOf(p.getInt("available")))
				.put("usedpoints", String.valueOf(p.getInt("used"))).put("userPointsInfoList", page(r, p.getJSONArray("history"))));
	}

	/** Items of logonId's finished orders (status F) that carry no comment yet. */
	static void unreviewed(Req r) throws Exception {
		JSONObject acc = find(r, r.param("logonId"));
		JSONArray orders = acc == null ? null : acc.optJSONArray("orders");
		int n = 0;
		for (int i = 0; orders != null && i < orders.length(); i++) {
			JSONArray items = orders.getJSONObject(i).getJSONArray("items");
			for (int j = 0; "F".equals(orders.getJSONObject(i).optString("status")) && j < items.length(); j++)
				if (!items.getJSONObject(j).has("comment")) n++;
		}
		r.json(new JSONObject().put("UnReviewedCommentCount", n));
	}

	/** One page of the favourites; an empty page ends the list. */
	static void favorites(Req r) throws Exception {
		JSONArray rows = page(r, r.user().getJSONArray("favorites")), out = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject f = rows.getJSONObject(i), p = r.shop.product(f.getString("productId"));
			out.put(new JSONObject().put("collectionId", f.getString("collectionId")).put("productId", p.getString("uniqueID"))
					.put("parentPartNumber", p.getString("partNumber")).put("catentryId", p.getString("uniqueID"))
					.put("name", p.getString("name")).put("time", f.getString("time"))
					.put("price", ShopServer.money(p.getDouble("xofferprice"))));
		}
		r.json(new JSONObject().put("currentPage", r.params.getOrDefault("nowPage", "1")).put("collectionItems", out));
	}

	/** Removes one favourite by collectionId. */
	static void deleteFavorite(Req r) throws Exception {
		JSONArray favs = r.user().getJSONArray("favorites");
		for (int i = 0; i < favs.length(); i++) {
			if (favs.getJSONObject(i).getString("collectionId").equals(r.param("collectionId"))) {
				favs.remove(i);
				r.json(new JSONObject().put("status", "1"));
				return;
			}
		}
		r.json(new JSONObject().put("status", "0").put("errorCode", "0001"));
	}

	/** One page of the coupons with the given status (0 unused, 2 used, 3 expired); past the end an errorCode. */
	static void coupons(Req r) throws Exception {
		JSONArray all = r.user().getJSONArray("coupons"), mine = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("status").equals(r.param("status"))) mine.put(all.get(i));
		JSONArray rows = page(r, mine);
		if (rows.length() == 0 && !"1".equals(r.params.getOrDefault("nowPage", "1")))
			r.json(new JSONObject().put("errorCode", "0001").put("errorMessage", "没有更多的优惠券"));
		else
			r.json(new JSONObject().put("coupon", rows));
	}
}
