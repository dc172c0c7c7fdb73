/*
 * Models the metrics device header: the app version, platform, OS, hardware and locale a session
 * runs on. Every new Item fills itself with defaults from the activity's CommonParams, the Globals
 * package info, android.os.Build and the current locale. Records built locally and records parsed
 * by readEntry therefore both start out describing the current device. readEntry then overwrites
 * the fields whose keys appear in the response, and a DTInsert serializes an Item into the
 * inherited JSON body for post, by default to metrics/device. Both enums travel as their val
 * numbers.
 */
package com.zalrelin.masterlibrary.dataobjects;

import android.content.Context;
import android.os.Build;

import com.zalrelin.masterlibrary.BaseActivity;
import com.zalrelin.masterlibrary.commonclasses.CommonParams;
import com.zalrelin.masterlibrary.commonclasses.Globals;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class DTMetricsHdr extends DTJson {

    public enum fieldEnum
    {
        Guid, UserAccount, AppVersion, MetricsID, EntryDate, LastDate, Platform, OSVersion, DeviceType, DeviceMnfr, DeviceModel, DeviceName, DeviceBrand, CountryCode, Language
    }

    /**
     * Sent as val, but readEntry maps a number back by its position in values(), so the order 0
     * Android, 1 IOS must be kept.
     */
    public enum Platforms {
        Android(0), IOS(1);

        private int val = 0;
        public int value() {return this.val;}

        private Platforms(int val) {
            this.val = val;
        }
    }

    /**
     * Same mapping rule as Platforms: 0 is Phone and 1 is Tablet.
     */
    public enum DeviceTypes {
        Phone(0), Tablet(1);

        private int val = 0;
        public int value() {return this.val;}

        private DeviceTypes(int val) {
            this.val = val;
        }
    }

    /**
     * Inner, non-static class, so it uses ctx and CMN from the enclosing DTMetricsHdr. Field names
     * must match fieldEnum and the JSON keys.
     */
    public class Item extends ItemSetRecord {
        public String Guid;
        public String UserAccount;
        public String AppVersion;
        public int MetricsID;
        public String EntryDate;
        public String LastDate ;
        public Platforms Platform;
        public String OSVersion;
        public DeviceTypes DeviceType;
        public String DeviceMnfr;
        public String DeviceModel;
        public String DeviceName ;
        public String DeviceBrand;
        public String CountryCode;
        public String Language;

        /**
         * Defaults are set in the constructor, before any JSON is applied, so fields missing from
         * a response keep this device's values instead of null.
         */
        public Item(){

            super.setChildClass(this.getClass());
            setDefaultValues();
        }

        /**
         * ctx must be a BaseActivity or the cast throws. MetricsID, EntryDate and LastDate are not
         * set here and stay 0 or null.
         */
        public void setDefaultValues()
        {
            //set default values
            BaseActivity act = (BaseActivity)ctx;
            CommonParams params = act.getCommonParams();
            Guid = params.getUUID();
            UserAccount = params.getUserAccount();
            AppVersion = Globals.getInstance().getPackageInfo().versionName;
            Platform = Platforms.Android;
            OSVersion = Build.VERSION.RELEASE ;
            // getIsPhone alone decides the type; any device that is not a phone is reported as
            // Tablet.
            if (params.getIsPhone()){
                DeviceType = DeviceTypes.Phone;
            }
            else
            {
                DeviceType = DeviceTypes.Tablet;
            }
            DeviceMnfr = Build.MANUFACTURER;
            DeviceModel = Build.MODEL;
            DeviceName = Build.DEVICE ;
            DeviceBrand = Build.BRAND;
            // Country and language both come from the locale returned by CMN.getLocale().
            CountryCode = CMN.getLocale().getCountry();
            Language = CMN.getLocale().getLanguage();
        }

    }

    public DTMetricsHdr(Context ctx){
        super(ctx);
    }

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

    public boolean post(DTInsertEX clss){ return super.post(clss);}

    public int count()
    {
        return super.getItemSet().count();
    }

    /**
     * Same rule as the other record readers: any key outside fieldEnum throws, and nothing is
     * added. Known keys overwrite the defaults set by the Item constructor, converted by field
     * type.
     */
    public void readEntry(JSONObject jobj)
    {
        DTMetricsHdr.Item CurrentRecord = new DTMetricsHdr.Item();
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
                            } else if (fld.getType().equals(Platforms.class)) {
                                int enumValue = Integer.valueOf(CMN.checkNumericString(readTag(value)));
                                // Example: "1" gives IOS, and in the DeviceTypes branch "0" gives
                                // Phone; an index past the last constant throws.
                                Platforms valueType = Platforms.values()[enumValue];
                                fld.set(CurrentRecord, valueType);
                            } else if (fld.getType().equals(DeviceTypes.class)) {
                                int enumValue = Integer.valueOf(CMN.checkNumericString(readTag(value)));
                                DeviceTypes valueType = DeviceTypes.values()[enumValue];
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
     * Insert request for one Item; the single-argument constructor posts to metrics/device.
     */
    public class DTInsert extends DTInsertEX {

        public DTInsert(Item record) {
            super(record, "metrics/device");
        }

        public DTInsert(Item record, String path) {
            super(record, path);
        }

        /**
         * Unlike the detail insert, only REC_CNT is skipped. MetricsID goes out as a number string
         * ("0" when unset), and EntryDate and LastDate are sent whenever they are not null.
         */
        protected void setJsonFields() throws RuntimeException {
            //read record fields
            Item record = (Item) super.getItemSetRecord();
            Class recordCls = record.getClass();
            String value = null;
            Field[] Flds = recordCls.getFields();
            try {
                for (Field f : Flds) {
                    if (f.getName().equals("REC_CNT")) {

                    } else {
                        if (f.getType() == Platforms.class) {
                            Platforms p = (Platforms) f.get(record);
                            // Enums are sent as their numbers, so Android becomes "0" and Tablet
                            // "1"; a null enum field throws here and is rethrown.
                            value = String.valueOf(p.value());
                        } else if (f.getType() == DeviceTypes.class) {
                            DeviceTypes d = (DeviceTypes) f.get(record);
                            value = String.valueOf(d.value());
                        } else if (f.getType() == String.class) {
                            value = (String) f.get(record);
                        } else if ((f.getType() == int.class) || (f.getType() == double.class)) {
                            value = String.valueOf(f.get(record));
                        } else if (f.getType() == boolean.class) {
                            boolean bool = CMN.checkBooleanString((String) f.get(record));
                            if (bool) {
                                value = "1";
                            }
                            else {
                                value = "0";
                            }
                        }
                        // Under org.json a null value removes the key, so unset Strings such as
                        // LastDate are left out.
                        super.getJson().put(f.getName(), value);
                    }
                }
            } catch (Exception err) {
                throw new RuntimeException(err);
            }
        }
    }
}
