/*
 * Wraps one SQLite file holding a single CrashLog table. LocalDatabase owns a DataSource. openDB
 * makes DataSource build a CrashLogTable and hand it the writable database, and closeDB closes the
 * helper. getCrashLogTable returns null until openDB has run. CrashLogTable turns CrashItem
 * objects into rows and rows back into items, addressing columns by the positions held in its
 * fields enum.
 */
package com.zalrelin.masterlibrary.commonclasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

// CRUD = Create, Read, Update and Delete operations

public class LocalDatabase extends SQLiteOpenHelper
{
	//the main surface for building all table's for the database
	public static enum Tables
	{
		/**
		 * The table is named after the enum constant, so the SQL table is "CrashLog".
		 */
		CrashLog(0);			//Crash log Table
		
		private int val;
		public int value() {return val;}
		Tables(int value) {val = value;}
	}
	
	//data source giving access to the tables
	private DataSource ds = null;
		
	//database name
	private static String DATABASE_NAME = "Local.db";
	/**
	 * Raising this makes onUpgrade run tableCheck. That only creates a missing table, so existing
	 * crash rows survive.
	 */
	private static final int DATABASE_VERSION = 2;
	
	public LocalDatabase(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ds = new DataSource(this);
	}
	
	public DataSource getDataSource() { return ds; }
			
	public void openDB() throws Exception	{ ds.open(); }
	public void closeDB()  { ds.close(); }

	@Override
	public void onCreate(SQLiteDatabase db) { ds.createDatabase(db); }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { ds.tableCheck(db); }

	//the main surface for returning the table attributes
	public class DataSource
	{
		//indicate classes for all table's used by our database
		private CrashLogTable m_crashLogTable = null; 
		private LocalDatabase dbHelper;
		private SQLiteDatabase database;
		
		public DataSource(LocalDatabase db)
		{
			dbHelper = db;
		}
		
		public void open() throws SQLException {initTables();}
		/**
		 * The helper is closed only if initTables obtained a database and it is still open.
		 */
		public void close()
		{
			if (database != null)
				if (database.isOpen())
					dbHelper.close();			
		}
		
		public CrashLogTable getCrashLogTable() { return m_crashLogTable; }
		
		private void initTables()
		{	
			//instance all available tables when opening
			m_crashLogTable = new CrashLogTable();                                                     
			// The table object must exist before this call. getWritableDatabase can trigger
			// onCreate or onUpgrade, and both call getCrashLogTable().buildString(), which would
			// throw NullPointerException on null.
			database = dbHelper.getWritableDatabase();
			m_crashLogTable.setDatabase(database);
		}
		
		public void dropTable(Tables tableName)
		{
			// IF EXISTS makes dropping an absent table a no-op. This needs openDB first, since
			// database is set there.
			database.execSQL("DROP TABLE IF EXISTS " + tableName.name());
		}
		
		//used by LocalDatabase.onCreate()
		public boolean createDatabase (SQLiteDatabase db)
		{
			boolean rc = false;
			//instance all available tables here
			String Crash_CREATE = "create table " + Tables.CrashLog.name() + getCrashLogTable().buildString();
            // An SQL failure escapes as RuntimeException, so the method only ever returns true.
            try { db.execSQL(Crash_CREATE); rc = true; } catch (Exception e) { throw new RuntimeException(e); }
            return rc;
		}
		
		//used by LocalDatabase.onUpgrade()
		public boolean tableCheck(SQLiteDatabase db)
		{
			boolean rc = false;
			//instance all available tables here
			String Crash_Create = "create table if not exists " + Tables.CrashLog.name() + getCrashLogTable().buildString();
            try { db.execSQL(Crash_Create); rc = true; } catch (Exception e) { throw new RuntimeException(e); }
            return rc;
		}
	}
		
	public static class CrashLogTable 
	{
		private SQLiteDatabase database;
		
		public void setDatabase(SQLiteDatabase dbase) {database = dbase;}
		
		//declare enumeration class that has details about the table
		public static enum fields      
		{
			/**
			 * Each value must equal the column's position in getAllFields, because cursorToItem
			 * uses value() as the cursor column index.
			 */
			DetailID(0),        //primary key
			Date(1),
			StackTrace(2);
			
