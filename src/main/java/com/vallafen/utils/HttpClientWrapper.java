/*
 * Instance-style front for the static HttpUtils calls: get is a plain GET and post a UTF-8 form
 * POST, both sharing HttpUtils' session and its failure flag.
 */
package com.vallafen.utils;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.util.List;

public class HttpClientWrapper {

	public static HttpClientWrapper createInstance() {
		// Instances hold no state, so every one behaves the same.
		return new HttpClientWrapper();
	}

	/** Returns null on failure; the IOException is part of the signature callers catch. */
	public String get(String url) throws IOException {
		return HttpUtils.getWithParams(url, null);
	}

	public String post(String url, List<NameValuePair> params) {
		return HttpUtils.postForm(url, params);
	}
}
