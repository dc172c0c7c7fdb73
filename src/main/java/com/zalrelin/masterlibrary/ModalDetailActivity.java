/*
 * Modal detail screen that handles an UPDATEPASSWORD action by injecting its JSON into a
 * DTJsonBuilder and storing the first item's password and message with saveMyIntent. Every other
 * action goes to the base class.
 */
package com.zalrelin.masterlibrary;

import android.os.Bundle;

import com.zalrelin.masterlibrary.commonclasses.SpruceUrlHelper;
import com.zalrelin.masterlibrary.dataobjects.DTJsonBuilder;

import org.json.JSONObject;

public class ModalDetailActivity extends BaseModalActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onProgressCancelled() {
		backButtonPressed();
	}

	@Override
	protected void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject json, String jscallback) {
		if( action == SpruceUrlHelper.UrlActions.UPDATEPASSWORD ) {
			DTJsonBuilder dt = new DTJsonBuilder( this );
			dt.inject( json );
			super.saveMyIntent("UPDATEPASSWORD", dt.itemSet(0).getStr("password"));
			super.saveMyIntent("MESSAGE", dt.itemSet(0).getStr("message"));
		}
		else super.onSpruceUrlParse( action, json, jscallback );
	}

}
