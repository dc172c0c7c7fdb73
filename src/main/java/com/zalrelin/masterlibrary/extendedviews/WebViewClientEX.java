/*
 * A WebView client that turns the WebView's page start, finish and error callbacks into calls on
 * listeners stored in single slots, one per event. A slot left null makes its event a no-op.
 * Navigation requests are routed by URL scheme in parseUrl. Links with the helper's trigger scheme
 * are parsed into an action and a JSON object and passed to the URL-parsed listener. Same-site
 * http/https pages load in place, other http/https pages go to an external activity, and any other
 * scheme goes to the helper.
 */
package com.zalrelin.masterlibrary.extendedviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrelin.masterlibrary.commonclasses.Globals;
import com.zalrelin.masterlibrary.commonclasses.SpruceUrlHelper;
import com.zalrelin.masterlibrary.interfaces.OnSpruceUrlParsed;

import org.json.JSONObject;

public class WebViewClientEX extends WebViewClient implements OnSpruceUrlParsed
{
	private Context ctx = null;
	private OnPageLoaded onPageLoaded = null;
	private OnPageErrored onPageErrored = null;
	private OnPageStarted onPageStarted = null;
	private OnSpruceUrlParsed onSpruceUrlParsed = null;
	private SpruceUrlHelper urlHelper = null;

	/**
	 * Package-private, so it is built by WebViewEX; the helper created here serves every later
	 * parseUrl call.
	 */
	WebViewClientEX(Context context, WebViewEX webview)
	{
		ctx = context;
		urlHelper = new SpruceUrlHelper(ctx);
	}

	public void setOnPageLoaded(OnPageLoaded listener)
	{
		onPageLoaded = listener;
	}

	public void setOnPageStarted(OnPageStarted listener)
	{
		onPageStarted = listener;
	}

	public void setOnPageErrored(OnPageErrored listener)
	{
		onPageErrored = listener;
	}

	public void setOnSpruceUrlParsed(OnSpruceUrlParsed listener)
	{
		onSpruceUrlParsed = listener;
	}

	/**
	 * Each of these three relays checks for null first, so events arriving before a listener is
	 * set are simply dropped.
	 */
	public void OnPageStart(String url)
	{
		if(onPageStarted != null)
		{
			onPageStarted.onPageStart(url);
		}
	}

	public void OnPageLoad(String url)
	{
		if(onPageLoaded != null)
		{
			onPageLoaded.onPageLoad(url);
		}
	}

	public void OnPageError(String description, String failingUrl)
	{
		if(onPageErrored != null)
		{
			onPageErrored.onPageError(description, failingUrl);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// The listener is told before the base class handles the error.
		OnPageError(description, failingUrl);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favIcon)
	{
		OnPageStart(url);
		super.onPageStarted(view, url, favIcon);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		OnPageLoad(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// The cast requires the client to be attached to a WebViewEX; on any other WebView it
		// throws ClassCastException.
		WebViewEX webview = (WebViewEX)view;
		return parseUrl(webview, url);
	}

	// Returns false only for the app's own http/https pages so the WebView loads them itself; other pages open in the browser.
	@SuppressWarnings("deprecation")
	private boolean parseUrl(WebViewEX view, String url)
	{
		String scheme;
		String tmp;
		String arg = "";
		boolean returnvalue = true;
		
		scheme = Uri.parse(url).getScheme();
		scheme = scheme.toLowerCase(ctx.getResources().getConfiguration().locale);

		// For the trigger scheme, the URL authority names the action and the whole URL is parsed
		// into JSON; returning true stops the WebView from loading the link.
		if(scheme.equals(SpruceUrlHelper.SCHEME_TRIGGER))
		{
			arg = Uri.parse(url).getAuthority();

			JSONObject obj = urlHelper.parseSpruceUrl(url);
			
			tmp = url.replace(SpruceUrlHelper.SCHEME_TRIGGER, scheme);
			
			if(onSpruceUrlParsed != null)
			{
				onSpruceUrlParsed.onSpruceUrlParse(urlHelper.getAction(arg), obj, tmp);
			}
		}
		else if (scheme.equals("http") || scheme.equals("https"))
		{
			// This is a plain prefix match against the target URL from Globals: a URL that begins
			// with the target string stays in the WebView, and any other URL is handed to an
			// ACTION_VIEW intent.
			if (url.startsWith(Globals.getInstance().getTargetUrl()))
			{
				returnvalue = false;
			}
			else
			{
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}
		else
		{
			// Other schemes go to the helper, and true is returned so the WebView does not try to
			// load them.
			urlHelper.parseNonHttpUrl(url);
		}
		return(returnvalue);
	}

	/**
	 * This empty method is the class's own interface method; parseUrl calls the listener field
	 * instead.
	 */
	@Override
	public void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject urlJSONObject, String url)
	{

	}

	/**
	 * Each nested interface below receives one relayed event and is filled in by WebViewEX's
	 * adapter fields.
	 */
	public interface OnPageLoaded
	{
		public void onPageLoad(String url);
	}

	public interface OnPageStarted
	{
		public void onPageStart(String url);
	}

	public interface OnPageErrored
	{
		public void onPageError(String description, String failingUrl);
	}
}
