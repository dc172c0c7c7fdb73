/*
 * Shows a PDF document inside a bundled HTML viewer page and lets the user page through it and
 * share it. onCreate wires the WebViewFragment callbacks and reads DOCID and URL; Activated checks
 * write-storage permission, then loads the phone or tablet index page. Once that page finishes
 * loading with no document yet, downloadPDF fetches the PDF on a background task into the public
 * Downloads folder. It then passes the file's path to the page's JavaScript viewer, whose page
 * reports drive the previous and next buttons. m_documentLoaded gates both the share item and
 * re-downloading, and leaving through back or close deletes the saved file.
 */
package com.zalrelin.masterlibrary;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalrelin.masterlibrary.commonclasses.Common;
import com.zalrelin.masterlibrary.commonclasses.DownloadReceiver;
import com.zalrelin.masterlibrary.commonclasses.SpruceUrlHelper;
import com.zalrelin.masterlibrary.commonclasses.WebInterface;
import com.zalrelin.masterlibrary.dataobjects.DTJsonBuilder;
import com.zalrelin.masterlibrary.interfaces.OnJSPDFPageHandler;
import com.zalrelin.masterlibrary.interfaces.OnSpruceUrlParsed;
import com.zalrelin.masterlibrary.interfaces.OnWebPageErrored;
import com.zalrelin.masterlibrary.interfaces.OnWebPageLoaded;

import java.io.File;

import org.json.JSONObject;

public class DocumentActivity extends BaseActivity 
{
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private final static int WRITE_ACCESS_PERMISSION = 1;
	
	private WebViewFragment mFragment = null;
	private String m_UrlPdf = "";
	private String m_UrlHtml = "";
	private String m_DocID = "";
	
	private DownloadReceiver receiver = null;
	private DownloadManager downLoader = null;
	private long enqueue = 0;
	
	private SpruceUrlHelper urlHelper = null;
	
	/**
	 * Set once the PDF is handed to the viewer; it enables sharing and stops later page loads from
	 * downloading again.
	 */
	private boolean m_documentLoaded = false;
	/**
	 * Set after a failed download so that the next page load only clears it instead of retrying.
	 */
	private boolean m_downloadError = false;
	
	private ImageButton btnPrevious = null;
	private ImageButton btnNext = null;
	
	/**
	 * Target of the download; it is nulled on failure so that sharing and deletion skip it.
	 */
	private File m_downloadedFile = null;
	
	/**
	 * Last page state reported by the JavaScript viewer, read on the UI thread to set the button
	 * states.
	 */
	private int m_currentPage = 0;
	private int m_NumPages = 0;
	
