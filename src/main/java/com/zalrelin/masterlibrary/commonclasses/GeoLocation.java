package com.zalrelin.masterlibrary.commonclasses;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.zalrelin.masterlibrary.BaseActivity;

import java.util.List;

/**
 * Finds an address with the platform Geocoder and opens it in a map app through a geo: Uri.
 */
public class GeoLocation 
{
	private Context ctx = null;
	private Common CMN = null;
	private BaseActivity mActivity = null;
	
	public GeoLocation(Context context) 
	{
		ctx = context;
		mActivity = (BaseActivity)ctx;
		CMN = mActivity.getCommon();
	}
	
	/**
	 * Returns at most 5 matches, or null when the lookup throws.
	 */
	private List<Address> getGeoLocationAddress(String addressText)
	{
		Geocoder geocoder = new Geocoder(ctx, CMN.getLocale());
		List<Address> list = null;
		try 
		{
			list = geocoder.getFromLocationName(addressText, 5);
		} 
		catch (Exception e) 
		{
			System.out.print(e.toString());
		}
		return list;
	}
	
	/**
	 * Only addressText is used and location is ignored: "12 Oak St,Dayton" gives "geo:0,0?q=(12
	 * Oak St,Dayton)".
	 */
	private String buildGeoLocationString(Address location, String addressText) 
	{
		/* builds a geo Uri that looks up the place named by [String addressText].
		 * 
		 * geo:0,0
		 * 		generic geo mapping routine
		 * 
		 * ?q= - query parameter
		 * (" - where to start and where to end the place name lookup 
		 * ") - wraps [addressText] in ()
		 */
		return "geo:0,0?q=(" + addressText + ")";
	}
	
	public void getGeoLocation(final String address)
	{
		final String addr = address;
		BaseActivity act = new BaseActivity();
		//background task that resolves the address and opens the map view
		act.new SPTask(ctx)
		{
			List<Address> address;
			Address location = null;
			String geoLoc = "";
			
			//execute background task
			public boolean doBackgroundTask()
			{
				boolean rc = false;
				address = getGeoLocationAddress(addr);
				if (address != null)
				{
					if (address.size() != 0)
					{
						location = address.get(0);
						geoLoc = buildGeoLocationString(location, addr);
						rc = true;
					}
				}
				return rc;
			}
			
			//do postexecute post processor after BACKGROUND task finishes
			public void doPostTask(int result)
			{
				// The map opens only for result 1; doBackgroundTask returns false when the lookup
				// threw or found nothing.
				if (result == 1)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoLoc));
					CMN.startActivity(intent);
				}
			}
		}.execute();
	}
	
	/**
	 * Joins the trimmed non-blank parts with commas and no spaces: ("12 Oak St", " ", "OH",
	 * "44101") gives "12 Oak St,OH,44101". A null argument throws NullPointerException.
	 */
	public String formatGeoLocationAddress(String addressLine1, String city, String state, String zip)
	{
		String address = "";
		if (!addressLine1.trim().equals("")) address += addressLine1.trim();
		
		if (!city.trim().equals(""))
		{
			if (!address.equals(""))
				address += "," + city.trim();
			else
				address = city.trim();
		}
		
		if (!state.trim().equals(""))
		{
			if (!address.equals(""))
				address += "," + state.trim();
			else
				address = state.trim();
		}
		
		if (!zip.trim().equals(""))
		{
			if (!address.equals(""))
				address += "," + zip.trim();
			else
				address = zip.trim();
		}
		return address;
	}
}
