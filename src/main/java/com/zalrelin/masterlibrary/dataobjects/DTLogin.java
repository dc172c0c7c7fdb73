/*
 * Performs a device login against the server and records the outcome in the activity's
 * CommonParams. doLogin takes the credentials from a request JSON object, and buildLoginUrl turns
 * them into an auth/login path with each value encrypted and URL-encoded. get hands that path to
 * the inherited HTTP request, and count and itemSet read the inherited item set, which readEntry
 * fills with one Item per response object. doLogin then checks the first record: on Success the
 * credentials and the returned account details are saved; otherwise they are cleared and the
 * server Message is returned. The Context must be a BaseActivity whose application is Globals.
 */
package com.zalrelin.masterlibrary.dataobjects;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zalrelin.masterlibrary.BaseActivity;
import com.zalrelin.masterlibrary.commonclasses.Common;
import com.zalrelin.masterlibrary.commonclasses.CommonParams;
import com.zalrelin.masterlibrary.commonclasses.Globals;
import com.zalrelin.masterlibrary.commonclasses.WebInterface;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class DTLogin extends DTJson {

    /**
     * Keys accepted in a response object. readEntry rejects any other key, since valueOf throws
     * and the error is rethrown, so one unexpected key stops the whole record.
     */
    public enum fieldEnum
    {
        Success, Message, MenuPath, DetailPath, ChangePasswordPath, Account, Name, email
    }

    /**
     * Names of the keys that doLogin reads from its request JSON.
     */
    public enum JSONfieldEnum
    {
        username, password, email, authType
    }

    /**
     * Login kinds. readEntry and doLogin turn a number into a constant by its position in
     * values(), which matches val here (0 Account, 1 Agent), so new constants must keep that
     * order.
     */
    public enum authLoginTypes {
        Account(0),
        Agent(1);

        private int val = 0;
        public int value() {return this.val;}

        private authLoginTypes(int auth) {
            this.val = auth;
        }
    }

    public DTLogin(Context ctx){
        super(ctx);
    }

    /**
     * Returns the record at position x cast to Item; this assumes the set holds only Items added
     * by readEntry.
     */
    public Item itemSet(int x) {
        return (Item) super.getItemSet().get(x);
    }

    public ItemSet itemSet()
    {
        return super.getItemSet();
    }

    public void get(String path)
    {
        super.doHttpRequest(path);
    }

    public int count()
    {
        return super.getItemSet().count();
    }

    /**
     * Builds one Item from a response object. Each key is checked against fieldEnum, its field is
     * found by name, and the value is passed through readTag and converted by the field's declared
     * type. The record is appended only after every key succeeds; any failure is rethrown as
     * RuntimeException and nothing is added.
     */
    public void readEntry(JSONObject jobj)
    {
        Item CurrentRecord = new Item();
        try {
            JSONArray jArray = jobj.names();
            for (int x = 0; x <= jArray.length() - 1; x++) {
                try {
                    String name = jArray.getString(x);
                    String value = jobj.getString(name);
                    Field fld = CurrentRecord.getField(fieldEnum.valueOf(name).name());
                    try {
                        if (fld != null)
                        {
                            if (fld.getType().equals(String.class)) {
                                fld.set(CurrentRecord, readTag(value));
                            } else if (fld.getType().equals(int.class)) {
                                fld.set(CurrentRecord, Integer.valueOf(CMN.checkNumericString(readTag(value))));
                            } else if (fld.getType().equals(double.class)) {
                                fld.set(CurrentRecord, Double.valueOf(CMN.checkNumericString(readTag(value))));
                            } else if (fld.getType().equals(boolean.class)) {
                                fld.set(CurrentRecord, CMN.checkBooleanString(readTag(value)));
                            } else if (fld.getType().equals(authLoginTypes.class)) {
                                // Example: a value of "1" gives index 1, so Agent; a number past
                                // the last constant throws and aborts the record.
                                int enumValue = Integer.valueOf(CMN.checkNumericString(readTag(value)));
                                authLoginTypes valueType = authLoginTypes.values()[enumValue];
                                fld.set(CurrentRecord, valueType);
                            }
                        }
                    }
                    catch (Exception err)
                    {
                        throw new RuntimeException(err);
                    }
                }
                catch (Exception err)
                {
                    throw new RuntimeException(err);
                }
            }
            super.getItemSet().add(CurrentRecord);
        }
        catch (Exception err)
        {
            throw new RuntimeException(err);
        }
    }

    /**
     * Returns null when login succeeded or when the response held no records, and the server
     * Message when the server reported failure. username and password are required, and a missing
     * one is rethrown as RuntimeException; email and authType are optional and default to "" and
     * Account.
     */
    public String doLogin(JSONObject json)
    {
        String error = null;
        String username = "", password="", email="";
        authLoginTypes logintype = authLoginTypes.Account;
        try {
           username = json.getString(JSONfieldEnum.username.name());
           password = json.getString(JSONfieldEnum.password.name());
            if (json.has("email"))
                email = json.getString(JSONfieldEnum.email.name());
            // authType is an index into values(), so 0 is Account and 1 is Agent; a larger number
            // throws and is rethrown.
            if (json.has(JSONfieldEnum.authType.name()))
                logintype = authLoginTypes.values()[json.getInt(JSONfieldEnum.authType.name())];
        }
        catch(Exception err)
        {
            throw new RuntimeException(err);
        }
        // ctx must be a BaseActivity or this cast throws.
        BaseActivity act = (BaseActivity)ctx;
        CommonParams params = act.getCommonParams();
        String url = buildLoginUrl(username, password, email);
        get(url);
        // With no records the params are left untouched and null is returned, the same result a
        // successful login gives.
        if (count() != 0)
        {
            try {
                // Only the first record is consulted. The saved account number and display name
                // come from the server; username, password, email and login kind come from the
                // request.
                if (itemSet(0).Success) {
                    //save user information
                    params.setUserAccount(username);
                    params.setPassword(password);
                    params.setAccountNumber(itemSet(0).Account);
                    params.setUserName(itemSet(0).Name);
                    params.setUserEmail(email);
                    params.setAuthLogin(logintype);
                } else {
                    // On failure the stored login is cleared and the kind is reset to Account, so
                    // no earlier session's values survive.
                    params.setUserAccount(null);
                    params.setPassword(null);
                    params.setAccountNumber(null);
                    params.setUserName(null);
                    params.setUserEmail("");
                    params.setAuthLogin(authLoginTypes.Account);
                    error = itemSet(0).Message;
                }
            } catch (Exception err) {
                throw new RuntimeException(err);
            }
        }
        return error;
    }

    /**
     * Produces a relative path, not a full URL. When acct and pass are both null, the bare path is
     * returned with no credentials and no version. Otherwise all three values are encrypted with
     * one EncryptionAES instance, URL-encoded and appended together with the app's version name.
     */
    public String buildLoginUrl(String acct, String pass, String email)
    {
        WebInterface web = new WebInterface(ctx);
        String path = "auth/login?device=1&json=1";
        Common cmn = new Common(ctx);
        BaseActivity act = (BaseActivity) ctx;
        Globals globals = (Globals)act.getApplication();
        PackageInfo info = globals.getPackageInfo();
        String version = info.versionName;
        // Encryption is skipped only when both are null; a single null value still goes through
        // encrypt.
        if ((acct == null) && (pass == null)){
            //leave path
        }
        else {
            //encrypt values and encode
            try
            {
                Common.EncryptionAES enc = cmn.encryptAES();
                acct = enc.encrypt(acct);
                pass = enc.encrypt(pass);
                email = enc.encrypt(email);
            }
            catch(Exception err)
            {
                throw new RuntimeException(err);
            }
            path = path + "&n1g=" + web.encodeUrlValue(acct) + "&dr0=" + web.encodeUrlValue(pass) + "&bp2=" + web.encodeUrlValue(email) + "&version=" + web.encodeUrlValue(version);
        }
        return path;

    }

    /**
     * Response record. readEntry fills its public fields by matching JSON key names to field
     * names, so these names must match the server's keys.
     */
    public class Item extends ItemSetRecord {
        public boolean Success;
        public String Message;
        public String MenuPath;
        public String DetailPath;
        public String ChangePasswordPath;
        public String Account;
        public String Name;
        public String Email;

        Item(){
            super.setChildClass(this.getClass());
        }
    }
}
