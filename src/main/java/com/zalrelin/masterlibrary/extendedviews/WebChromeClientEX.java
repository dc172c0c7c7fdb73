/*
 * A chrome client that WebViewEX installs; it keeps the context passed in, and its progress
 * callback has an empty body, so page progress updates trigger nothing.
 */
package com.zalrelin.masterlibrary.extendedviews;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalrelin.masterlibrary.BaseActivity;

public class WebChromeClientEX extends WebChromeClient
{
	private Context ctx = null;
	private BaseActivity activity = null;
	
	public WebChromeClientEX(Context context)
	{
		ctx = context;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
	}
}
