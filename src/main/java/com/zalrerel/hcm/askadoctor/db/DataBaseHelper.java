/*
 * Wraps one SQLite connection and a single shared result cursor for callers that pass SQL as plain
 * strings. connect opens or creates the file. execute runs a statement, or replaces the stored
 * cursor when the SQL starts with "select ". first, next and the getters then read rows from that
 * cursor. Failures return false or a default value, and the cause is kept as one of the FDBL_
 * codes, read with getError. Calls must run in this order: connect, a select through execute,
 * first, then the getters, and disconnect last. Each new select closes the previous cursor, so
 * only one result set can be read at a time.
 */
package com.zalrerel.hcm.askadoctor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;

import com.zalrerel.hcm.askadoctor.common.ConfigManager;

import java.io.File;

/**
 * 	comment  : DataBaseHelper class process SQLite DB
 * 	DataBaseHelper class
 */
public class DataBaseHelper {

	public final static int FDBL_ERR_NONE              = 0;
    public final static int FDBL_ABORT                 = 1;
    public final static int FDBL_FILE_ACCESS_ERROR     = 2;
    public final static int FDBL_OUT_COLUMNS           = 3;
    public final static int FDBL_OPEN_HANDLE_ERROR     = 4;
    public final static int FDBL_NON_UNIQUE_VALUE      = 5;
    public final static int FDBL_BUSY                  = 6;
    public final static int FDBL_BAD_TYPE              = 7;
    public final static int FDBL_LACK_MEM              = 8;
    public final static int FDBL_ALREADY_EXIST_TABLE   = 9;
    public final static int FDBL_UNKNOWN_TABLE         = 10;
    public final static int FDBL_INVALID_SCHEMA        = 11;
    public final static int FDBL_NOT_EXIST_DB_FILE     = 12;
    /**
     * Used by execute as the sleep, in milliseconds, between checks while the database is locked.
     */
    public final static int MAX_TIMEOUT                = 100;
    
