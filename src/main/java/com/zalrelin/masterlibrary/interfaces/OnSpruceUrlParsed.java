/*
 * Receives the action, parsed JSON and URL that WebViewClientEX produces for trigger-scheme links,
 * relayed through WebViewEX.
 */
package com.zalrelin.masterlibrary.interfaces;

import com.zalrelin.masterlibrary.commonclasses.SpruceUrlHelper;

import org.json.JSONObject;

public interface OnSpruceUrlParsed
{
	public void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject urlJSONObject, String url);
}
