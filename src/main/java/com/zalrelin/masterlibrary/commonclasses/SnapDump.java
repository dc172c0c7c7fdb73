package com.zalrelin.masterlibrary.commonclasses;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalrelin.masterlibrary.BaseActivity;
import com.zalrelin.masterlibrary.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.json.JSONObject;

/**
 * Writes a text report of app, device and trace details, reads it back, Base64-encodes it and
 * posts it with the trace as JSON.
 */
public class SnapDump 
{
	private Context ctx = null;
	private String m_stackTrace = "";
	private String m_snapDate = "";
	private CommonParams mParams = null;
	private BaseActivity mActivity = null;
	
	public SnapDump(BaseActivity activity, String stackTrace, String snapDate)
	{
		m_stackTrace = stackTrace;
		m_snapDate = snapDate;
		mActivity = activity;
		mParams = mActivity.getCommonParams();
		ctx = mActivity;
	}
	
	public void sendReport()
	{
		Common cmn = mActivity.getCommon();
		WebInterface webInterface = new WebInterface(ctx);
		// Nothing is sent unless external storage is both readable and writable.
		if (cmn.isExternalStorageReadable() && cmn.isExternalStorageWritable())
		{
			File dumpfile = createSnapDumpTxtFile();
			//check if dump file has been created
			if (dumpfile!= null)
			{
				byte[] dumpbytes = readSnapDumpFile(dumpfile);
				if (dumpbytes != null)
				{
					try
					{ 
						//convert bytes to base64 string
						String encodedbytes = Base64.encodeToString(dumpbytes, Base64.DEFAULT);
						//create a JSON object
						JSONObject json = new JSONObject();
						//assemble the JSON object
						json.put("device", "android");
						json.put("stacktrace", m_stackTrace);
						json.put("file", encodedbytes);
						//send native HTTPPost
						webInterface.doHttpPost("snapdump", json);
					}
					catch (Exception e) { Log.d("SendReport", e.toString()); }
				}
			}
		}
	}
	
	private File createSnapDumpTxtFile()
	{
		String mytxt;
		// Colons are removed from the date, so a time part 09:15:00 becomes 091500 in the file
		// name.
		String dumpfile = "SnapDump-" + m_snapDate.replace(":", "") + ".txt";
		File myfile = null;
		try 
		{
			//get a reference to a local directory and create logs folder
			File dir = new File(mActivity.getFilesDir(), "logs");
			//ensure if the logs folder does not exists to create it
			dir.mkdirs();
			//get a reference to the specific text file
			myfile = new File(dir, dumpfile);
			//ensure if the log file has been created to delete it
			if (myfile.exists()) myfile.delete();
			//create a new file, it should not exists now since the above process delete it
			myfile.createNewFile();
			//process the file where / how to write to it
			BufferedWriter writer = new BufferedWriter(new FileWriter(myfile));
			
			//start writing the text
			writer.write("APPLICATION: Northwind Connect");
			writer.newLine();
			writer.write("DATE_TIME: " + m_snapDate);
			writer.newLine();
			mytxt = "SITE_ID: " + ctx.getResources().getString(R.string.app_name);
			writer.write(mytxt);
			writer.newLine();
			writer.write("TargetUrl: " + ctx.getResources().getString(R.string.target_url));
			writer.newLine();
			mytxt = "ACCOUNT_ID: " + mParams.getUserAccount();
			writer.write(mytxt);
			writer.newLine();
			//never write the real password into the report
			mytxt = "PASSWORD: ********";
			writer.write(mytxt);
			writer.newLine();
			mytxt = "DEVICE_INFO: " + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE + "/" + Build.BRAND;
			writer.write(mytxt);
			writer.newLine();
			writer.newLine();
			writer.write("ANDROID_VERSION: " + Build.VERSION.RELEASE + "/" + Build.VERSION.CODENAME);
			writer.newLine();
			writer.write("ANDROID_SDK: " + Build.VERSION.SDK_INT);
			writer.newLine();
			// Needs setPackageInfo to have been called; otherwise the exception is caught and no
			// file is returned.
			mytxt = "SOFTWARE_BUILD: " + Globals.getInstance().getPackageInfo().versionName;
			writer.write(mytxt);
			writer.newLine();
			writer.write("LOCALE: " +  ctx.getResources().getConfiguration().locale.getCountry() + "/" + ctx.getResources().getConfiguration().locale.getLanguage());
			writer.newLine();
			writer.newLine();
			writer.write(m_stackTrace);
			//dump the entire string into this file
			writer.flush();
			//close the file
			writer.close();
		}
		catch (Exception e) {myfile = null;} 
		// Any failure while writing gives null, so sendReport sends nothing.
		return myfile;
	}

	private byte[] readSnapDumpFile(File myfile)
	{
		byte[] b;
		byte[] bytes = null;
		
		b = new byte[(int) myfile.length()];
		try 
		{
			if (myfile.isFile())
			{
				if (myfile.exists())
				{
					FileInputStream fileIS = new FileInputStream(myfile);
					try 
					{
						fileIS.read(b, 0, (int) myfile.length());
						//delete this file when we are done with it
						myfile.delete();
						fileIS.close();
						bytes = b;
					} 
					catch (Exception e) {}
				}
			}
		} 
		catch (Exception e) {bytes = null;} 
		return bytes;
	}
}