			private int val;
			int value() {return val;}
			fields(int value)
			{
				this.val = value;
			}
		}
		
		//used by DataSource.createDatabase() and DataSource.tableCheck()
		public String buildString()
		{
			// Combined with the prefix, this produces "create table CrashLog(DetailID integer
			// primary key autoincrement, Date text not null, StackTrace text not null);".
			return "(" +	fields.DetailID.name() + " integer primary key autoincrement, " +
					fields.Date.name() + " text not null, " +  
			   		fields.StackTrace.name() + " text not null" +   
            		");";
		}
		
		public CrashItem  getCrashItem()
		{
			return new CrashItem();
		}
		
		public CrashItem Insert(CrashItem itm)
		{
			CrashItem newItem = null;
			ContentValues values = new ContentValues();
	        
			values.put(fields.Date.name(), itm.SPDate());
	        values.put(fields.StackTrace.name(), itm.SPStackTrace());
	     
	        // insert returns -1 on failure, and then the method returns null. On success the row
	        // is read back by its new id, so the caller gets the assigned DetailID.
	        long insertId = database.insert(Tables.CrashLog.name(), null, values);
	        if (insertId != -1)
	        {
	        	Cursor cursor = database.query(Tables.CrashLog.name(), getAllFields(), fields.DetailID.name() + " = " + insertId,  null, null, null, null);
	            cursor.moveToFirst();
	            newItem = cursorToItem(cursor);
	            cursor.close();
	        }
	        return newItem;
		}
		
		protected String[] getAllFields()
		{
			// Columns follow enum declaration order: DetailID, Date, StackTrace.
			String[] columns = new String[fields.values().length];
			for (int i = 0;i <= columns.length - 1; i++)
				columns[i] = fields.values()[i].name();
			return columns;
		}
		
		public int Delete(CrashItem item)
		{
			long id = item.SPDetailID();
	        // Returns the number of rows removed. An item never read from the database still has
	        // DetailID -1 and matches nothing, giving 0.
	        return database.delete(Tables.CrashLog.name(), fields.DetailID.name() + " = " + id, null);
		}
		
		public int Delete(String where)
		{
	        // The where text is used as raw SQL, and a null where removes every row.
	        return database.delete(Tables.CrashLog.name(), where, null);
		}
		
		private CrashItem cursorToItem(Cursor cursor)
		{
			CrashItem itm = new CrashItem();
			itm.setSPDetailID(cursor.getLong(fields.DetailID.value()));
			itm.setSPDate(cursor.getString(fields.Date.value()));
			itm.setSPStackTrace(cursor.getString(fields.StackTrace.value()));
	        return itm;
		}
		
		public List<CrashItem> SelectAll() 
		{
			List<CrashItem> items = new ArrayList<CrashItem>();
			Cursor cursor = database.query(Tables.CrashLog.name(), getAllFields(), null, null, null, null, null);
			// On an empty result moveToFirst fails and isAfterLast is already true, so an empty
			// list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				items.add(cursorToItem(cursor));
		        cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return items;
		}
		
		public List<CrashItem> Select(String filter, String orderby) 
		{
			List<CrashItem> items = new ArrayList<CrashItem>();
			// An empty orderby becomes null, meaning SQLite's default order. A null orderby throws
			// NullPointerException here, while a null filter selects all rows.
			orderby = (orderby.equals("")) ? null : orderby;
			Cursor cursor = database.query(Tables.CrashLog.name(), getAllFields(), filter, null, null, null, orderby);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				items.add(cursorToItem(cursor));
		        cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return items;
		}
		
		public class CrashItem 
		{
			/**
			 * Stays -1 until cursorToItem fills it from a stored row.
			 */
			private long DetailID = -1;
			private String Date = "";
			private String StackTrace = "";
			
			public long SPDetailID() { return this.DetailID; }
			public void setSPDetailID(long value) {this.DetailID = value;}
			
			public String SPDate() { return this.Date; }
			public void setSPDate(String value) {this.Date = value;}
			
			public String SPStackTrace() { return this.StackTrace; }
			public void setSPStackTrace(String value) {this.StackTrace = value;}
			
			@Override
			public String toString() {return "";}
		}
	}
}
