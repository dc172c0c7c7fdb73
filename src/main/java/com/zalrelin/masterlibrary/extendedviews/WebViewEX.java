/*
 * A WebView subclass that, once initialize is called, sets fixed page settings, exposes a
 * SpruceUrlHelper bridge to page JavaScript under the name "android", and installs WebViewClientEX
 * and WebChromeClientEX. Page events take this path: WebViewClientEX, then an inner adapter field,
 * then the listener set through the matching setter here. Bridge callbacks take the same path
 * through the helper's adapters. Each adapter reads its listener field when the event fires, so
 * listeners can be set before or after initialize. The constructor does not call init, so until
 * initialize runs there is no bridge and no custom client.
 */
package com.zalrelin.masterlibrary.extendedviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalrelin.masterlibrary.commonclasses.SpruceUrlHelper;
import com.zalrelin.masterlibrary.interfaces.OnJSNavigateBack;
import com.zalrelin.masterlibrary.interfaces.OnJSPDFPageHandler;
import com.zalrelin.masterlibrary.interfaces.OnJSPageTitle;
import com.zalrelin.masterlibrary.interfaces.OnSpruceUrlParsed;
import com.zalrelin.masterlibrary.interfaces.OnWebPageErrored;
import com.zalrelin.masterlibrary.interfaces.OnWebPageLoaded;
import com.zalrelin.masterlibrary.interfaces.OnWebPageStarted;

import org.json.JSONObject;

public class WebViewEX extends WebView implements OnWebPageStarted, OnWebPageLoaded, OnWebPageErrored, OnSpruceUrlParsed, OnJSNavigateBack, OnJSPageTitle, OnJSPDFPageHandler
{
	private Context ctx = null;
	private OnWebPageStarted onWebPageStarted = null;
	private OnWebPageLoaded onWebPageLoaded = null;
	private OnWebPageErrored onWebPageErrored = null;
	private SpruceUrlHelper spruceUrlHelper = null;
	private OnSpruceUrlParsed onSpruceUrlParsed = null;
	private OnJSNavigateBack onJSNavigateBack = null;
	private OnJSPDFPageHandler onJSPDFPageHandler = null;
	private OnJSPageTitle onJSPageTitle = null;

	/**
	 * The two-argument form is the one used when inflating from a layout; only the context is kept
	 * here.
	 */
	public WebViewEX(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		ctx = context;
	}

	/**
	 * Call this before loading pages; without it none of the settings, the bridge or the clients
	 * are applied.
	 */
	public void initialize()
	{
		init();
	}

	public void setOnSpruceUrlParsed(OnSpruceUrlParsed listener)
	{
		onSpruceUrlParsed = listener;
	}

	private void init()
	{
		// Clearing the cache, using LOAD_NO_CACHE and disabling the app cache together make each
		// load come from the network.
		this.clearCache(true);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.getSettings().setAppCacheEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
        // Overview mode plus a wide viewport fits the page to the view width.
        this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setUseWideViewPort(true);
		// Zoom starts fully off; setAllowZoom can turn the built-in controls and zoom support back
		// on.
		this.getSettings().setDisplayZoomControls(false);
		this.getSettings().setBuiltInZoomControls(false);
		this.getSettings().setSupportZoom(false);
		// Pages loaded from file URLs may not read other file URLs or content from other origins.
		this.getSettings().setAllowFileAccessFromFileURLs(false);
		this.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// A scale of 0 leaves the initial zoom to the WebView's default behaviour.
		this.setInitialScale(0);

		spruceUrlHelper = new SpruceUrlHelper(ctx);
		// Page scripts reach the helper through the "android" object; the three setters that
		// follow route the helper's callbacks into this view's adapters.
		addJavascriptInterface(spruceUrlHelper.getJavaScriptInterface(), "android");
		spruceUrlHelper.setOnJSNavigateBack(spruceUrlHelper_OnJSNavigateBack);
		spruceUrlHelper.setOnJSPageTitle(spruceUrlHelper_OnJSPageTitle);
		spruceUrlHelper.setOnJSPDFPageHandler(spruceUrlHelper_OnJSPDFPageHandler);

		// The client receives this view, and its URL handling casts the WebView to WebViewEX, so
		// the two must be used together.
		WebViewClientEX webClient = new WebViewClientEX(ctx, this);
		WebChromeClientEX webChrome = new WebChromeClientEX(ctx);
		webClient.setOnPageLoaded(pageLoaded);
		webClient.setOnPageErrored(pageErrored);
		webClient.setOnPageStarted(pageStarted);
		webClient.setOnSpruceUrlParsed(spruceUrlParsed);

		this.setWebViewClient(webClient);
		this.setWebChromeClient(webChrome);
		this.requestFocus();
		this.requestFocus(View.FOCUS_DOWN);
	}

