/*
 * Runs the login flow for a modal screen. A LOGIN action parsed from a Spruce URL carries JSON
 * that DTLogin submits on a background SPTask. On success the menu, detail and change-password
 * paths go back through saveMyIntent and onSuccess. ALERT actions are passed to the base class,
 * and any other action is ignored.
 */
package com.zalrelin.masterlibrary;

import android.os.Bundle;

import com.zalrelin.masterlibrary.commonclasses.SpruceUrlHelper;
import com.zalrelin.masterlibrary.dataobjects.DTLogin;

import org.json.JSONObject;

public class LoginActivity extends BaseModalActivity {

	private SpruceUrlHelper urlHelper = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    urlHelper = new SpruceUrlHelper( this );
	}
	
	@Override
	protected void onProgressCancelled() {
		backButtonPressed();
	}

	@Override
	protected void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject json, String jscallback) {
		//Custom action goes here, use super for anything not handled here
		if( action == SpruceUrlHelper.UrlActions.LOGIN ) doLogin( json );
		else if( action == SpruceUrlHelper.UrlActions.ALERT ) super.onSpruceUrlParse(action, json, jscallback);
	}

	private void doLogin( JSONObject json ) {
			// doBackgroundTask treats a null message from DTLogin.doLogin as success. Only then
			// are login metrics recorded, and the returned boolean reports that outcome.
			new SPTask( this, true ) {
				String msg = "";
				DTLogin dt = null;
				@Override
				public boolean doBackgroundTask() {
					dt = new DTLogin( m_context );
					JSONObject  json = (JSONObject)getParams();
					msg = dt.doLogin( json );

					if( msg == null ) {
						LoginActivity.this.getCommon().doLoginMetrics();
					}
					return (msg == null);
				}

				@Override
				public void doTaskCanceled() {
					LoginActivity.this.finish();
				}

				@Override
				public void doPostTask(int id) {
					// Result 1 takes the first item's paths: menu and detail are prefixed with the
					// target URL, and the change-password path is used unchanged. Any other result
					// shows msg in a dialog.
					if( id == 1 ) {
						String[] RetVals = new String[] { LoginActivity.this.getGlobals().getTargetUrl() + dt.itemSet(0).MenuPath,
								LoginActivity.this.getGlobals().getTargetUrl() + dt.itemSet(0).DetailPath,
								dt.itemSet(0).ChangePasswordPath
						};
						returnLogin( RetVals );
					} else new MsgBox().ShowAsync(m_context, "", msg, MsgBox.PositiveButton.OK );
				}

			}.execute( json );
	}

	/**
	 * The paths are stored before onSuccess is called, so they are already in place when it runs.
	 */
	private void returnLogin( String[] paths ) {
		super.saveMyIntent( "PATHS", paths );
		super.onSuccess();
	}

	

}
