/*
 * Hosts a WebViewEX and shows a non-cancelable spinner dialog from page start until the page loads
 * or fails. It runs its own handling first and then forwards each event to a listener the host may
 * set. The started, loaded and errored listeners are kept in fields and can be set at any time.
 * The other setters hand their listener straight to the WebViewEX, so they, like loadUrl and
 * canGoBack, need onCreateView to have run first.
 */
package com.zalrelin.masterlibrary;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrelin.masterlibrary.extendedviews.WebViewEX;
import com.zalrelin.masterlibrary.interfaces.OnJSNavigateBack;
import com.zalrelin.masterlibrary.interfaces.OnJSPDFPageHandler;
import com.zalrelin.masterlibrary.interfaces.OnJSPageTitle;
import com.zalrelin.masterlibrary.interfaces.OnSpruceUrlParsed;
import com.zalrelin.masterlibrary.interfaces.OnWebPageErrored;
import com.zalrelin.masterlibrary.interfaces.OnWebPageLoaded;
import com.zalrelin.masterlibrary.interfaces.OnWebPageStarted;

public class WebViewFragment extends Fragment
{
	/**
	 * Called when the user presses back while the spinner shows; the fragment dismisses the dialog
	 * but does not stop the load itself.
	 */
	public interface OnProgressCancelListener
	{
		void onProgressCancel();
	}

	private WebViewEX webView = null;
	private ProgressDialog pd = null;
	/**
	 * A one-shot flag, set by clearHistoryOnLoad and cleared by the next completed load.
	 */
	private boolean m_clearHistory = false;

	private OnWebPageStarted onWebPageStarted = null;
	private OnWebPageLoaded onWebPageLoaded = null;
	private OnWebPageErrored onWebPageErrored = null;
	private OnProgressCancelListener onProgressCancelListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		webView = (WebViewEX)view.findViewById(R.id.WebView1);
		webView.initialize();
		webView.setOnWebPageStarted(WebView_PageStarted);
		webView.setOnWebPageLoaded(WebView_PageLoaded);
		webView.setOnWebPageErrored(WebView_PageErrored);

		pd = new ProgressDialog(getActivity(), R.style.transparentDialog);
		// Not cancelable, so back does not close it by default; progress_OnKeyListener handles
		// back instead.
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setOnKeyListener(progress_OnKeyListener);
		return view;
	}

	public WebViewEX getWebView() {return webView;}
	public void loadUrl(String url) {webView.loadUrl(url);}
	public boolean canGoBack() {return webView.canGoBack();}
	/**
	 * The history is cleared when the next page finishes, not now, so the loaded page stays as the
	 * only entry and back cannot leave it.
	 */
	public void clearHistoryOnLoad() {m_clearHistory = true;}

	// the local PDF viewer page reads the downloaded file
	public void setUseDocumentSettings()
	{
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	}

	public void setOnSpruceUrlParsed(OnSpruceUrlParsed listener) {webView.setOnSpruceUrlParsed(listener);}
	public void setOnWebPageStarted(OnWebPageStarted listener) {onWebPageStarted = listener;}
	public void setOnWebPageLoaded(OnWebPageLoaded listener) {onWebPageLoaded = listener;}
	public void setOnWebPageErrored(OnWebPageErrored listener) {onWebPageErrored = listener;}
	public void setOnJSNavigateBack(OnJSNavigateBack listener) {webView.setOnJSNavigateBack(listener);}
	public void setOnJSPageTitle(OnJSPageTitle listener) {webView.setOnJSPageTitle(listener);}
	public void setOnJSPDFPageHandler(OnJSPDFPageHandler listener) {webView.setOnJSPDFPageHandler(listener);}
	public void setOnProgressCancelListener(OnProgressCancelListener listener) {onProgressCancelListener = listener;}

	OnWebPageStarted WebView_PageStarted = new OnWebPageStarted()
	{
		@Override
		public void onWebPageStarted(String url)
		{
			// Checked because a start can fire again, as on a redirect, before any finish; the
			// spinner is shown only once.
			if (!pd.isShowing()) pd.show();
			if (onWebPageStarted != null) onWebPageStarted.onWebPageStarted(url);
		}
	};

	OnWebPageLoaded WebView_PageLoaded = new OnWebPageLoaded()
	{
		@Override
		public void onWebPageLoaded(String url)
		{
			if (pd.isShowing()) pd.dismiss();
			if (m_clearHistory)
			{
				m_clearHistory = false;
				// Cleared after the load so the page just loaded remains in history.
				webView.clearHistory();
			}
			if (onWebPageLoaded != null) onWebPageLoaded.onWebPageLoaded(url);
		}
	};

	OnWebPageErrored WebView_PageErrored = new OnWebPageErrored()
	{
		@Override
		public void onWebPageErrored(String description, String failingUrl)
		{
			// Dismissed on error as well, since a failed load may never report a finish and the
			// spinner would stay up.
			if (pd.isShowing()) pd.dismiss();
			if (onWebPageErrored != null) onWebPageErrored.onWebPageErrored(description, failingUrl);
		}
	};

	DialogInterface.OnKeyListener progress_OnKeyListener = new DialogInterface.OnKeyListener()
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			// Only ACTION_UP, so one press of back fires once and not for both down and up;
			// returning true consumes it.
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
			{
				dialog.dismiss();
				if (onProgressCancelListener != null) onProgressCancelListener.onProgressCancel();
				return true;
			}
			return false;
		}
	};
}
