/*
 * Models metric detail entries, one record per tracked event, in both directions. readEntry turns
 * a response JSON object into an Item, converts each value by the field's declared type and
 * appends the record to the inherited item set, which count and itemSet read. To send, a DTInsert
 * wraps one Item, setJsonFields copies its public fields into the inherited JSON body, and post
 * hands the insert to the inherited post, with metrics/entry as the default path. MetricType
 * travels as the number from MetricTypes.value().
 */
package com.zalrelin.masterlibrary.dataobjects;

import android.content.Context;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class DTMetricsDtl extends DTJson {

    public enum fieldEnum
    {
        DetailID, Guid, UserAccount, Job, MetricType, MetricKey, MetricValue, MetricCount, EntryDate
    }



    /**
     * Event kinds. The number sent is val, while readEntry maps a number back by its position in
     * values(); the two agree only while the constants keep the order 0 to 5.
     */
    public enum MetricTypes {
        Login(0), Logout(1), Navigate(2), Item(3), Payment(4), Search(5);

        private int val = 0;
        int value() {return this.val;}

        private MetricTypes(int val) {
            this.val = val;
        }
    }

    public enum DeviceType {
        Phone(0), Tablet(1);

        private int val = 0;
        int value() {return this.val;}

        private DeviceType(int val) {
            this.val = val;
        }
    }

    /**
     * Detail record. Field names must match the fieldEnum constants and the JSON keys, because
     * both readEntry and setJsonFields work by name.
     */
    public class Item extends ItemSetRecord {
        public int DetailID;
        public String Guid;
        public String UserAccount;
        public int Job;
        public MetricTypes MetricType;
        public String MetricKey;
        public String MetricValue ;
        public int MetricCount;
        public String EntryDate ;

        public Item(){
            super.setChildClass(this.getClass());
        }
    }

    public DTMetricsDtl(Context ctx){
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
     * Each key must be a fieldEnum constant; otherwise valueOf throws, and the rethrown error
     * stops the record before it is added. Values pass through readTag and are converted by field
     * type, and EntryDate stays a String.
     */
    public void readEntry(JSONObject jobj)
    {
        DTMetricsDtl.Item CurrentRecord = new DTMetricsDtl.Item();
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
                            } else if (fld.getType().equals(MetricTypes.class)) {
                                int enumValue = Integer.valueOf(CMN.checkNumericString(readTag(value)));
                                // Example: "5" gives index 5, Search; any number above 5 throws.
                                MetricTypes valueType = MetricTypes.values()[enumValue];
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
     * Insert request for one Item; the single-argument constructor posts to metrics/entry.
     */
    public class DTInsert extends DTInsertEX {

        public DTInsert(Item record) {
            super(record, "metrics/entry");
        }

        public DTInsert(Item record, String path) {
            super(record, path);
        }

        /**
         * Fills the request JSON from the record's public fields. getFields also returns inherited
         * public fields, which is why names are filtered below.
         */
        protected void setJsonFields() {
            //read record fields, skipping server-generated ones
            Item record = (Item) super.getItemSetRecord();
            Class recordCls = record.getClass();
            String value = null;
            Field[] Flds = recordCls.getFields();
            try {
                for (Field f : Flds) {
                    // REC_CNT, EntryDate and DetailID never reach the body.
                    if ((f.getName().equals("REC_CNT")) || (f.getName().equals("EntryDate")) || (f.getName().equals("DetailID"))) {

                    } else {
                        if (f.getType() == MetricTypes.class) {
                            MetricTypes t = (MetricTypes) f.get(record);
                            // MetricType is sent as its number, so Payment becomes "4"; a null
                            // MetricType throws here and the error is rethrown.
                            value = String.valueOf(t.value());
                        } else if (f.getType() == String.class) {
                            value = (String) f.get(record);
                        } else if ((f.getType() == int.class) || (f.getType() == double.class)) {
                            value = String.valueOf(f.get(record));
                        } else if (f.getType() == boolean.class) {
                            boolean bool = CMN.checkBooleanString((String) f.get(record));
                            if (bool) value = "1";
                            else value = "0";
                        }
                        // With org.json, putting a null value removes the key, so a null String
                        // field such as an unset Guid is simply absent from the body.
                        super.getJson().put(f.getName(), value);
                    }
                }
            } catch (Exception err) {
                throw new RuntimeException(err);
            }
        }
    }
}
