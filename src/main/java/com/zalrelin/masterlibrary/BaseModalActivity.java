/*
 * Hosts a web page in a floating, centred, dialog-style activity and reports an outcome to the
 * caller through setResult. onCreate reads the URL and an optional title, picks a floating theme
 * and layout, wires the WebViewEX callbacks and builds a spinner dialog; Activated then loads the
 * URL. The page callbacks show and hide the spinner and forward to overridable hooks. Parsed
 * Spruce URLs either save the URL into the result intent or, through onSpruceUrlParse, finish with
 * RESULT_OK when a response reports success. The window is sized in onAttachedToWindow and again
 * on configuration changes, so view and lp must be set before any resize.
 */
package com.zalrelin.masterlibrary;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalrelin.masterlibrary.commonclasses.Common;
import com.zalrelin.masterlibrary.commonclasses.Globals;
import com.zalrelin.masterlibrary.commonclasses.SpruceUrlHelper;
import com.zalrelin.masterlibrary.dataobjects.DTJsonBuilder;
import com.zalrelin.masterlibrary.extendedviews.WebViewEX;
import com.zalrelin.masterlibrary.interfaces.OnSpruceUrlParsed;
import com.zalrelin.masterlibrary.interfaces.OnWebPageErrored;
import com.zalrelin.masterlibrary.interfaces.OnWebPageLoaded;
import com.zalrelin.masterlibrary.interfaces.OnWebPageStarted;

import java.util.ArrayList;

import org.json.JSONObject;

public class BaseModalActivity extends BaseActivity
{
	protected WebViewEX webView = null;
	private ProgressDialog pd = null;
	
	// the active url and the rootview
	private String m_Url = null;
	private View view = null;
	private WindowManager.LayoutParams lp = null;
	
	/**
	 * True when a title was set, which means the action-bar layout is in use; only then does
	 * setViewDimensions also force the window height.
	 */
	private boolean hasActionBar = false;
	
	/**
	 * Result intent, created lazily by saveMyIntent and returned by onSuccess; it stays null until
	 * the first save.
	 */
	private Intent mIntent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		int theme;
		Globals g;
		
		// grab the url to be loaded
		Bundle extraStuff = getIntent().getExtras();
		String title = null;
		if (extraStuff != null)
		{	
			m_Url = extraStuff.getString("URL");
			title = extraStuff.getString("TITLE"); // optional

			// The leading slash is stripped before the URL is handed to the WebView in Activated.
			if (m_Url != null)
			{
				Common common = new Common(this);
				m_Url = common.removeLeadingSlash(m_Url);
			}
		}
		
		// Phones always get a title, with the app title as fallback, so a phone always uses the
		// action-bar layout; other devices use it only when TITLE was passed.
		if ((title == null) && (getResources().getBoolean(R.bool.isPhone))) title = getResources().getString(R.string.app_title);
		if (title != null)
		{
			g = (Globals)getApplication();
			theme = g.getPackageInfo().applicationInfo.theme;
			// setTheme must run before super.onCreate inflates the layout for the floating theme
			// to apply. Only ThemeWhite maps to the white floating theme; any other application
			// theme maps to the black one.
			if (theme == R.style.ThemeWhite)
			{
				setTheme(R.style.ThemeWhiteFloat);
			}
			else
			{
				setTheme(R.style.ThemeBlackFloat);
			}
			
			super.onCreate(savedInstanceState, R.layout.activity_basedialogactionbar);
		}
		else
		{
			super.onCreate(savedInstanceState, R.layout.activity_basedialog);
		}

		//============================ WEBVIEW STUFF
		webView = (WebViewEX)findViewById(R.id.WebView1);
		webView.initialize();
		webView.setOnWebPageStarted(WebView_PageStarted);
		webView.setOnWebPageLoaded(WebView_PageLoaded);
		webView.setOnWebPageErrored(WebView_PageErrored);
		webView.setOnSpruceUrlParsed(WebView_SpruceUrlParsed);
		webView.setAllowZoom(false);
		//============================ WEBVIEW STUFF
		
