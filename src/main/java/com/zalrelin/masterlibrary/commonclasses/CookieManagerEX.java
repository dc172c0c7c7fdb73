/*
 * Mirrors cookies in both directions between java.net HTTP calls and the WebView cookie store. On
 * put, each Set-Cookie value from a response is copied into the webkit store under the request
 * URI. On get, the webkit cookie string for the URI becomes the request's Cookie header.
 */
package com.zalrelin.masterlibrary.commonclasses;

import android.content.Context;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// A java.net.CookieManager whose cookies are shared with the WebViews' android.webkit.CookieManager,
// so that the session of the app's own HTTP calls (WebInterface) is the session of the pages.
public class CookieManagerEX extends java.net.CookieManager
{
	private android.webkit.CookieManager webkitCookieManager;

	public CookieManagerEX(CookieStore store, CookiePolicy cookiePolicy, Context context)
	{
		super(store, cookiePolicy);
		webkitCookieManager = android.webkit.CookieManager.getInstance();
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException
	{
		// super.put runs first, so the java.net store also keeps the cookies.
		super.put(uri, responseHeaders);
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet())
		{
			String key = header.getKey();
			// The null key (the status line in HttpURLConnection header maps) is skipped, and
			// names match regardless of case.
			if (key != null && (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2")))
			{
				for (String cookie : header.getValue()) webkitCookieManager.setCookie(uri.toString(), cookie);
			}
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException
	{
		// Copied into a HashMap so a Cookie entry can be put into it.
		Map<String, List<String>> result = new java.util.HashMap<String, List<String>>(super.get(uri, requestHeaders));
		String cookies = webkitCookieManager.getCookie(uri.toString());
		if (cookies != null && !cookies.isEmpty())
		{
			List<String> list = new ArrayList<String>();
			list.add(cookies);
			// This replaces any Cookie header super built, so the webkit string, all cookies in
			// one "a=1; b=2" value, is what gets sent.
			result.put("Cookie", list);
		}
		return result;
	}
}
