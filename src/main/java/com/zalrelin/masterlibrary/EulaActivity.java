/*
 * Shows an end-user agreement page in the modal web activity and reports acceptance to the caller.
 * The VERSION extra is read before the base setup and returned under the same key with RESULT_OK
 * when the user accepts; closing or cancelling returns RESULT_CANCELED. The accept item appears
 * only after a page loads with no earlier error.
 */
package com.zalrelin.masterlibrary;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrelin.masterlibrary.commonclasses.SpruceUrlHelper;

public class EulaActivity extends BaseModalActivity 
{
	private SpruceUrlHelper urlHelper = null;
	private String mVersion = "";
	private MenuItem mnuAccept = null;
	/**
	 * Cleared by the first page error and never reset, so later loads no longer reveal the accept
	 * item.
	 */
	private boolean noError = true;
	
	/*******************************************************
     * SPRUCE OVERRIDES
     ******************************************************/
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	// grab the version to be passed back
		Bundle extraStuff = getIntent().getExtras();
		if (extraStuff != null)
		{	
			mVersion = extraStuff.getString("VERSION");
		}
		
		super.onCreate(savedInstanceState);

		urlHelper = new SpruceUrlHelper(this);
	}
    
    @Override
    protected void onProgressCancelled()
    {
    	backButtonPressed();
    }
    
    /*******************************************************
     * SPRUCE OVERRIDES
     ******************************************************/
	@Override
	protected int setOptionsMenu()
	{
		return R.menu.eula;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		mnuAccept = menu.findItem(R.id.action_accept);
		
		return true;
	}
	
	
	@Override
    protected void actionItemSelected(int value)
    {
    	// Any item other than close counts as accept.
    	if (value == R.id.action_close)
		{
    		super.backButtonPressed();
		}
    	else
    	{
    		super.saveMyIntent("VERSION", mVersion);
    		super.onSuccess();
    	}
    }
    
    
    /*******************************************************
     * SPRUCE OVERRIDES
     ******************************************************/
    @Override
    protected void onPageLoaded(String url)
    {
    	if (noError) mnuAccept.setVisible(true);
    }
    
    
    @Override
    protected void onPageErrored(String description, String url)
    {
    	noError = false;

		// no need to call super method here...
    }
}
