/*
 * Every request funnels through send, which picks GET or POST by whether a body is given and runs
 * it on one shared pooled client. Any exception or status outside 200–299 becomes a null result
 * plus HttpUtil.requestFailed = true. cookieStore is the login session: requests carry it when
 * present, and the first successful reply that sets a cookie while none exists becomes it. The
 * public methods only build the body or query and decode the reply as UTF-8.
 */
package com.vallafen.utils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * Network calls sharing one session. Each sets HttpUtil.requestFailed and returns null on failure.
 */
public class HttpUtils {

	/** The session: null means logged out; created by the first reply that sets a cookie. */
	public static CookieStore cookieStore;

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * http only: the android-all jar carries old org.apache.http.conn.ssl classes that break
	 * httpclient's SSLConnectionSocketFactory, so an https URL fails like any IO error.
	 */
	private static final CloseableHttpClient client = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();

	public static String postForm(String url, List<? extends NameValuePair> params) {
		// A null list posts an empty form rather than failing.
		List<? extends NameValuePair> form = params == null ? Collections.<NameValuePair>emptyList() : params;
		return text(send(url, new UrlEncodedFormEntity(form, UTF_8)));
	}

	public static String request(String url, List<? extends NameValuePair> params) {
		return postForm(url, params);
	}

	/** Multipart POST: the local file under fieldName, plus the form params. */
	public static String uploadFile(String url, List<? extends NameValuePair> params, String filePath, String fieldName) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(UTF_8);
		// The file is read when the entity is written during send, so a missing file fails there
		// and the call returns null.
		builder.addBinaryBody(fieldName, new File(filePath));
		// Unlike postForm, params must be a list here, even if empty.
		for (NameValuePair pair : params) {
			builder.addTextBody(pair.getName(), pair.getValue(), ContentType.create("text/plain", UTF_8));
		}
		return text(send(url, builder.build()));
	}

	public static String upload(String url, List<? extends NameValuePair> params, String filePath, String fieldName) {
		return uploadFile(url, params, filePath, fieldName);
	}

	public static byte[] downloadBytes(String url) {
		// Raw reply bytes with no text decoding, for images or files; null on failure like the
		// other calls.
		return send(url, null);
	}

	/** GET; the params, if any, are appended as the query. */
	public static String getWithParams(String url, List<? extends NameValuePair> params) {
		if (params != null) {
			// "/list?page=1" with q="a b" becomes "/list?page=1&q=a+b"; an empty list still
			// appends the separator, giving "/list?".
			url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, UTF_8);
		}
		return text(send(url, null));
	}

	/** POSTs a raw JSON body. */
	public static String postString(String url, String body) {
		// body must not be null; ContentType.APPLICATION_JSON encodes it as UTF-8.
		return text(send(url, new StringEntity(body, ContentType.APPLICATION_JSON)));
	}

	private static String text(byte[] body) {
		// Passes null through, so the text methods fail exactly when send does.
		return body == null ? null : new String(body, UTF_8);
	}

	/** GET when body is null, else POST; returns the reply body, or null on failure. */
	private static byte[] send(String url, HttpEntity body) {
		// Reset first so the flag always describes this call alone.
		HttpUtil.requestFailed = false;
		// known is read once, so the whole call uses one snapshot; with no session a throwaway
		// store still collects this reply's cookies.
		CookieStore known = cookieStore, store = known != null ? known : new BasicCookieStore();
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(store);
		try {
			HttpRequestBase request;
			if (body == null) {
				request = new HttpGet(url);
			} else {
				HttpPost post = new HttpPost(url);
				post.setEntity(body);
				request = post;
			}
			CloseableHttpResponse response = client.execute(request, context);
			try {
				int status = response.getStatusLine().getStatusCode();
				// The body is read before the status check so the entity is consumed on every
				// reply; a reply with no entity gives an empty array, so a successful call never
				// returns null.
				byte[] bytes = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
				// Any status outside 200–299, including a redirect the client does not follow,
				// counts as failure.
				if (status < 200 || status >= 300) {
					HttpUtil.requestFailed = true;
					return null;
				}
				// Only a request sent without a session starts one: a reply to a request sent before a logout does not undo it.
				if (known == null && cookieStore == null && !store.getCookies().isEmpty()) {
					cookieStore = store;
				}
				return bytes;
			} finally {
				// Closing in finally releases the connection on both the error return and the
				// success return.
				response.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			HttpUtil.requestFailed = true;
			return null;
		}
	}
}