	@Override
	public void loadUrl(String url)
	{
		super.loadUrl(url);
	}

	/**
	 * Field initializers create these adapters before init runs, so they are ready when the client
	 * is given them.
	 */
	WebViewClientEX.OnPageLoaded pageLoaded = new WebViewClientEX.OnPageLoaded()
	{
		@Override
		public void onPageLoad(String url)
		{
			if(onWebPageLoaded != null)
			{
				onWebPageLoaded.onWebPageLoaded(url);
			}
		}
	};

	WebViewClientEX.OnPageStarted pageStarted = new WebViewClientEX.OnPageStarted()
	{
		@Override
		public void onPageStart(String url)
		{
			if(onWebPageStarted != null)
			{
				onWebPageStarted.onWebPageStarted(url);
			}
		}
	};

	WebViewClientEX.OnPageErrored pageErrored = new WebViewClientEX.OnPageErrored()
	{
		@Override
		public void onPageError(String description, String failingUrl)
		{
			if(onWebPageErrored != null)
			{
				onWebPageErrored.onWebPageErrored(description, failingUrl);
			}
		}
	};

	/**
	 * Forwards the action, JSON and URL from WebViewClientEX to the listener set through
	 * setOnSpruceUrlParsed.
	 */
	OnSpruceUrlParsed spruceUrlParsed = new OnSpruceUrlParsed()
	{
		@Override
		public void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject urlJSONObject, String url)
		{
			if(onSpruceUrlParsed != null)
			{
				onSpruceUrlParsed.onSpruceUrlParse(action, urlJSONObject, url);
			}
		}
	};

	public void setOnWebPageStarted(OnWebPageStarted listener)
	{
		onWebPageStarted = listener;
	}

	public void setOnWebPageLoaded(OnWebPageLoaded listener)
	{
		onWebPageLoaded = listener;
	}

	public void setOnWebPageErrored(OnWebPageErrored listener)
	{
		onWebPageErrored = listener;
	}

	/**
	 * Sets both zoom flags together, so the built-in controls and zoom support are always switched
	 * on or off as a pair.
	 */
	public void setAllowZoom(boolean value)
	{
		getSettings().setBuiltInZoomControls(value);
		getSettings().setSupportZoom(value);
	}

	/**
	 * These interface methods have empty bodies and are not registered anywhere, so events reach
	 * only the listeners set through the setters.
	 */
	@Override
	public void onWebPageStarted(String url)
	{

	}

	@Override
	public void onWebPageErrored(String description, String failingUrl)
	{

	}

	@Override
	public void onWebPageLoaded(String url)
	{

	}

	@Override
	public void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject urlJSONObject, String url)
	{

	}

	public void setOnJSNavigateBack(OnJSNavigateBack listener)
	{
		onJSNavigateBack = listener;
	}

	public void setOnJSPageTitle(OnJSPageTitle listener)
	{
		onJSPageTitle = listener;
	}

	public void setOnJSPDFPageHandler(OnJSPDFPageHandler listener)
	{
		onJSPDFPageHandler = listener;
	}

	/**
	 * Adapters handed to the helper in init; each passes its values to the matching listener if
	 * one has been set.
	 */
	OnJSNavigateBack spruceUrlHelper_OnJSNavigateBack = new OnJSNavigateBack()
	{
		@Override
		public void onJSNavigateBack(boolean value)
		{
			if(onJSNavigateBack != null)
			{
				onJSNavigateBack.onJSNavigateBack(value);
			}
		}
	};

	OnJSPageTitle spruceUrlHelper_OnJSPageTitle = new OnJSPageTitle()
	{
		@Override
		public void onJSPageTitle(String value)
		{
			if(onJSPageTitle != null)
			{
				onJSPageTitle.onJSPageTitle(value);
			}
		}
	};

	OnJSPDFPageHandler spruceUrlHelper_OnJSPDFPageHandler = new OnJSPDFPageHandler()
	{
		@Override
		public void onJSPDFPageHandler(int currentPage, int numPages)
		{
			if(onJSPDFPageHandler != null)
			{
				onJSPDFPageHandler.onJSPDFPageHandler(currentPage, numPages);
			}
		}
	};

	/**
	 * Empty bodies; the bridge events are delivered by the adapters above, not by these methods.
	 */
	@Override
	public void onJSNavigateBack(boolean value)
	{

	}

	@Override
	public void onJSPageTitle(String value)
	{

	}

	@Override
	public void onJSPDFPageHandler(int currentPage, int numPages)
	{

	}
}
