/*
 * Landscape screen for capturing a signature. It can preload a signature passed as bytes in the
 * SIGNATURE extra. On Done it encodes the drawing on a background SPTask and returns it as Base64
 * text with the SIGNATURE_RESULT code. The JSFUNCTION extra is echoed back on both Done and
 * back-press, so the caller can match the result to its JavaScript callback.
 */
package com.zalrelin.masterlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalrelin.masterlibrary.commonclasses.Common;

public class SignatureActivity extends BaseActivity {

	private SignatureCaptureView mSignature = null;
	private byte[] m_LoadSignature = null;
	private String m_jsfunction = null;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState, R.layout.activity_signature, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	   mSignature = (SignatureCaptureView)findViewById( R.id.Signature );
	   setActivityTitle( getResources().getString(R.string.action_signature));
	   Bundle extraStuff = getIntent().getExtras();
	   if( extraStuff != null ) {
		   m_LoadSignature = extraStuff.getByteArray("SIGNATURE");
		   m_jsfunction = extraStuff.getString( "JSFUNCTION" );
	   }
	}
	
	@Override
	protected void Activated() {
		super.Activated();
		// Loading waits until Activated. If the view has no size yet, SignatureCaptureView keeps
		// the bytes pending until its drawer is sized.
		if( m_LoadSignature != null ) loadSignature( m_LoadSignature );		
		
	}

	@Override
	protected int setOptionsMenu() {
		return R.menu.signature;
	}

	@Override
	protected boolean onBackButtonPress( KeyEvent event ) {
		// Back returns RESULT_CANCELED with no signature, only the callback name.
		Intent returnIntent = new Intent();
		returnIntent.putExtra( "JSFUNCTION", m_jsfunction );
		setResult( Activity.RESULT_CANCELED, returnIntent );
		finish();
		return true;
	}

	@Override
	protected void actionItemSelected( int itemResource ) {
		if( itemResource == R.id.action_clear ) mSignature.clearSignature();
		else if( itemResource == R.id.action_done ) {
			// A blank pad shows a short toast and returns nothing, leaving the screen open.
			if( verifySignature() ) saveSignature();
		}
	}

	private boolean verifySignature() {
		boolean ok = false;
		if( mSignature.isBlank() ) Toast.makeText(this, getResources().getString(R.string.alert_blank_signature), Toast.LENGTH_SHORT).show();
		else ok = true;
		return ok;
	}
	
	private void saveSignature() {
		new SPTask( this ) {
			String signature = null;

			@Override
			public boolean doBackgroundTask() {
				// Scaling and PNG encoding run off the UI thread; the result is delivered only
				// when doPostTask gets 1.
				signature = mSignature.getSignatureEncoded();
				return true;
			}
			
			@Override
			public void doPostTask( int resultCode ) { if( resultCode == 1 ) returnSignature( signature ); }
		}.execute();
	}
	
	private void loadSignature( byte[] bmData ) {
		mSignature.loadSignature(bmData);
	}
	
	private void returnSignature( String sig ) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra( "SIGNATURE", sig );
		returnIntent.putExtra( "JSFUNCTION", m_jsfunction );
		setResult( Common.ActivityResults.SIGNATURE_RESULT.value(), returnIntent );
		finish();
	}
	
}
