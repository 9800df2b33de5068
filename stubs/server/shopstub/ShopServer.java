// Stand-in for the shop backend the app calls (the real one cannot be had), for the tests and for the
// README's start command. The frame: routing, request parsing, sessions, images and codes. The data is
// held in memory, seeded from stubs/shop-data.json; every reply is computed from it and from the request.
package shopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
	interface Handler {
		void handle(Req r) throws Exception;
	}

	static final String SERVLET = "/webapp/wcs/stores/servlet/", MALL = "/mall/", SESSION_COOKIE = "JSESSIONID";
	static final SecureRandom RANDOM = new SecureRandom();

	JSONObject data;
	/** Command name (last path segment under SERVLET or MALL) or full path → handler. */
	final Map<String, Handler> handlers = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	/** One-time codes of the cloud sign-in stand-in: OAuthCode → logonId. */
	final Map<String, String> oauthCodes = new HashMap<>();
	/** Last code sent to each address, and the last captcha under "captcha". */
	private final Map<String, String> lastCodes = new HashMap<>();
	private long nextId = 90001;
	private final HttpServer server;
	private final ExecutorService pool;

	/** Port 0 = the port in system property "shop.port" if given, else any free port. */
	public static ShopServer start(int port) throws IOException {
		if (port == 0) port = Integer.getInteger("shop.port", 0);
		return new ShopServer(port);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("[shop] listening on " + start(0).baseUrl());
	}

	private ShopServer(int port) throws IOException {
		reset();
		on("/webapp/wcs/stores/Kaptcha.jpg", this::captcha);
		StartHome.register(this);
		Pages.register(this);
		Catalogue.register(this);
		Account.register(this);
		Address.register(this);
		CartPay.register(this);
		Orders.register(this);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(task -> {
			Thread t = new Thread(task, "shop");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Reloads the seed data and forgets every session, so each test starts from the data file. */
	public synchronized void reset() throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shop-data.json")), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("stubs/shop-data.json: " + e.getMessage(), e);
		}
		sessions.clear();
		oauthCodes.clear();
		lastCodes.clear();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The last code sent to an address (phone or e-mail), or the last captcha for "captcha". */
	public synchronized String lastCode(String to) {
		return lastCodes.get(to);
	}

	/** For tests only (no payment provider answers here): marks a submitted order paid, status "C". */
	public synchronized boolean markPaid(String orderId) throws JSONException {
		JSONArray a = data.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++) {
			JSONArray orders = a.getJSONObject(i).optJSONArray("orders");
			JSONObject order = orders == null ? null : find(orders, "orderId", orderId);
			if (order != null) {
				order.put("status", "C");
				return true;
			}
		}
		return false;
	}

	void on(String name, Handler h) {
		handlers.put(name, h);
	}

	private void serve(HttpExchange x) throws IOException {
		Req r = new Req(this, x);
		try {
			synchronized (this) {
				route(r);
			}
		} catch (LoginNeeded e) {
			r.bytes("application/json;charset=UTF-8", "{\"errorCode\":\"2500\",\"errorMessage\":\"您尚未登录或登录已超时，请重新登录\"}"
					.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			r.status = 500;
			r.bytes("text/plain;charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
		}
		r.send();
	}

	private void route(Req r) throws Exception {
		String p = r.path;
		Handler h = handlers.get(p);
		if (h == null && (p.startsWith(SERVLET) || p.startsWith(MALL)))
			h = handlers.get(p.substring(p.lastIndexOf('/') + 1));
		String lower = p.toLowerCase(Locale.ROOT);
		if (h != null) {
			h.handle(r);
		} else if (p.equals(data.getJSONObject("version").getString("file_dir"))) {
			r.bytes("application/vnd.android.package-archive", "PK\3\4 shop stand-in apk".getBytes(StandardCharsets.ISO_8859_1));
		} else if ("GET".equals(r.method) && (p.startsWith("/images/") || lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) {
			r.bytes("image/png", png(120, 120, p.hashCode() & 0xffffff));
		} else {
			r.status = 404;
			r.bytes("text/plain;charset=UTF-8", ("not found: " + p).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** GET Kaptcha.jpg: a new code kept in the session (created if needed), drawn on the picture. */
	private void captcha(Req r) throws IOException {
		String code = String.format("%04d", RANDOM.nextInt(10000));
		r.session().captcha = code;
		lastCodes.put("captcha", code);
		System.out.println("[shop] captcha code " + code);
		BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 40);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
		g.drawString(code, 16, 30);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		r.bytes("image/png", out.toByteArray());
	}

	/** Sends (prints) a 6-digit code by "SMS" or "e-mail", keeps it in the session under the address. */
	String sendCode(Req r, String channel, String to) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		r.session().values.put(to, code);
		lastCodes.put(to, code);
		System.out.println("[shop] " + channel + " code for " + to + ": " + code);
		return code;
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	JSONObject product(String uniqueID) throws JSONException {
		return find(data.getJSONArray("products"), "uniqueID", uniqueID);
	}

	JSONObject account(String logonId) throws JSONException {
		return find(data.getJSONArray("accounts"), "logonId", logonId);
	}

	/** The account whose logonId (any case) or mobile is id, when the password matches; else null. */
	JSONObject logon(String id, String password) throws JSONException {
		JSONArray a = data.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject acc = a.getJSONObject(i);
			if ((acc.getString("logonId").equalsIgnoreCase(id) || acc.getString("mobile").equals(id))
					&& acc.getString("password").equals(password))
				return acc;
		}
		return null;
	}

	static JSONObject find(JSONArray a, String key, String value) throws JSONException {
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).optString(key).equals(value)) return a.getJSONObject(i);
		return null;
	}

	static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A solid-colour RGB PNG, written by hand (no AWT). */
	static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		out.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
		out.writeBytes(t);
		out.writeBytes(body);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	static final class Session {
		final String id;
		/** logonId of the signed-in account, or null. */
		String user;
		String captcha;
		/** Codes sent by SMS or e-mail, by address. */
		final Map<String, String> values = new HashMap<>();

		Session(String id) {
			this.id = id;
		}
	}

	/** Thrown by Req.user() on a login-only command without a signed-in session. */
	static final class LoginNeeded extends RuntimeException {
	}

	/** One request and its reply. */
	static final class Req {
		final ShopServer shop;
		final HttpExchange x;
		final String method, path, body;
		/** The request body as sent (a multipart upload is binary). */
		final byte[] raw;
		/** Query and form fields (UTF-8); the first value of a repeated name wins. */
		final Map<String, String> params = new LinkedHashMap<>();
		private Session session;
		int status = 200;
		private String type = "text/plain;charset=UTF-8";
		private byte[] out = new byte[0];

		Req(ShopServer shop, HttpExchange x) throws IOException {
			this.shop = shop;
			this.x = x;
			method = x.getRequestMethod();
			path = x.getRequestURI().getPath();
			raw = x.getRequestBody().readAllBytes();
			body = new String(raw, StandardCharsets.UTF_8);
			parse(x.getRequestURI().getRawQuery());
			String trimmed = body.trim();
			if (!trimmed.startsWith("{") && !trimmed.startsWith("[") && !String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/")) parse(body);
			String cookies = x.getRequestHeaders().getFirst("Cookie");
			if (cookies != null) {
				for (String c : cookies.split("[;,]")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
						synchronized (shop) {
							session = shop.sessions.get(kv[1].replace("\"", ""));
						}
					}
				}
			}
		}

		private void parse(String s) {
			if (s == null || s.isEmpty()) return;
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) continue;
				String[] kv = pair.split("=", 2);
				params.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}

		String param(String name) {
			return params.get(name);
		}

		/** The host the client used, without the port. */
		String host() {
			String h = x.getRequestHeaders().getFirst("Host");
			if (h == null) return "127.0.0.1";
			return h.startsWith("[") ? h.substring(0, h.indexOf(']') + 1) : h.replaceAll(":\\d+$", "");
		}

		/** "http://host:port" as the client addressed this server. */
		String base() {
			String h = x.getRequestHeaders().getFirst("Host");
			return h != null ? "http://" + h : shop.baseUrl();
		}

		/** The request's session, created (and set as a cookie) when there is none. */
		Session session() {
			if (session == null) {
				byte[] b = new byte[12];
				RANDOM.nextBytes(b);
				StringBuilder id = new StringBuilder();
				for (byte v : b) id.append(String.format("%02x", v));
				session = new Session(id.toString());
				shop.sessions.put(session.id, session);
				setCookie();
			}
			return session;
		}

		/** Domain is the host the client used (an IP or a name), so the app can copy it to a WebView. */
		private void setCookie() {
			x.getResponseHeaders().set("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=/; Domain=" + host());
		}

		/** Signs the account in on this session and sends the session cookie. */
		void login(JSONObject account) throws JSONException {
			session().user = account.getString("logonId");
			setCookie();
		}

		/** The signed-in account, or null. */
		JSONObject account() throws JSONException {
			return session == null || session.user == null ? null : shop.account(session.user);
		}

		/** The signed-in account; without one the reply becomes errorCode 2500. */
		JSONObject user() throws JSONException {
			JSONObject a = account();
			if (a == null) throw new LoginNeeded();
			return a;
		}

		/** A JSON reply that is also safe inside the client's <resultXml> wrapper. */
		void json(JSONObject o) {
			String s = o.toString().replace("<", "\\u003c").replace("&", "\\u0026");
			bytes("application/json;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		void page(String title, String bodyHtml) {
			String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h3>"
					+ html(title) + "</h3>" + bodyHtml + "</body></html>";
			bytes("text/html;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		void bytes(String contentType, byte[] data) {
			type = contentType;
			out = data;
		}

		void send() throws IOException {
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			if (out.length > 0) x.getResponseBody().write(out);
			x.close();
		}
	}
}
