/*
 * Gathers helpers that need a context which must be a BaseActivity. They check network and
 * external storage, normalise numeric and boolean strings, start activities through that activity
 * and post login metrics. They also encrypt strings with AES.
 */
package com.zalrelin.masterlibrary.commonclasses;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;

import com.zalrelin.masterlibrary.BaseActivity;
import com.zalrelin.masterlibrary.dataobjects.DTMetricsDtl;
import com.zalrelin.masterlibrary.dataobjects.DTMetricsHdr;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Common
{
	// Request codes of the activities this app starts for a result
	public enum ActivityResults
	{
		/**
		 * Distinct request codes from 100 to 107; value() is passed to startActivityForResult and
		 * matched when the result comes back.
		 */
		LOGIN_RESULT(100),
		EULA_RESULT(101),
		ITEMDETAIL_RESULT(102),
		MODALDETAIL_RESULT(103),
		UPDATEPASSWORD_RESULT(104),
		SCAN_RESULT(105),
		SIGNATURE_RESULT(106),
		FILE_SHARE_RESULT(107);

		private int val;
		public int value() {return val;}
		ActivityResults(int value) {val = value;}
	}

	private Context ctx = null;
	private BaseActivity mActivity = null;

	public Common(Context context)
	{
		ctx = context;
		// The cast throws ClassCastException for any context that is not a BaseActivity, such as
		// the application context.
		mActivity = (BaseActivity)context;
	}

	public Locale getLocale()
	{
		return Locale.getDefault();
	}

	public String removeLeadingSlash(String value)
	{
		// Only one slash is removed, so "//a" becomes "/a"; null comes back as null.
		return (value != null && value.startsWith("/")) ? value.substring(1) : value;
	}

	public boolean checkNetworkConnectivity()
	{
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	public boolean isExternalStorageReadable()
	{
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as readable here, but only MEDIA_MOUNTED counts as writable
		// below.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public boolean isExternalStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public void startActivity(Intent intent)
	{
		mActivity.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode)
	{
		mActivity.startActivityForResult(intent, requestCode);
	}

	public boolean isNumeric(String value)
	{
		// parseDouble allows surrounding spaces and forms such as "1e3" or "NaN"; null or "" throw
		// and give false.
		try {Double.parseDouble(value); return true;}
		catch (Exception e) {return false;}
	}

	// a value that Integer.valueOf or Double.valueOf can read: blank or not numeric is 0
	public String checkNumericString(String value)
	{
		// For example, " 12 " gives "12", while "abc", "" or null give "0".
		return isNumeric(value) ? value.trim() : "0";
	}

	public boolean checkBooleanString(String value)
	{
		if (value == null) return false;
		// ROOT keeps the lowercasing the same on every device locale; " Yes " gives true, while
		// "no", "0" or null give false.
		String v = value.trim().toLowerCase(Locale.ROOT);
		return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("y");
	}

	public EncryptionAES encryptAES()
	{
		return new EncryptionAES();
	}

	// posts the device header and a Login entry to the server's metrics after a login
	public void doLoginMetrics()
	{
		// The header item is posted as new Item() leaves it, and the Login entry follows in a
		// separate post keyed by user name with an empty value.
		CommonParams params = mActivity.getCommonParams();

		DTMetricsHdr metricsHdr = new DTMetricsHdr(ctx);
		DTMetricsHdr.Item hdr = metricsHdr.new Item();
		metricsHdr.post(metricsHdr.new DTInsert(hdr));

		DTMetricsDtl metricsDtl = new DTMetricsDtl(ctx);
		DTMetricsDtl.Item item = metricsDtl.new Item();
		item.Guid = params.getUUID();
		item.UserAccount = params.getAccountNumber();
		item.MetricKey = params.getUserName();
		item.MetricType = DTMetricsDtl.MetricTypes.Login;
		item.MetricValue = "";
		metricsDtl.post(metricsDtl.new DTInsert(item));
	}

	// AES (CBC, PKCS5) with the key and IV the server shares; the result is base64
	public class EncryptionAES
	{
		private static final String KEY = "Spr8ceProL1nkK3y";
		private static final String IV = "Spr8ceProL1nkIV0";

		/**
		 * A new Cipher is made on each call, so calls share no cipher state. Null is encrypted as
		 * "", and even that yields one 16-byte padding block, which is 24 base64 characters. The
		 * key's byte length sets the AES key size (16, 24 or 32 bytes), and a CBC IV must be 16
		 * bytes.
		 */
		public String encrypt(String value) throws Exception
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
			return Base64.encodeToString(cipher.doFinal((value == null ? "" : value).getBytes("UTF-8")), Base64.NO_WRAP);
		}
	}
}
