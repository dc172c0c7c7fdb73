/*
 * Receives a load error's description and failing URL, relayed by WebViewEX.
 */
package com.zalrelin.masterlibrary.interfaces;

public interface OnWebPageErrored
{
	public void onWebPageErrored(String description, String failingUrl);
}