		if (title != null) 
		{
			setActivityTitle(title);
			hasActionBar = true;
		}

		//============================ PROGRESS DIALOG STUFF
		pd = new ProgressDialog(this, R.style.transparentDialog);
	    // Not cancelable, so the back key reaches progress_OnKeyListener instead of simply closing
	    // the spinner.
	    pd.setCancelable(false);
	    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pd.setOnKeyListener(progress_OnKeyListener);
		//============================ PROGRESS DIALOG STUFF
	}


	@Override
	protected void Activated()
	{
		super.Activated();
		
		webView.loadUrl(m_Url);
	}
	
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// set the dimensions of the view
		view = getWindow().getDecorView();
		// The decor view's layout params are kept so later resizes can change them and reapply
		// them through the WindowManager.
		lp = (WindowManager.LayoutParams) view.getLayoutParams();
		
		setViewDimensions(getDimensions());
	}
	
	
	@Override
	protected int setOptionsMenu()
	{
		return R.menu.modal;
	}
	
	
	@Override
	protected void actionItemSelected(int value)
	{
		if (value == R.id.action_close)
		{
			onProgressCancelled();
		}
	}
	
	
	@Override
	protected void configurationChanged(Configuration newConfig)
	{
		setViewDimensions(getDimensions());
	}
    
   
    private void setViewDimensions(Dimensions dime)
    {
    	lp.gravity = Gravity.CENTER;
		lp.width = dime.width;
		
		// Without an action bar the height is left as the layout set it, and only the width is
		// forced.
		if (hasActionBar) lp.height = dime.height;
			
		getWindowManager().updateViewLayout(view, lp);
	}
	
	
	private Dimensions getDimensions()
	{
		Dimensions dime = new Dimensions();
		
		int screenWidth = 0;
		int screenHeight = 0;
		int orientation = 0;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}
		else
		{
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}

		// Phones fill the screen, while other devices get 85% of each side. For example, a
		// 1280x800 display yields 1088x680, with the int cast truncating toward zero.
		if (getIsPhone())
		{
			dime.width = screenWidth;
			dime.height = screenHeight;
		}
		else
		{
			dime.width = (int)(screenWidth * .85);
			dime.height = (int)(screenHeight * .85);
		}
		
		return dime;
	}
	
	
	private class Dimensions
	{
		public int width = 0;
		public int height = 0;
	}
	
	
	/**
	 * Cancels with no data, so anything saved through saveMyIntent is not returned.
	 */
	protected void backButtonPressed()
	{
		setResult(RESULT_CANCELED, null);
		finish();
	}
	
	
	/**
	 * Returns RESULT_OK with mIntent, which is null if nothing was saved.
	 */
	protected void onSuccess()
	{
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	
	protected void saveMyIntent(String name, String value)
	{
		if (mIntent == null) mIntent = new Intent();
		
		mIntent.putExtra(name, value);
	}
	
	
	protected void saveMyIntent(String name, String[] value)
	{
		if (mIntent == null) mIntent = new Intent();
		
		mIntent.putExtra(name, value);
	}
	
	
	protected Intent getMyIntent()
	{
		return mIntent;
	}
	
	
	/**
	 * The error message box's button calls this with a synthesized back key; by default it cancels
	 * and finishes.
	 */
	protected void onKeyBackPressed(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		backButtonPressed();
	}
	
	
	protected void onPageStarted(String url)
	{
		
	}
	
	
	protected void onPageLoaded(String url)
	{
		
	}
	
	
	protected void onPageErrored(String description, String failingUrl)
	{
		int alert = R.string.alert_webpage_errored;
		// The network alert takes precedence when connectivity is missing; otherwise a generic
		// page error is shown. Pressing the button on either closes the activity as cancelled.
		if (!getCommon().checkNetworkConnectivity()) alert = R.string.alert_network_connection;
		
		new MsgBox() 
		{
			@Override
			public void onBtnClick(int which)
			{
				BaseModalActivity.this.onKeyBackPressed(getDialog(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		}.Show(webView.getContext(), alert);
	}
	
	
	protected void doSpruceUrlParse(SpruceUrlHelper.UrlActions action, ArrayList<JSONObject> json, String url)
	{
		
	}
	
	
	/**
	 * Entry point for WebView_SpruceUrlParsed. VIEW actions only record the URL under the JSON
	 * extra for the eventual result, and every other action goes to the overridable
	 * onSpruceUrlParse.
	 */
	private void doSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject json, String url)
	{
		if (action == SpruceUrlHelper.UrlActions.VIEW)
		{
			saveMyIntent("JSON", url); // where the view URL is returned
		}
		else
		{
			// do some specific actions in child classes
			onSpruceUrlParse(action, json, url);
		}
	}
	
	
	/**
	 * RESPONSE reads success and message from the first item of the JSON. A true success finishes
	 * with RESULT_OK; otherwise the message is shown and the activity stays open. ALERT is handed
	 * to SpruceUrlHelper, and other actions are ignored here. Any exception is rethrown unchecked.
	 */
	protected void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject json, String url)
	{
		try
		{
			// it's a response
			if (action == SpruceUrlHelper.UrlActions.RESPONSE)
			{
				DTJsonBuilder builder = new DTJsonBuilder(this, json);
				if (builder.itemSet(0).getBool("success"))
				{
					onSuccess();
				}
				else
				{
					new MsgBox().Show(this, builder.itemSet(0).getStr("message"));
				}
			}
			// an alert will be shown based on return values
			else if (action == SpruceUrlHelper.UrlActions.ALERT)
			{
				SpruceUrlHelper urlHelper = new SpruceUrlHelper(this);
				urlHelper.handleSpruceUrl(webView, action, json, url);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
	}
	

	
	OnWebPageStarted WebView_PageStarted = new OnWebPageStarted()
	{
		@Override
		public void onWebPageStarted(String url)
		{
			// The guard keeps repeated page starts from showing the spinner a second time.
			if (!pd.isShowing()) pd.show();
			onPageStarted(url);
		}
	};
	
	
	OnWebPageLoaded WebView_PageLoaded = new OnWebPageLoaded()
	{
		@Override
		public void onWebPageLoaded(String url)
		{
			if (pd.isShowing()) pd.dismiss();
			// If the loaded content made the WebView taller than the allowed height, the window
			// height is clamped to it. For example, on a tablet with an 800 px screen height, a
			// 1000 px WebView clamps the window to 680 px.
			int h = getDimensions().height;
			if (webView.getHeight() > h)
			{
				lp.height = h;
				getWindowManager().updateViewLayout(view, lp);
			}
			onPageLoaded(url);
		}
	};
	
	
	OnWebPageErrored WebView_PageErrored = new OnWebPageErrored()
	{
		@Override
		public void onWebPageErrored(String description, String failingUrl)
		{
			if (pd.isShowing()) pd.dismiss();
			// Replaces the failed page with an empty HTML document before the error hook runs.
			webView.loadData("", "text/html", "UTF-8");
			onPageErrored(description, failingUrl);
		}
	};
	
	
	OnSpruceUrlParsed WebView_SpruceUrlParsed = new OnSpruceUrlParsed()
	{
		@Override
		public void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject json, String url)
		{
			doSpruceUrlParse(action, json, url);
		}
	};
	

	DialogInterface.OnKeyListener progress_OnKeyListener = new DialogInterface.OnKeyListener()
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the back key's ACTION_UP is consumed, so the key-down event and all other keys
			// pass through. The dialog is dismissed before the cancel hook runs.
			boolean consumed = true;
			// The user pressed the back button
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
			{
				dialog.dismiss();
				onProgressCancelled();
			}
			else
			{
				consumed = false;
			}
			
			return consumed;
		}
	};
	
	
	protected void onProgressCancelled()
	{
		// nothing to do by default; derived classes decide whether to finish
	}
}
