package com.zalrelin.masterlibrary.commonclasses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Registered by DocumentActivity for DownloadManager.ACTION_DOWNLOAD_COMPLETE; the document is
// downloaded by WebInterface, so a completed system download needs no further handling.
public class DownloadReceiver extends BroadcastReceiver
{
	/**
	 * onReceive runs on the main thread and must return quickly; keep any work added here short.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
