/*
 * Receives the URL of a page that has finished loading, relayed by WebViewEX.
 */
package com.zalrelin.masterlibrary.interfaces;

public interface OnWebPageLoaded
{
	public void onWebPageLoaded(String url);
}
