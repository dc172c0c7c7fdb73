/*
 * Plain getters and setters over the session and user values. The field defaults describe a first
 * run: firstUse true, Account login, an empty email and EULA version, and no debug options.
 * Nothing is validated, so callers set whatever they read.
 */
package com.zalrelin.masterlibrary.commonclasses;

import com.zalrelin.masterlibrary.dataobjects.DTLogin;

import java.util.Arrays;

// The state Globals keeps for the whole app; Gson serialises it into the saved instance state.
public class CommonParams
{
	private String targetUrl = null;
	private String uuid = null;
	private String userAccount = null;
	private String password = null;
	private String userEmail = "";
	/**
	 * Account is the login type until a login sets another.
	 */
	private DTLogin.authLoginTypes authLogin = DTLogin.authLoginTypes.Account;
	private boolean firstUse = true;
	private String eulaVersion = "";
	private boolean isPhone = true;
	private String accountNumber = null;
	private String userName = null;
	/**
	 * An empty array rather than null lets getDebugOpt work before setDebugOpts; passing null to
	 * setDebugOpts makes getDebugOpt throw.
	 */
	private String[] debugOpts = new String[0];

	public String getTargetUrl() {return targetUrl;}
	public void setTargetUrl(String value) {targetUrl = value;}

	public String getUUID() {return uuid;}
	public void setUUID(String value) {uuid = value;}

	public String getUserAccount() {return userAccount;}
	public void setUserAccount(String value) {userAccount = value;}

	public String getPassword() {return password;}
	public void setPassword(String value) {password = value;}

	public String getUserEmail() {return userEmail;}
	public void setUserEmail(String value) {userEmail = value;}

	public DTLogin.authLoginTypes getAuthLogin() {return authLogin;}
	public void setAuthLogin(DTLogin.authLoginTypes value) {authLogin = value;}

	public boolean getFirstUse() {return firstUse;}
	public void setFirstUse(boolean value) {firstUse = value;}

	public String getEulaVersion() {return eulaVersion;}
	public void setEulaVersion(String value) {eulaVersion = value;}

	public boolean getIsPhone() {return isPhone;}
	public void setIsPhone(boolean value) {isPhone = value;}

	public String getAccountNumber() {return accountNumber;}
	public void setAccountNumber(String value) {accountNumber = value;}

	public String getUserName() {return userName;}
	public void setUserName(String value) {userName = value;}

	public void setDebugOpts(String[] value) {debugOpts = value;}
	/**
	 * A case-sensitive exact match: with {"log"}, "log" gives true and "LOG" gives false.
	 */
	public boolean getDebugOpt(String name) {return Arrays.asList(debugOpts).contains(name);}
}