    /*******************************************************
     * SPRUCE OVERRIDES
     ******************************************************/
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.activity_document);
		
		mFragment = (WebViewFragment)getFragmentManager().findFragmentById(R.id.WebViewFragment1);
		btnPrevious = (ImageButton)findViewById(R.id.btnPrevious);
		btnPrevious.setOnClickListener(btnPrevious_Click);
		
		btnNext = (ImageButton)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(btnNext_Click);
		
		mFragment.setOnSpruceUrlParsed(mFragment_SpruceUrlParsed);
		mFragment.setOnProgressCancelListener(webView_OnProgressCanceled);
		mFragment.setOnWebPageLoaded(mFragment_OnWebPageLoaded);
		mFragment.setOnWebPageErrored(mFragment_OnWebPageErrored);
		mFragment.setOnJSPDFPageHandler(mFragment_OnJSPDFPageHandler);
		mFragment.setUseDocumentSettings();
		
		// grab the url to be loaded
		Bundle extraStuff = getIntent().getExtras();
		if (extraStuff != null)
		{
			m_DocID = extraStuff.getString("DOCID");
			// the PDF URL is passed in; the HTML URL is derived from it
			m_UrlPdf = extraStuff.getString("URL");
			if (m_UrlPdf != null)
			{
				m_UrlPdf = getCommon().removeLeadingSlash(m_UrlPdf);
				// Every occurrence of PDF in the path is replaced, not only one segment; for
				// example, docs/PDF/a.PDF becomes docs/HTML/a.HTML.
				m_UrlHtml = m_UrlPdf.replace("PDF", "HTML");
			}
		}
		
		receiver = new DownloadReceiver();
		urlHelper = new SpruceUrlHelper(this);
		urlHelper.setOnUrlActionError(urlHandler_OnUrlActionError);
	}
    
    
    @Override
    protected void Activated()
    {
    	super.Activated();
    	
        // need to check permission here
        int permissionCheck = checkForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without write permission the viewer isn't loaded yet; onRequestPermissionsResult loads
        // it once permission is granted, or closes the activity.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            loadIndex();
        }
        else
        {
            // request the permission
            super.checkPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    WRITE_ACCESS_PERMISSION,
                    getResources().getString(R.string.alert_write_access_permission));
        }
    }
    
    
    private void loadIndex()
    {
    	// Only the viewer page is loaded here; the document itself is fetched after this page
    	// reports that it has loaded.
    	if (m_UrlHtml != null)
		{
    		// pick the page for the device type
    		if (getIsPhone())
    			mFragment.loadUrl("file:///android_asset/html/indexphone.html");
    		else 
    			mFragment.loadUrl("file:///android_asset/html/index.html");
		}
		else
		{
			new MsgBox().Show(this, R.string.alert_document_not_found);
		}
    }

    
    @Override
    protected void Resume()
    {
    	// Registered in Resume and unregistered in Pause, so the receiver listens only while the
    	// activity is in front and the two calls stay paired.
    	registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    
    @Override
    protected void Pause()
    {
    	unregisterReceiver(receiver);
    }
    
    
    @Override
	protected boolean onBackButtonPress(KeyEvent e)
	{
    	// Deletes the downloaded copy before closing; returning true marks the back key as
    	// handled.
    	deleteSavedFile();
		finish();
		
		return true;
	}
    
    
    /*******************************************************
     * SPRUCE OVERRIDES
     ******************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Any other request code is ignored. Empty result arrays count as a denial and close the
        // activity.
        switch (requestCode)
        {
	        case WRITE_ACCESS_PERMISSION:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            {
	                // permission was granted
	                loadIndex();
	            }
	            else
	            {
	                // permission denied
	                finish();
	            }
	        }
        }
    }
    
    
    private void deleteSavedFile()
	{
    	if (m_downloadedFile != null)
    	{
	    	// delete the downloaded file
	    	try
	    	{
	    		// File.delete reports failure by returning false, so the catch only sees runtime
	    		// errors such as a SecurityException.
	    		m_downloadedFile.delete();
	    	}
	    	catch (Exception e)
	    	{
	    		Log.d("onBackButtonPress", String.valueOf(e.getMessage()));
	    	}
    	}
	}
    

    /*******************************************************
     * SPRUCE OVERRIDES
     ******************************************************/
	@Override
	protected int setOptionsMenu()
	{
		return R.menu.documents;
	}
	
	
	@Override
	protected Menu prepareOptionsMenu(Menu menu)
	{
		// Share is enabled only after the document has reached the viewer; the
		// invalidateOptionsMenu calls elsewhere re-run this.
		menu.findItem(R.id.action_share).setEnabled(m_documentLoaded);
		
		return menu;
	}
	
	
	@Override
    protected void actionItemSelected(int value)
    {
    	// Close goes through onBackButtonPress so that the downloaded file is deleted too.
    	if (value == R.id.action_close) onBackButtonPress(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    	if (value == R.id.action_share)
    	{
    		// Shares the downloaded file as a PDF stream through a chooser; nothing happens while
    		// no file is held.
    		if (m_downloadedFile != null)
			{
    			String title = getResources().getString(R.string.title_share_document);
    			
    			Intent intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("application/pdf");
    			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(m_downloadedFile));
    			Intent chooser = Intent.createChooser(intent, title);
    			
    			startActivityForResult(chooser, Common.ActivityResults.FILE_SHARE_RESULT.value());
			}
    	}
	}
    
    
    private void downloadPDF()
    {
    	new BaseActivity.SPTask(this)
        {
    		File file = null;
    		boolean cancelled = false;
    		
    		DTJsonBuilder json = null;
    		
    		
    		@Override
    		public boolean doBackgroundTask()
    		{
    	    	WebInterface webinterface = new WebInterface(m_context);

    	    	try
    	    	{
    	    		// The document ID becomes the file name with colons and slashes replaced; for
    	    		// example, ID a:b/c is saved as a_b-c.pdf. m_DocID itself is rewritten, so a
    	    		// repeated download keeps the same name.
    	    		m_DocID = m_DocID.replace(":", "_");
    	    		m_DocID = m_DocID.replace("/", "-");

    	    		file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), m_DocID + ".pdf");

    				// An earlier copy with the same name is deleted before the new download.
    				if (file.exists())
    				{
    					file.delete();
    				}

    				// Recorded before the request, so that a cancelled task can still delete the
    				// file through deleteSavedFile.
    				m_downloadedFile = file;
    				
    				json = webinterface.doHttpGetFile(m_UrlPdf, file);
    				
    				// The task succeeds when doHttpGetFile returns null; a non-null result holds
    				// the error details that doPostTask reads.
    				return (json == null);
    	    	}
		        catch (Exception e)
		        {
		            throw new RuntimeException(e);
		        }
    		}
    		
    		
    		@Override
            public void onProgressCanceled()
            {
                cancelled = true;
            }

    		
    		@Override
    		public void doPostTask(int result)
    		{
    			// A cancelled task ignores the result, deletes the file and closes the activity.
    			if (!cancelled)
    			{
	    			// Result 1 passes the file path to the page's loadPDFDoc function. Any other
	    			// result clears the file reference, flags the error and hands the first item's
	    			// url to the helper's ERROR handling.
	    			if (result == 1)
	    			{
	        			m_documentLoaded = true;
	
	    				// load the downloaded file into the JS PDF viewer
	        			mFragment.loadUrl("javascript:loadPDFDoc('" + file.getPath() + "')");
	    			}
	    			else
	    			{
	    				m_downloadedFile = null;
	    				m_downloadError = true;
	    				urlHelper.handleSpruceUrl(mFragment.getWebView(), SpruceUrlHelper.UrlActions.ERROR, json.getJson(), json.itemSet(0).getStr("url"));
	    			}
	    			
	    			invalidateOptionsMenu();
    			}
    			else
    			{
    				deleteSavedFile();
    				finish();
    			}
    		}
        }.execute();
    }


    //===================================== JAVASCRIPT INTERFACE STUFF ========================================
    OnSpruceUrlParsed mFragment_SpruceUrlParsed = new OnSpruceUrlParsed()
	{
		//****************************************************************************************
        // callback methods for parsing Sprucefied URLs
        //****************************************************************************************
		@Override
		public void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject json, String url)
		{			
			urlHelper.handleSpruceUrl(mFragment, action, json, url);
		}
	};
	
	
	WebViewFragment.OnProgressCancelListener webView_OnProgressCanceled = new WebViewFragment.OnProgressCancelListener()
	{
		@Override
		public void onProgressCancel()
		{
			// Cancelling the fragment's progress spinner closes the activity at once.
			finish();
		}
	};
	
	
	OnWebPageLoaded mFragment_OnWebPageLoaded = new OnWebPageLoaded()
	{
		@Override
		public void onWebPageLoaded(String url)
		{
			// The first load after a failed download only resets m_downloadError, so it does not
			// start another download. Once a document is loaded, later loads only refresh the
			// menu.
			if (!m_downloadError)
			{
				if (!m_documentLoaded)
				{
					// Downloading needs external storage that is both writable and readable;
					// otherwise a message says the download is not permitted.
					if (getCommon().isExternalStorageWritable() && getCommon().isExternalStorageReadable())
					{
						downloadPDF();
					}
					else
					{
						new MsgBox().Show(mFragment.getActivity(), R.string.download_not_permitted);
					}
				}
			}
			else
			{
				m_downloadError = false;
			}
			
			invalidateOptionsMenu();	
		}
	};
	
	
	OnWebPageErrored mFragment_OnWebPageErrored = new OnWebPageErrored()
	{
		@Override
		public void onWebPageErrored(String description, String failingUrl)
		{
			m_documentLoaded = false;
			invalidateOptionsMenu();
		}
	};

	
	OnJSPDFPageHandler mFragment_OnJSPDFPageHandler = new OnJSPDFPageHandler()
	{
		@Override
		public void onJSPDFPageHandler(int currentPage, int numPages)
		{
			try
			{
				// Skipped when the fragment has no attached activity, since that activity is
				// needed for the toast.
				if ((mFragment != null) && (mFragment.getActivity() != null))
				{
					m_currentPage = currentPage;
					m_NumPages = numPages;
					
					// views may only be touched from the UI thread
					DocumentActivity.this.runOnUiThread(new Runnable()
			        {
			            @Override
			            public void run()
			            {
			                // Previous is enabled from page 2 on. Next needs more than one page
			                // and a current page that isn't the last. For example, page 1 of 3
			                // enables only Next, and page 3 of 3 enables only Previous.
			                if (m_currentPage>1)
			                    btnPrevious.setEnabled(true);
			                else
			                    btnPrevious.setEnabled(false);
			                if (m_NumPages>1 && m_currentPage!=m_NumPages)
			                    btnNext.setEnabled(true);
			                else
			                    btnNext.setEnabled(false);
			                Toast.makeText(mFragment.getActivity(), "Page " + String.valueOf(m_currentPage) + " of " + String.valueOf(m_NumPages), Toast.LENGTH_SHORT).show();
			            }
			        });
				}
			}
			catch (Exception e)
			{
				System.out.print(e.getMessage());
			}
		}
	};

	
	SpruceUrlHelper.OnUrlActionError urlHandler_OnUrlActionError = new SpruceUrlHelper.OnUrlActionError()
	{
		@Override
		public void onUrlActionError(String message) 
		{
			// Marks the document as not loaded and shows the message. Its button closes the
			// activity through the same path as back, which deletes the saved file.
			m_documentLoaded = false;
			
			new MsgBox()
			{
				@Override
				public void onBtnClick(int which)
				{
					DocumentActivity.this.onBackButtonPress(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			}.Show(mFragment.getActivity(), message);
		}
	};

	
	View.OnClickListener btnPrevious_Click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Paging is done by the viewer page's goPrevious and goNext functions; the button
			// states change only when the page reports back through mFragment_OnJSPDFPageHandler.
			mFragment.loadUrl("javascript:goPrevious()");
		}
	};
	
	
	View.OnClickListener btnNext_Click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mFragment.loadUrl("javascript:goNext()");
		}
	};
}
