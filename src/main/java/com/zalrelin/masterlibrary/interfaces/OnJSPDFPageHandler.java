/*
 * Receives the current page and page count that WebViewEX relays from its bridge.
 */
package com.zalrelin.masterlibrary.interfaces;

public interface OnJSPDFPageHandler
{
	public void onJSPDFPageHandler(int currentPage, int numPages);
}
