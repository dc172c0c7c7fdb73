/*
 * Receives a title string that WebViewEX relays from its JavaScript bridge.
 */
package com.zalrelin.masterlibrary.interfaces;

public interface OnJSPageTitle
{
	public void onJSPageTitle(String value);
}
