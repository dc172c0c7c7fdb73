/*
 * Receives the URL of a page that has started loading, relayed by WebViewEX.
 */
package com.zalrelin.masterlibrary.interfaces;

public interface OnWebPageStarted
{
	public void onWebPageStarted(String url);
}
