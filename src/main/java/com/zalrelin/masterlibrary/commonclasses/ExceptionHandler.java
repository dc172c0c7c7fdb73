/*
 * Records an uncaught crash and then tells the user about it. The stack trace is trimmed, prefixed
 * with the process id and capped at 1000 characters. It is stored in the field cause and written
 * as a timestamped CrashLog row. It is then shown either through SnapDumpActivity, which ends the
 * process, or through a message box that finishes the activity. showSnapDump and showException
 * read cause, so they only carry a trace after uncaughtException has run.
 */
package com.zalrelin.masterlibrary.commonclasses;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrelin.masterlibrary.BaseActivity;
import com.zalrelin.masterlibrary.MsgBox;
import com.zalrelin.masterlibrary.R;
import com.zalrelin.masterlibrary.SnapDumpActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler 
    {
	 	private Context ctx = null;
	    private StringWriter stackTrace = null;
	    private String cause = ""; 
	    private int PID = -1;
	    private BaseActivity mActivity = null;
	    
	    /**
	     * The context must be a BaseActivity, or the cast throws ClassCastException.
	     */
	    public ExceptionHandler(Context context) 
	    { 
	    	mActivity = (BaseActivity)context;
	    	ctx = context;
	    }

	    public void uncaughtException(Thread thread, Throwable exception) 
	    {
	    	PID = android.os.Process.myPid();
	        stackTrace = new StringWriter();
	        exception.printStackTrace(new PrintWriter(stackTrace));
	        //set a stack trace reference point
	        if (stackTrace.toString().toUpperCase(mActivity.getCommon().getLocale()).contains("CAUSE"))
	        {
	        	// The index is found in the upper-cased text and then used on the original text. A
	        	// trace containing "Caused by: java.io.IOException" is therefore kept from "Caused
	        	// by" onward, and the outer frames above it are dropped.
	        	int x = stackTrace.toString().toUpperCase(mActivity.getCommon().getLocale()).indexOf("CAUSE");
	        	// With PID 1234 this gives "1234 Caused by: ...".
	        	cause = String.valueOf(PID) + " " + stackTrace.toString().substring(x);
	        }
	        else
	        	cause = String.valueOf(PID) + " " + stackTrace.toString();
	        //limit stack trace data to 1000 characters
	        if (cause.length() > 1000) cause = cause.substring(0, 1000);
	        //log the crash data to sqlite
	        LocalDatabase db = new LocalDatabase(ctx);
			// Database failures are only logged, so the crash dialog still appears even when the
			// row can't be written. The finally block closes the database either way.
			try 
			{
				Calendar c = Calendar.getInstance(mActivity.getCommon().getLocale());	
				// The pattern gives a 19-character, 24-hour local timestamp.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = df.format(c.getTime());
				db.openDB();
				LocalDatabase.CrashLogTable tbl = db.getDataSource().getCrashLogTable();
				LocalDatabase.CrashLogTable.CrashItem crash = tbl.getCrashItem();
				crash.setSPDate(date);
				crash.setSPStackTrace(cause);
				tbl.Insert(crash);
			}
			catch (Exception e)  
			{
				Log.d ("UncaughtException", e.toString());
			}
			finally
			{
				db.closeDB();
			}
	        //show snapdump dialog
	    	showSnapDump();
	    }
	    
	    public void showSnapDump()
	    {
	    	boolean connectionError = false;
	    	String buf = ctx.getResources().getString(R.string.alert_fatal_error);
	    	buf = buf.replace("[appname]", ctx.getResources().getString(R.string.app_name));
	    	// Without a Common object, buf stays the generic alert and connectionError stays
	    	// false, so the flow goes to showException.
	    	if (mActivity.getCommon() != null)
	    	{
	    		// In debug mode the raw cause replaces the alert and the network check is skipped.
	    		if (mActivity.getCommonParams().getDebugOpt("DEBUG"))
		    		buf = cause;
		    	else
		    	{
		    		if (!mActivity.getCommon().checkNetworkConnectivity())
		    		{
		    			connectionError = true;
		    			buf += " " + ctx.getResources().getString(R.string.alert_network_connection);
		    		}
		    	}
	    	}
	    	// SnapDumpActivity is used whenever the network is reachable or the network check was
	    	// skipped.
	    	if (!connectionError)
	    		showException(buf);
			else
			{
				final String msg = buf;
				// the dying thread can't show a dialog: the activity's UI thread shows it
				mActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						new MsgBox()
						{
							//overriding the OK button onClick event for this instance
							public void onBtnClick(int which)
							{
								//closing the activity
								mActivity.finish();
							}
						}.Show(ctx, msg);
					}
				});
			}
	    }
	    
	    public void showException(String msg)
	    {
        	Intent intent = new Intent(ctx, SnapDumpActivity.class);
        	intent.putExtra("MESSAGE", msg);
        	intent.putExtra("STACKTRACE", cause);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        	mActivity.startActivity(intent);
        	// The process ends right after the launch request. The dying process does not continue
        	// past this point.
        	System.exit(0);
	    }
    }
