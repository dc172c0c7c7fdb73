/*
 * Turns JSON objects into rows that map field name to text. Whether an object arrives by injection
 * or through get's HTTP fetch, readEntry copies every member into a new Item and appends it to the
 * shared ItemSet. Item answers typed lookups by name and throws on unknown names unless they end
 * in _N. It overrides the base getInt and getDbl to read from its own map instead of F_Value.
 */
package com.zalrelin.masterlibrary.dataobjects;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DTJsonBuilder extends DTJson
{

	public DTJsonBuilder(Context contextIn) 
	{
		super(contextIn);
	}  

	public DTJsonBuilder(Context contextIn, String json)
	{
		super(contextIn, json);
	}

	public DTJsonBuilder(Context contextIn, JSONObject json)
	{
		super(contextIn, json);
	}

	/**
	 * The cast holds for rows appended by readEntry below; any other ItemSetRecord type would
	 * throw ClassCastException.
	 */
	@Override
	public Item itemSet(int row) 
	{
		return (Item)super.getItemSet().get(row);
	}

	@Override
	public ItemSet itemSet() 
	{
		return super.getItemSet();	    
	}

	@Override
	public int count() 
	{
		return super.getItemSet().count();
	}

	@Override
	public void get(String url) 
	{
		super.doHttpRequest(url);
	}


	@Override
	public void readEntry(JSONObject jsonObject) 
	{
		Item newRecord = new Item();

		// Get all the names in the json (null when the object is empty)
		JSONArray jsonArr = jsonObject.names();
		// An object with no members still yields one Item with no fields.
		int len = jsonArr == null ? 0 : jsonArr.length();
		for (int x = 0; x<=len - 1; x++) 
		{
			try
			{
				String fName = jsonArr.getString(x);
				// A JSON null is stored as Java null. getString gives text for every other value,
				// so 5 becomes "5", true becomes "true", and a nested object becomes its JSON
				// text. Member names in one object are unique, so no duplicate check is needed
				// here.
				String value = jsonObject.isNull(fName) ? null : jsonObject.getString(fName);
				newRecord.addItem(fName, value);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		super.getItemSet().add(newRecord);

	}


	public class Item extends ItemSetRecord
	{
		private HashMap<String, Object> fields = new HashMap<String, Object>();

		/**
		 * Registers Item as the reflected class, so getField looks up Item's own declared members.
		 */
		Item()
		{
			super.setChildClass(getClass());
		}

		protected void addItem(String name, Object value)
		{
			fields.put(name, value);
		}

		/**
		 * A missing name throws unless it ends in _N, in which case null is returned.
		 */
		public Object get(String field)
		{
			Object ret = null;
			if (fields.containsKey(field))
			{
				ret = fields.get(field);
			}
			else
			{
				if (checkForNullField(field) == false) assertFail(field);
			}
			return ret;
		}

		public boolean contains(String field)
		{
			return fields.containsKey(field);
		}

		/**
		 * Values are stored as strings, so "42" parses to 42. A stored null from a JSON null
		 * returns 0 instead of failing when the numeric check rejects its text.
		 */
		@Override
		public int getInt(String field)
		{
			int ret = 0;
			if (fields.containsKey(field)) 
			{
			  	Object retObj = fields.get(field);
			   	if (CMN.isNumeric(String.valueOf(retObj)))
			   	{
			   		ret = Integer.valueOf(String.valueOf(retObj));
			   	}
				else if (retObj != null) {assertFail("Field value is not numeric: "+retObj);}
			}
			else
			{ 
				if (checkForNullField(field) == false) assertFail(field);
			}
			return ret;
		}

		/**
		 * Same rules as getInt, parsed as a double, so "2.5" gives 2.5 and a stored null gives 0.
		 */
		@Override
		public double getDbl(String field)
		{
			double ret = 0;
			if (fields.containsKey(field)) 
			{
			  	Object retObj = fields.get(field);
			   	if (CMN.isNumeric(String.valueOf(retObj)))
			   	{
			   		ret = Double.valueOf(String.valueOf(retObj));
			   	}
				else if (retObj != null) {assertFail("Field value is not numeric: "+retObj);}
			}
			else
			{ 
				if (checkForNullField(field) == false) assertFail(field);
			}
			return ret;
		}

		/**
		 * A JSON null comes back as null. A missing name throws unless it ends in _N.
		 */
		public String getStr(String field)
		{
			String ret = null;
			if (fields.containsKey(field)) 
			{
			  	ret = checkNullString(fields.get(field));
			}
			else
			{ 
				if (checkForNullField(field) == false)
				{
					assertFail(field);
					ret = "";
				}
			}
			return ret;
		}

		/**
		 * Boolean members arrive here as text such as "true", and Common decides how that text
		 * maps to a boolean. A missing _N field gives false.
		 */
		public boolean getBool(String field)
		{
			boolean ret = false;
			if (fields.containsKey(field)) 
			{
			   	ret = CMN.checkBooleanString(String.valueOf(fields.get(field)));
			}
			else
			{ 
				if (checkForNullField(field) == false) assertFail(field);
			}
			return ret;
		}

		private void assertFail(String field)
		{
			throw new RuntimeException(new Exception("Field " + field + " does not exist in ItemSet"));
		}

		private boolean checkForNullField(String field)
		{
			// If we return true then the field name will return null. If false then assert fail will be called.
			boolean chk = false;
			if (field.endsWith("_N")) chk = true;	// For the testing of null fields.
			return chk;
		}

		private String checkNullString(Object value)
		{
			String ret;
			// Avoids producing the string "null" for a missing value.
			if (value == null) { ret = null; } else { ret = String.valueOf(value);}
			return ret;
		}

	}

}
