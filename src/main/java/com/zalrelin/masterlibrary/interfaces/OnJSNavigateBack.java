/*
 * Receives the boolean that WebViewEX relays from its JavaScript bridge.
 */
package com.zalrelin.masterlibrary.interfaces;

public interface OnJSNavigateBack
{
	public void onJSNavigateBack(boolean value);
}
