/*
 * Holds rows built from JSON. Objects arrive by injecting a string, a JSONObject or a URL's query
 * parameters, or through an HTTP GET. Every path hands objects to readEntry, an empty hook that
 * subclasses override to append ItemSetRecord rows to the shared ItemSet. parse also keeps the
 * last object as m_Json for getJson. post lets a DTInsertEX fill its JSON body through
 * setJsonFields, sends it, and returns the reply's success flag, with failures rethrown as
 * RuntimeException.
 */
package com.zalrelin.masterlibrary.dataobjects;

import android.content.Context;
import android.net.Uri;

import com.zalrelin.masterlibrary.BaseActivity;
import com.zalrelin.masterlibrary.commonclasses.Common;
import com.zalrelin.masterlibrary.commonclasses.WebInterface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DTJson
{
	private WebInterface webInterface = null;

	protected Context ctx = null;
	private ItemSet m_ItemSet = null;
	protected Common CMN = null;
	private JSONObject m_Json = null;

	protected enum fieldEnum
	{
		REC_CNT
	}

	public DTJson(Context contextIn)
	{
		init(contextIn);
	}

	/**
	 * init runs before inject, because readEntry overrides rely on the ItemSet and Common that
	 * init sets up.
	 */
	public DTJson(Context contextIn, String json)
	{
		init(contextIn);
        inject(json);
	}

	public DTJson(Context contextIn, JSONObject json)
	{
		init(contextIn);
        inject(json);
	}

	/**
	 * ctx must be a BaseActivity, or the cast throws ClassCastException.
	 */
	private void init(Context contextIn)
	{
		ctx = contextIn;
		m_ItemSet = new ItemSet();
		CMN = ((BaseActivity) ctx).getCommon();
		webInterface = new WebInterface(ctx);
	}

	public ItemSet getItemSet() 
	{
		return m_ItemSet;	    
	}

	public ItemSetRecord itemSet(int row) 
	{
		return m_ItemSet.get(row);
	}

	public ItemSet itemSet() 
	{
		return m_ItemSet;	    
	}

	public int count() 
	{
		return m_ItemSet.count();
	}

	public JSONObject getJson()
	{
		return m_Json;
	}

	/**
	 * A URL whose query is a=1&b=x becomes {"a":"1","b":"x"}, with every value as a string. Keys
	 * containing REQUESTVERIFICATIONTOKEN in any letter case are dropped, and a comma is written
	 * only before each kept key after the first. For a repeated key, getQueryParameter yields its
	 * first value. A URL with no query gives {}, which is still passed to readEntry.
	 */
	public void injectUrl(String url) 
	{
	    String sNewUrl = "{";
	    Set<String> vars = Uri.parse(url).getQueryParameterNames();
		int x = 0;
	    for (String key : vars) 
	    {
	    	if (key.toUpperCase(CMN.getLocale()).contains("REQUESTVERIFICATIONTOKEN") == false)
	    	{
				String val = Uri.parse(url).getQueryParameter(key);
				if (x > 0) sNewUrl += ",";
				sNewUrl += JSONObject.quote(key) + ":" + JSONObject.quote(val);
	    		x++;
	    	}
	    }
		sNewUrl += "}";
		inject(sNewUrl);
	}

	/**
	 * Wrapping the object in a one-element array reuses parse, so the object reaches readEntry and
	 * becomes m_Json.
	 */
	public void inject(JSONObject json)
	{
		// Add to an array and pass to the parse method
        try {
            JSONArray jsonArr = new JSONArray();
            jsonArr.put(json);

		    parse(jsonArr);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Text that does not start with [ is treated as a single object, so {"a":1} becomes [{"a":1}].
	 * Malformed text throws a RuntimeException that wraps the JSONException.
	 */
	public void inject(String jsonString)
	{
        String json = jsonString;
		if(!jsonString.startsWith("[") )
		{
			json = "[" + jsonString + "]";
		}

        try {
            JSONArray jsonArray = new JSONArray(json);
            parse(jsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

	private void parse(JSONArray jsonArray)
	{
		// Only the last object in the array is kept as m_Json.
		JSONObject json = null;
		// Every element must be an object; a number or nested array at any position throws. An
		// empty array never calls readEntry and leaves m_Json null.
		for (int x=0; x<=jsonArray.length() - 1; x++)
		{
			try
			{
				json = jsonArray.getJSONObject(x);
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			readEntry(json);
		}
		m_Json = json;
	}

	public void readEntry(JSONObject jsonObject)
	{
		// Method must be overridden in extending class.
	}

	/**
	 * Casts a value that has already been parsed; a non-String argument throws ClassCastException.
	 */
	public String readTag (Object field) throws Exception
	{
		return (String) field;
	}

	protected void get(String sUrl) 
	{
		// Method must be implemented in extending class (to call doHttpRequest)
	}

	/**
	 * setJsonFields must fill the body before it is posted, since the json object starts empty.
	 */
	protected boolean post(DTInsertEX exo)
	{
		exo = buildInsertEX(exo);
		return doHttpPost(exo.getUrl(), exo.getJson());
	}

	private DTInsertEX buildInsertEX(DTInsertEX exo)
	{
		exo.setJsonFields();
		return exo;
	}

	/**
	 * Unlike inject, the fetched object goes straight to readEntry without passing through parse,
	 * so m_Json keeps its previous value. The object is taken from the DTJsonBuilder that
	 * WebInterface returns.
	 */
	protected void doHttpRequest(String sUrl) 
	{
		DTJsonBuilder jb = null;
		try 
		{
			jb = webInterface.doHttpGetJSON(sUrl);

			if (jb == null)
			{
				Exception err = new Exception("Null InputStream returned from doHttpRequest" + System.getProperty ("line.separator") + sUrl);
				throw new RuntimeException(err);
			}
            readEntry(jb.getJson());
		} 
		catch (final Exception e) 
		{
            throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the reply's boolean success member. A null reply, a missing member or a transport
	 * error ends in a RuntimeException rather than false.
	 */
	protected boolean doHttpPost(String sUrl, JSONObject jParams)
	{
		try
		{
			JSONObject jsonRet = webInterface.doHttpPost(sUrl, jParams);

			if (jsonRet == null)
			{
				Exception err = new Exception("Null InputStream returned from doHttpRequest" + System.getProperty ("line.separator") + sUrl);
				throw new RuntimeException(err);
			}
            return jsonRet.getBoolean("success");
		}
		catch (final Exception e)
		{
            throw new RuntimeException(e);
		}
	}


    /**
     * Inner Classes
     *  ==============================================
     */
	protected class DTInsertEX 
	{
		/**
		 * post sends json to m_url after setJsonFields has had the chance to fill it from m_Item.
		 */
		private ItemSetRecord m_Item = null;
		private String m_url = "";
		JSONObject json = new JSONObject();

		DTInsertEX(ItemSetRecord Item, String url) 
		{
			m_Item = Item;
			m_url = url;
		}

		protected ItemSetRecord getItemSetRecord() 
		{
			return m_Item;
		}

		public void setValues(ItemSetRecord Item) 
		{
			m_Item = Item; 
		}

		protected String getFields() 
		{
			return "";
		}

		protected void setFieldDefaults() 
		{
			// Set to public in extending class if needed
		}

		protected void setJsonFields()
		{
			// Set to public in extending class.
		}

		protected JSONObject getJson() 
		{
			return json;
		}

		protected String getUrl() 
		{
			return m_url;
		}
	}

	public class ItemSetRecord 
	{	
		/**
		 * REC_CNT feeds count-only mode in ItemSet.count, while F_Name and F_Value hold one
		 * name-value pair that the typed getters below read.
		 */
		public int REC_CNT = 0;
		public String F_Name;
		public Object F_Value;

		private Field[] fields = null;
		private Class<?> mClass = null;

		protected void setChildClass(Class<?> childClass)
		{
			mClass = childClass;
			fields = mClass.getFields();
		}

		protected Field getField(String sField)
		{
			try
			{
		        return mClass.getDeclaredField(sField);
			}
			catch (final NoSuchFieldException e)
			{
				throw new RuntimeException(e);
			}
		}

		protected Field getSuperField(String sField) 
		{ 
			Field fld = null;
			try
			{
				sField = fieldEnum.valueOf(sField).name();
				fld = ItemSetRecord.class.getDeclaredField(sField);
			}
			catch (Exception e)
			{
				// Do nothing, just return null.
			}
			return fld;
		}

		/**
		 * Unboxes F_Value; a null or non-Boolean value is caught, and false is returned.
		 */
		public boolean getBoolean(String sFName)
		{
			boolean val = false;
			try
			{
				val = (Boolean) this.F_Value;
			}
			catch (final Exception e)
			{
				// Not a boolean, keep the default.
			}
			return val;
		}
		/**
		 * Unlike the other getters, this cast is not guarded, so a non-String F_Value throws
		 * ClassCastException, while null is returned as null.
		 */
		public String getString(String sFName)
		{
			return (String) this.F_Value;
		}
		/**
		 * Only an exact Integer cast succeeds. An Integer gives its value, while a Long, a Double
		 * or null gives 0.
		 */
		public int getInt(String sFName)
		{
			int val = 0;
			try
			{
				val = (Integer) this.F_Value;
			}
			catch (final Exception e)
			{
				// Not an integer, keep the default.
			}
			return val;
		}
		/**
		 * Needs a Double: an Integer F_Value such as 3 gives 0, not 3.
		 */
		public double getDbl(String sFName)
		{
			double val = 0;
			try
			{
				val = (Double) this.F_Value;
			}
			catch (final Exception e)
			{
				// Not a double, keep the default.
			}
			return val;
		}
	}

	public class ItemSet 
	{	
		@SuppressWarnings("unused")
		private int m_maxToGet = 0;
		@SuppressWarnings("unused")
		private boolean m_Distinct = false;
		private boolean m_CountOnly = false;

		private ArrayList<ItemSetRecord> m_itemSet = null;
		/**
		 * Distinct column names in first-seen order, added through addFieldName.
		 */
		private ArrayList<String> m_fieldNames = null;

		ItemSet()
		{
			m_itemSet = new ArrayList<ItemSetRecord>();
			m_fieldNames = new ArrayList<String>();
		}

		public ArrayList<ItemSetRecord> getList()
		{
			return m_itemSet;
		}

		protected void add(ItemSetRecord vs) 
		{	
			m_itemSet.add(vs);
		}

		protected void addFieldName(String sFName)
		{
			if (m_fieldNames.contains(sFName) == false)
			{
				m_fieldNames.add(sFName);
			}
		}

		/**
		 * Appends when the set is empty; otherwise replaces row 0 and leaves any later rows in
		 * place.
		 */
		protected void update(ItemSetRecord vs)
		{
			if (m_itemSet.size()==0)
				m_itemSet.add(vs);
			else
				m_itemSet.set(0, vs);
		}

		/**
		 * An index past the end appends at the end rather than at that index, so with two rows,
		 * index 5 makes the new row index 2. A negative index reaches set and throws
		 * IndexOutOfBoundsException.
		 */
		protected void update(int index, ItemSetRecord vs)
		{
		    if (m_itemSet.isEmpty() || index > m_itemSet.size() - 1)
			    m_itemSet.add(vs);
		    else
			    m_itemSet.set(index, vs);
		}

		protected void delete(int index) 
		{	
			m_itemSet.remove(index);
		}

		@SuppressWarnings("unused")
		protected ItemSetRecord ItemSet(int index) 
		{
			return m_itemSet.get(index);	    
		}

		protected void clearItemSet() 
		{
			m_itemSet.clear();
		}

		protected ItemSetRecord get(int row) 
		{
			return m_itemSet.get(row);	    
		}

		/**
		 * In count-only mode the total comes from row 0's REC_CNT, and an empty set throws;
		 * otherwise it is the list size.
		 */
		public int count() 
		{
			int rCnt;
			if (m_CountOnly == false) 
			{
				rCnt = m_itemSet.size();
			} 
			else 
			{
				if (m_itemSet.size() > 0) 
				{
					ItemSetRecord ic = ItemSet(0);
					rCnt = ic.REC_CNT;
				} 
				else 
				{
					throw new RuntimeException(new Exception("Cannot get record count on an empty ItemSet"));
				}
			}
			return rCnt;
		}

		public void setMaxToGet(int maxValue) 
		{
			m_maxToGet = maxValue;
		}

		public int getMaxToGet() {
			return m_maxToGet;
		}

		public void setDistinct(boolean distinct) {
			m_Distinct = distinct;
		}

		public boolean getDistinct() {
			return m_Distinct;
		}

		public void setCountOnly(boolean countonly) {
			m_CountOnly = countonly;
		}

		/**
		 * Returns the live list, not a copy.
		 */
		public ArrayList<String> getFieldNames() {
			return m_fieldNames;
		}
	}	    

}
