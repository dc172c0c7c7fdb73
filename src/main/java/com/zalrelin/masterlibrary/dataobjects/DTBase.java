/*
 * Fetches records over HTTP and turns the XML response into in-memory rows. A subclass's get calls
 * doHttpRequest, which fetches text through WebInterface and passes it through readStream and
 * parseInputStream to readFeed. Each matching element goes to readEntry: the base version stores a
 * JSONObject in m_Results, and subclasses override it to build ItemSetRecord rows in the shared
 * ItemSet. post lets a DTInsertEX fill its JSON body through setJsonFields, sends it, and returns
 * the reply's success flag. Failures along any of these paths come back as RuntimeException.
 */
package com.zalrelin.masterlibrary.dataobjects;

import android.content.Context;
import android.util.Xml;

import com.zalrelin.masterlibrary.BaseActivity;
import com.zalrelin.masterlibrary.commonclasses.Common;
import com.zalrelin.masterlibrary.commonclasses.WebInterface;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DTBase
{
	private WebInterface webInterface = null;

	protected Context ctx = null;
	/**
	 * Rows built by subclasses; every accessor below reads this same instance.
	 */
	private ItemSet m_ItemSet = null;
	@SuppressWarnings("unused")
	protected Common CMN = null;
	/**
	 * Filled only by the base readEntry, with one JSONObject per record element and each field's
	 * text stored as a string value.
	 */
	private 	ArrayList<JSONObject> m_Results = new ArrayList<JSONObject>();

	protected enum fieldEnum 
	{
        REC_CNT
	}

	/**
	 * The context must be a BaseActivity, because the cast used for the Common lookup throws
	 * ClassCastException otherwise.
	 */
	public DTBase(Context contextIn) 
	{
		ctx = contextIn;
		webInterface = new WebInterface(ctx);
		m_ItemSet = new ItemSet();
		CMN = ((BaseActivity) ctx).getCommon();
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

	protected void get(String sUrl) 
	{
		// Method must be implemented in extending class (to call doHttpRequest)
	}

	/**
	 * A null body becomes a RuntimeException. The catch below wraps that exception once more, so
	 * the URL ends up deeper in the cause chain.
	 */
	protected void doHttpRequest(String sUrl) 
	{
		String xmlString = null;
		try 
		{
	        xmlString = webInterface.doHttpGet(sUrl);

			if (xmlString == null)
			{
				Exception err = new Exception("Null InputStream returned from doHttpRequest" + System.getProperty ("line.separator") + sUrl);
				throw new RuntimeException(err);
			}
            readStream(xmlString);
		} 
		catch (final Exception e) 
		{
            throw new RuntimeException(e);
		}
	}

	protected void doHttpRequestJson(String sUrl) 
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
            readStream(jb.getJson());
		} 
		catch (final Exception e) 
		{
            throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the boolean success member of the JSON reply. A null reply, a missing success member
	 * or any transport error ends in a RuntimeException rather than false.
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
	 * setJsonFields must run first. The json object starts empty, and this hook is the only thing
	 * here that fills it before getJson is posted.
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

	private void readStream(JSONObject jsonObj) 
	{
		try 
		{
			JSONArray jfldArr = jsonObj.names();
			int x = 0;
			for (x=0; x<=jfldArr.length() - 1; x++) 
			{
				try 
				{
					readJsonEntry(jsonObj);
				} 
				catch (Exception e) 
				{
					throw new RuntimeException(e);
				}
			}
		} 
		catch (Exception e) 
		{
	        throw new RuntimeException(e);
		}
	}

	private void readStream(String strResponse) 
	{
		try {
			xmlParseQuick(strResponse);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    /**
     *  ==============================================
     *                  XML
     *  ==============================================
     *
     *
     * @param strResponse
     * @throws Exception
     */
	public void xmlParseQuick(String strResponse)  throws Exception
	{
        parseInputStream(strResponse);
    }

	/**
	 * With namespace processing off, prefixed tag names reach readFeed as plain text such as
	 * a:Name. The finally block closes the StringReader even when parsing throws.
	 */
	public void parseInputStream(String strResponse)throws XmlPullParserException, IOException
	{
		StringReader reader = null;
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			reader = new StringReader(strResponse);
			parser.setInput(reader);
			this.readFeed(parser, "SPAuthResponse");
		}finally
		{
			if(reader!=null) reader.close();
		}
	}

	/**
	 * Only elements met at the level being walked are compared with tagName. Any other element is
	 * skipped with all its children, so a matching element nested inside a non-matching one is
	 * never read. For example, a root element named SPAuthResponse gives one readEntry call, while
	 * a root with another name gives none.
	 */
	private void readFeed (XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
	{
		while (parser.next() != XmlPullParser.END_DOCUMENT)
		{
			if(parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if (name.equals(tagName)) {
					readEntry(parser);
				} else {
					skip(parser);
				}
			}
		}
	}

	/**
	 * Relies on readTag leaving the parser on each field's END_TAG, so the next END_TAG this loop
	 * sees is the record's own closing tag. Each value is stored as trimmed text, and a repeated
	 * field name overwrites the earlier value.
	 */
	public void readEntry(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		JSONObject jsonObj = new JSONObject();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if(parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				try {
					jsonObj.put(name, String.valueOf(readTag(parser)));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

		}
		m_Results.add(jsonObj);
	}

	public void readJsonEntry(JSONObject jObj) 
	{
		// Method should be overridden in extending class
	}

	/**
	 * A null from readText is turned into an empty string, so callers get a trimmed, non-null
	 * value.
	 */
	public String readTag (XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String title = readText(parser);
		if (title == null) {title = "";}
		return title.trim();
	} 

	/**
	 * Casts a value that has already been parsed; a non-String argument throws ClassCastException.
	 */
	public String readTag (Object field) throws Exception
	{
		return (String) field;
	}

	// Extracts the text value of the current tag.
	private String readText (XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// For <Name> Bob </Name> with the parser on START_TAG Name, next() gives TEXT, the result
		// is Bob, and nextTag() moves onto END_TAG Name. For an empty element, next() already
		// returns that END_TAG, so an empty string comes back with the parser in the same place.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText().trim();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Precondition: the parser sits on a START_TAG. depth counts open elements, so for
	 * <a><b/>text</a> it goes 1, 2 (b opens), 1 (b closes), 0 (a closes). That leaves the parser
	 * on a's END_TAG, and text events never change depth.
	 */
	public void skip (XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		if (parser.getEventType() != XmlPullParser.START_TAG)
		{
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0)
		{
			switch (parser.next())
			{
			case XmlPullParser.END_TAG:depth--;break;
			case XmlPullParser.START_TAG:depth++;break;
			}
		}
	}

    /**
     *  ==============================================
     *                  Inner classes
     *  ==============================================
     */

	protected class DTInsertEX 
	{
		/**
		 * post sends json to m_url after setJsonFields has had the chance to copy values from
		 * m_Item into it.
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
			// Set to public in extending class if needed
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
		 * The total that ItemSet.count reports in count-only mode, read from the first row.
		 */
		public int REC_CNT = 0;

		private Field[] fields = null;
		private Class<?> mClass = null;

		ItemSetRecord() 
		{
			// Constructor method, blank but necessary.
		}

		/**
		 * Must be called before getField, which otherwise throws NullPointerException on the null
		 * mClass. Item in the builder subclass calls it from its constructor.
		 */
		protected void setChildClass(Class<?> childClass) 
		{
			mClass = childClass;
			fields = mClass.getFields();
		}

		/**
		 * getDeclaredField searches only the class given to setChildClass, not its superclasses,
		 * so REC_CNT is reached through getSuperField instead. An unknown name throws a
		 * RuntimeException.
		 */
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

		/**
		 * Only names listed in fieldEnum resolve, which is currently just REC_CNT. Any other name
		 * makes valueOf throw IllegalArgumentException; that exception is swallowed and null is
		 * returned.
		 */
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
	}

	public class ItemSet 
	{	
		@SuppressWarnings("unused")
		private int m_maxToGet = 0;
		@SuppressWarnings("unused")
		private boolean m_Distinct = false;
		/**
		 * Switches count() from the list size to the REC_CNT carried by row 0.
		 */
		private boolean m_CountOnly = false;

		private ArrayList<ItemSetRecord> m_itemSet = null;

		ItemSet()
		{
			m_itemSet = new ArrayList<ItemSetRecord>();
		}

		/**
		 * Returns the live list, so changes made through it alter this set.
		 */
		public ArrayList<ItemSetRecord> getList()
		{
			return m_itemSet;
		}

		protected void add(ItemSetRecord vs) 
		{	
			m_itemSet.add(vs);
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
		 * With count-only set and a single row whose REC_CNT is 250, this returns 250 even though
		 * the list holds one row. With count-only off it returns 1. Count-only on an empty list
		 * throws.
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

	}	    

}
