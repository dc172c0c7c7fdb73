/*
 * Builds rows from XML responses. get fetches through doHttpRequest, and this class's readEntry
 * replaces the base one, so each record element becomes an Item mapping field name to trimmed
 * text, appended to the shared ItemSet. Item then serves typed lookups by field name. It throws on
 * unknown names unless they end in _N, in which case it returns a default.
 */
package com.zalrelin.masterlibrary.dataobjects;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DTBuilder extends DTBase
{

	public DTBuilder(Context contextIn) 
	{
		super(contextIn);
	}  

	/**
	 * The cast holds for rows added by readEntry below; a row of any other ItemSetRecord type
	 * would throw ClassCastException.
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

	/**
	 * Unlike the base readEntry, a field name seen twice within one record aborts parsing with a
	 * RuntimeException instead of overwriting the first value.
	 */
	@Override
	public void readEntry(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		Item CurrentRecord = new Item();

		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{				
				try
				{
					String fName = parser.getName();
					if (CurrentRecord.contains(fName)) 
					{
						throw new RuntimeException(new Exception("Duplicate field name found: " + fName));
					}
					CurrentRecord.addItem(fName, readTag(parser)); 
				} 
				catch (Exception e) 
				{
					throw new RuntimeException(e);
				}
			}
		}

		super.getItemSet().add(CurrentRecord);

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
		 * A missing name throws unless it ends in _N, in which case null is returned. For a record
		 * without either field, get("Age_N") gives null while get("Age") throws.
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
		 * Converts through the value's text, so a stored "42" gives 42. Text that the numeric
		 * check rejects throws, and a missing _N field gives 0.
		 */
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
			   	else{assertFail("Field value is not numeric: "+retObj);}
			}
			else
			{ 
				if (checkForNullField(field) == false) assertFail(field);
			}
			return ret;
		}

		/**
		 * Same rules as getInt, parsed as a double, so "2.5" gives 2.5.
		 */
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
			   	else{assertFail("Field value is not numeric: "+retObj);}
			}
			else
			{ 
				if (checkForNullField(field) == false) assertFail(field);
			}
			return ret;
		}

		/**
		 * A stored null comes back as null. A missing _N field also gives null, and any other
		 * missing name throws.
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
		 * The text-to-boolean rule is left to Common; a missing _N field gives false.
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
			String ret = "";
			// Avoids producing the string "null" for a missing value.
			if (value == null) { ret = null; } else { ret = String.valueOf(value);}
			return ret;
		}

	}

}
