package com.zalrelin.masterlibrary.commonclasses;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;

/**
 * Application subclass; getInstance returns null until onCreate has run.
 */
public class Globals extends Application {

    private static Globals mInstance;
	private CommonParams mParams = null;
    private PackageInfo mPackageInfo = null;
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
    	//CONVENTION use a hidden reference to access parameter values across the application
    	getCommonParams();
        mInstance = this;
    }

    public static Globals getInstance() {return mInstance;}
    
    //CONVENTION make the common params the default process control for the scope of this project.
    public CommonParams getCommonParams() 
    {
    	if (mParams == null) mParams = new CommonParams();
    	return mParams;
    }
    
    public void setCommonParams(CommonParams params)
    {
    	mParams = params;
    }
    
    //method to turn objects into strings for sharing states in CommonParams.java
	public String serializeParams(CommonParams cmn)
	{
		Gson gson = new Gson();
		try { return gson.toJson(cmn); }
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	//method to turn strings into objects for sharing states in CommonParams.java
	public CommonParams deserializeParams(String json) 
	{
		// A null string gives fresh default params; malformed JSON makes Gson throw.
		CommonParams params;
		if (json == null)
			params = new CommonParams();
		else 
		{
			Gson gson = new Gson();
			params = gson.fromJson(json, CommonParams.class);
		}
		return params;
    }
	
	public void setTargetUrl(String url)
	{
		mParams.setTargetUrl(url);
	}
	
	public String getTargetUrl()
	{
		return mParams.getTargetUrl();
	}
	
	public void setPackageInfo(PackageInfo value)
	{
      //this allows us to reference global attributes
    	mPackageInfo = value;
	}

    public PackageInfo getPackageInfo()
    {
    	return mPackageInfo;
    }
}