    /**
     * Set by connect; the other methods use it without a null check, so connect must have
     * succeeded first.
     */
    public SQLiteDatabase mDatabase = null;  
    /**
     * Cursor of the latest select; every row accessor reads from it, and each new select replaces
     * it.
     */
    private Cursor mStmt = null;
    /**
     * Code of the latest failure; starts at -1 before any operation has set it.
     */
    private int errNum = -1;
    /**
     * DB Connection Method
     * @param  : DB access Info
     * @return : Connection State
     */
    public boolean connect(String dbFilePath, String dbUser, String dbPass) {
    	
    	try {
    		// CREATE_IF_NECESSARY creates an empty database when the file is absent, so a missing
    		// file only fails here if it cannot be created.
    		mDatabase = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READWRITE|SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (SQLiteException e) {
			// Any open failure is recorded as a file access error; mDatabase keeps its previous
			// value.
			errNum = FDBL_FILE_ACCESS_ERROR;
			return false;
		}
		return true;
    }
    /**
     * DB Disconnection method
     */
    public void disconnect(){
    	// the cursor of the last select goes with the connection
    	if(mStmt != null) mStmt.close();
    	mDatabase.close();
    }

    /**
     * Execute SQL Query : create, drop, insert, delete, update ...
     * @param    : DB Query 
     * @return   : Success or Fail
     */
    public boolean execute(String sql) {
    	
    	// Cleared first so that a success does not report a code left by an earlier failure.
    	errNum = FDBL_ERR_NONE;
    	
    	// The check uses the configured path, not the path given to connect, so both must name the
    	// same file.
    	File dbFile = new File(ConfigManager.askaDoctorDBPath);
    	// validation check for DB file
    	if (!dbFile.isFile() || !dbFile.exists()) {
    		errNum = FDBL_NOT_EXIST_DB_FILE;
			return false;
		}
    	// check busy state from database
    	while (mDatabase.isDbLockedByCurrentThread() && mDatabase.isDbLockedByOtherThreads()){
    		try {
				Thread.sleep(MAX_TIMEOUT);
			} catch (InterruptedException e) {
				e.printStackTrace();
				errNum = FDBL_BUSY;
				return false;
			}
        }
    	if (mDatabase.isDbLockedByCurrentThread() && mDatabase.isDbLockedByOtherThreads()) {
    		errNum = FDBL_BUSY;
    		return false;
		}
    	// in case insert, delete
    	if (!sql.toLowerCase().startsWith("select ")) {
    		try {
    			mDatabase.execSQL(sql);
    		} catch (SQLiteDatabaseCorruptException e) {
    			errNum = FDBL_FILE_ACCESS_ERROR;
    			return false;
    		} catch (SQLiteConstraintException e) { // constraint violation
				errNum = FDBL_NON_UNIQUE_VALUE;
				return false;
			} catch (SQLiteException e) {
				// Other SQLite errors return false without changing errNum, so getError still
				// gives FDBL_ERR_NONE.
				return false;
			}    		
    	}
    	// in case select
    	else
    	{
    		try {
    			// Closes the earlier cursor before replacing it, so rows of a previous query
    			// cannot be read after a new select.
    			if(mStmt != null) mStmt.close();
    			// Only corruption is caught here; any other SQLiteException from rawQuery reaches
    			// the caller.
    			mStmt = mDatabase.rawQuery(sql, null); 
    		} catch (SQLiteDatabaseCorruptException e) {
    			errNum = FDBL_FILE_ACCESS_ERROR;
    			return false;
    		}
    	}

    	return true;
    }

    /**
     * Check Whether Existing result or not
     * @return : True or False
     */
    public boolean haveResult() {
    	// False when no select has run yet, and when the last select returned zero rows.
    	if (mStmt == null) return false;
        if(mStmt.getCount() > 0) return true;
        else return false;
    }
    
    /**
     * Set Cursor on the first record
     * @return : Moving Success or not
     */
    public boolean first() {
    	// Needs a prior select through execute; returns false when the result is empty.
    	return mStmt.moveToFirst();
    }
    
    /**
     *  Set Cursor on the other records
     * @return : Moving Success or not
     */
    public boolean next() {
        // Returns false after the last row, which ends a first()/next() loop.
        return mStmt.moveToNext();
    }


    /*
     * Get String value from current Cursor row
     * @param : index of column
     * @return: value of selected column
     */
    public String getString(int index) {
    	
    	// Stays null when the index is past the last column or the read throws.
    	String strVal = null;

    	// check index variable and record index
		if (index > mStmt.getColumnCount()-1) strVal = null;
		else
		{
			try {
				strVal = mStmt.getString(index);
			} catch (SQLiteException e) {
			}
		}
		return strVal;
    }
    
    /*
     * Get String value from current Cursor row by column name
     * @param : Column name
     * @return: value of selected column
     */
    public String getString(String colName) {

    	String strVal = null;
    	int index = -1;
    	// get index from column name
    	try {
			// getColumnIndex gives -1 when the name is not among the result columns.
			index = mStmt.getColumnIndex(colName);	
		} catch (SQLiteException e) {
			return strVal;
		}
    	if (index > mStmt.getColumnCount()-1) strVal=null;
    	else 
    	{
    		try {
    			strVal = mStmt.getString(index);	
			} catch (SQLiteException e) {	
			}
		}
    	return strVal;
    }
    
    /*
     * Get integer value from current Cursor row
     * @param : index of column
     * @return: value of selected column
     */
    public  int getInt(int index) {
        
    	// Stays 0 for an index past the last column or a failed read, so it cannot be told apart
    	// from a stored zero.
    	int intVal = 0;   	
    	// check index variable and record index
		if (index > mStmt.getColumnCount()-1) intVal = 0;
		else
		{
			try {
				intVal = mStmt.getInt(index);	
			} catch (SQLiteException e) {
			}
		}
		return intVal;
    }
    
    /**
     * Long version of getInt(int), with the same 0 result for a bad index or a failed read.
     */
    public  long getLong(int index) {
        
    	long longVal = 0;   	
    	// check index variable and record index
		if (index > mStmt.getColumnCount()-1) longVal = 0;
		else
		{
			try {
				longVal = mStmt.getLong(index);	
			} catch (SQLiteException e) {
			}
		}
		return longVal;
    }
    
    /*
     * Get integer value from current Cursor row by column name
     * @param : column name
     * @return: value of selected column
     */
    public  int getInt(String colName) {
        
    	int intVal = 0;
    	int index = -1;
    	// get index from column name
    	try {
			index = mStmt.getColumnIndex(colName);	
		} catch (SQLiteException e) {
			return intVal;
		}
    	if (index > mStmt.getColumnCount()-1) intVal=0;
    	else 
    	{
    		try {
    			intVal = mStmt.getInt(index);	
			} catch (SQLiteException e) {	
			}
		}
    	return intVal;
    }

    /**
     * Long version of getInt(String), with the same 0 defaults.
     */
    public  long getLong(String colName) {
        
    	long longVal = 0;
    	int index = -1;
    	// get index from column name
    	try {
			index = mStmt.getColumnIndex(colName);	
		} catch (SQLiteException e) {
			return longVal;
		}
    	if (index > mStmt.getColumnCount()-1) longVal=0;
    	else 
    	{
    		try {
    			longVal = mStmt.getLong(index);	
			} catch (SQLiteException e) {	
			}
		}
    	return longVal;
    }

    /*
     * Get Error Code when execute or connect failed. Error codes are the FDBL_ constants of this class.
     * @return: Error Code Number
     */
    public int getError() {
        // A successful execute resets this code to FDBL_ERR_NONE; a successful connect leaves it
        // as it was.
        return  errNum;
    }
    
    /*
     * Get Byte Array value from current Cursor row
     * @param : Column name
     * @return: Byte Array
     */
    public byte[] getBlob(String colName) {
    	
    	// Stays null when the column is out of range or the read fails, so callers must check
    	// before decoding.
    	byte[] returnValue = null;
    	int index = -1;
    	// get index from column Name
    	try {
			index = mStmt.getColumnIndex(colName);	
		} catch (SQLiteException e) {
			return returnValue;
		}
    	if (index > mStmt.getColumnCount()-1) returnValue = null;
    	else 
    	{
    		try {
    			returnValue = mStmt.getBlob(index);	
			} catch (SQLiteException e) {
			}
		}
    	return returnValue;
    }
    
    /*
     * Get Byte Array value from current Cursor row
     * @param : Index of column
     * @return: Byte Array
     */
	public byte[] getBlob(int index) {
		
		// Index-based form of getBlob(String), with the same null result for a bad index or a
		// failed read.
		byte[] returnValue = null;
    	// check index variable and record index
		if (index > mStmt.getColumnCount()-1) returnValue = null;
		else
		{
			try {
				returnValue = mStmt.getBlob(index);	
			} catch (SQLiteException e) {
			}
		}
		 return returnValue;
	}
}
