/*
 * Holds a single record with one path field and keeps it in the inherited item set. The record is
 * created once in the constructor and reused: each putEntry call sets a field on it by name and
 * then passes that same object to the item set's update.
 */
package com.zalrelin.masterlibrary.dataobjects;

import android.content.Context;

import java.lang.reflect.Field;

public class JsonDocument extends DTJson {

    public enum fieldEnum
    {
        path
    }

    public class Item extends ItemSetRecord {
        public String path;

        Item(){
            super.setChildClass(this.getClass());
        }
    }

    /**
     * The one record that every putEntry writes to; nothing replaces it after the constructor.
     */
    private Item CurrentRecord = null;

    public JsonDocument(Context ctx){
        super(ctx);
        CurrentRecord = new Item();
    }

    public Item itemSet(int x) {
        return (Item) super.getItemSet().get(x);
    }

    public ItemSet itemSet()
    {
        return super.getItemSet();
    }

    public int count()
    {
        return super.getItemSet().count();
    }

    /**
     * Unlike readEntry in the other record classes, an unknown name is ignored rather than
     * rejected: fld stays null and nothing is set, but update still runs with the unchanged
     * record. Example: putEntry("path", "menu") sets path to "menu", while putEntry("other", "x")
     * changes nothing.
     */
    public void putEntry(String name, String value)
    {
        Field fld = null;
        for (JsonDocument.fieldEnum f : JsonDocument.fieldEnum.values())
            if (f.name().equals(name)) fld = CurrentRecord.getField(f.name());
        if (fld != null)
        {
            try {
                if (fld.getType().equals(String.class)) {
                    fld.set(CurrentRecord, value);
                } else if (fld.getType().equals(int.class)) {
                    fld.set(CurrentRecord, Integer.valueOf(CMN.checkNumericString(value)));
                } else if (fld.getType().equals(double.class)) {
                    fld.set(CurrentRecord, Double.valueOf(CMN.checkNumericString(value)));
                } else if (fld.getType().equals(boolean.class)) {
                    fld.set(CurrentRecord, CMN.checkBooleanString(value));
                }
            }
            catch (Exception err)
            {
                throw new RuntimeException(err);
            }
        }
        super.getItemSet().update(CurrentRecord);
    }

}
