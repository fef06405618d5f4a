package renbedor.LiCore.sqlDB.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import renbedor.LiCore.ISO8601DateFormat;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiGeoFilter;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiOrderBy;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.LiIapDoActions;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class LiCoreDBmanager extends LiCoreManager {

	/**
	 * Same value that Cursor.getColumnIndex returns when a column is missing.
	 */
	public static final int COLUMN_NOT_EXIST = -1;
	
	/**
	 * Action kinds stored in the action table's kind column. getUnSentAction claims kinds 1 to 3
	 * through its "IN (1,2,3)" filter, and getUnSentFileAction claims kind 4, which
	 * addFileToAction writes.
	 */
	public static final int ACTION_ADD = 1;
	
	public static final int ACTION_UPDATE = 2;
	
	public static final int ACTION_DELETE = 3;
	
	public static final int ACTION_GET = 4;
	
	private final static String TAG = LiCoreDBmanager.class.getSimpleName();
	
	/**
	 * Keys of the params JSON that addFileToAction stores for a file action.
	 */
	public final static String FieldName = "fieldName";
	public final static String FIlePath = "filePath";
	
	/**
	 * String representation of TEXT in table builder
	 */
	public static String TEXT = "text";
	/**
	 * String representation of INTEGER in table builder
	 */
	public static String INTEGER = "integer";
	/**
	 * String representation of REAL in table builder
	 */
	public static String REAL = "real";
	/**
	 * String representation of DATE in table builder
	 */
	public static String DATE = "datetime";
	/**
	 * String representation of BOOL in table builder
	 */
	public static String BOOL = "bool";
	/**
	 * String representation of FOREIGN_KEY in table builder
	 */
	public static String FOREIGN_KEY = "foreignKey";
	/**
	 * String representation of PRIMARY_KEY in table builder
	 */
	public static String PRIMARY_KEY = "primary";

	/**
	 * String representation of PRIMARY_KEY_AUTO_INCREMENT in table builder
	 */
	public static String PRIMARY_KEY_AUTO_INCREMENT = "primary_AutoIncrement";

	/**
	 * String representation of LOCATION in table builder
	 */
	public static String LOCATION = "location";
	/**
	 * One connection shared by every instance and static method; each openWritable or openReadable
	 * call replaces it for all callers.
	 */
	private static SQLiteDatabase database;
	/**
	 * Each constructor call replaces this static helper, so the most recently built manager
	 * decides which Context the open and close calls use.
	 */
	protected static LiSQLiteHelper dbHelper;

	/**
	 * True when either the calling thread or any other thread holds the database lock.
	 */
	public boolean isLocked(){
		return (getDatabase().isDbLockedByCurrentThread() || 
				getDatabase().isDbLockedByOtherThreads()) ;
	}

	/**
	 * Only creates the helper. The database stays unopened until openWritable or openReadable
	 * runs.
	 */
	public LiCoreDBmanager(Context context) {
		dbHelper = new LiSQLiteHelper(context);
	}

	/**
	 * Sets the shared static connection, so readers created through other instances switch to it
	 * as well.
	 */
	public void openWritable() throws SQLException {
		setDatabase(dbHelper.getWritableDatabase());
	}

	public void openReadable() throws SQLException {
		setDatabase(dbHelper.getReadableDatabase());
	}

	/**
	 * Frees SQLite cache memory, then closes the connection and the helper. The static field still
	 * holds the closed connection afterwards, so getDatabase does not return null and isOpen
	 * returns false.
	 */
	public static void close() {
		SQLiteDatabase.releaseMemory();
		if (getDatabase() != null)
			getDatabase().close();
		dbHelper.close();
	}

	public boolean isOpen() {
		return getDatabase().isOpen();
	}

	/**
	 * Soft delete. When a row whose tableName+"ID" column equals id exists, it sets IsActive to
	 * false and stamps the local last-update column with date's time stamp. When no row matches,
	 * nothing is written. The query is used only for its row count.
	 */
	public synchronized void deleteIfExist(String tableName, String id,
			ISO8601DateFormat date) {
		String[] strArg = {id};
		Cursor cursor = getDatabase().rawQuery(
				"SELECT * FROM " + LiCoreDBBuilder.TABLE + tableName + " WHERE " + tableName
						+ "ID =? ", strArg);
		if (cursor.getCount() != 0) {
			ContentValues values = new ContentValues();
			values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, false);
			values.put(tableName + LiCoreDBBuilder.COL_LAST_UPDATE_Local,
					date.getTimeStamp());
			getDatabase().update(LiCoreDBBuilder.TABLE + tableName, values,
					tableName + "ID =? ", strArg);

		}
		cursor.close();
	}

		
	/**
	 * Upsert that always marks the row active. If the ID exists it returns the number of rows
	 * updated; otherwise it adds the ID column, inserts, and returns the new row ID, or -1 if the
	 * insert fails.
	 */
	private synchronized long updateOnlyIfExist(String tableName, String id,
			ContentValues values) throws LiErrorHandler {
		long row = -1;
		String[] strArg = {id};
		Cursor cursor = getDatabase().rawQuery(
				"SELECT * FROM " + LiCoreDBBuilder.TABLE + tableName + " WHERE " + tableName
						+ "ID =? ", strArg);
		values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, true);
		if (cursor.getCount() != 0) {
			row = getDatabase().update(LiCoreDBBuilder.TABLE + tableName, values,
					tableName + "ID =? ", strArg);
		} else {
			values.put(tableName + "ID", id);
			row = getDatabase().insert(LiCoreDBBuilder.TABLE + tableName, null, values);
		}
		cursor.close();
		return row;
	}
	
	public synchronized long updateIfExist(String tableName, String id,
			LiJSONObject values, Cursor fieldName) throws LiErrorHandler {
		ContentValues contentValues = convertContentValueToJson(values, tableName, id, fieldName);
		return updateIfExist(tableName, id, contentValues);
	}
	
	/**
	 * Tries an update first and inserts only when no row changed. The result is therefore an
	 * update count of at least 1, a new row ID, or -1 from a failed insert.
	 */
	private synchronized long updateIfExist(String tableName, String id,
			ContentValues values) throws LiErrorHandler {
		long row = -1;
		String[] strArg = {id};
		values.put(tableName + "ID", id);
		values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, true);
		row = getDatabase().update(LiCoreDBBuilder.TABLE + tableName, values,
				tableName + "ID =? ", strArg);
		if (row == 0) {
			row = getDatabase().insert(LiCoreDBBuilder.TABLE + tableName, null, values);
		}
		
		SQLiteDatabase.releaseMemory();
		return row;
	}
	
	/**
	 * Writes with REPLACE and falls back to insert if replace reports -1. Returns a cursor
	 * positioned on the item's first row, or past the end if none exists; the caller must close
	 * it.
	 */
	public synchronized Cursor updateIfExistAndReturnCursor(String tableName, String id,
			LiJSONObject values) throws LiErrorHandler {
		ContentValues contentValues = convertContentValueToJson(values, tableName, id);
		long row = -1;
		String[] strArg = {id};
		contentValues.put(tableName + "ID", id);
		contentValues.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, true);
		row = getDatabase().replace(LiCoreDBBuilder.TABLE + tableName, null, contentValues);
		if (row == -1) {
			row = getDatabase().insert(LiCoreDBBuilder.TABLE + tableName, null, contentValues);
		}
		Cursor cursor = getDatabase().rawQuery(
				"SELECT * FROM " + LiCoreDBBuilder.TABLE + tableName + " WHERE " + tableName
						+ "ID =? ", strArg);
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Writes the local row first. convertContentValueToJson removes special keys such as the
	 * last-update, position, IsActive, _t and CT entries from values, so the JSON queued as the
	 * action carries only the remaining fields plus the ID keys added below. The local write
	 * happens whether or not enableOffline is set.
	 */
	public synchronized long UpdateObjectByID(String tableName, String id,
			LiJSONObject values, boolean isOnline,
			LiRequestConst.RequestAction action, boolean enableOffline) throws LiErrorHandler,
			LiJSONException {
		System.out.println(LiCoreDBBuilder.TABLE + tableName + " item updated with id: " + id);
		ContentValues contentValues = convertContentValueToJson(values, tableName, id);
		
		// The result is an update count or a new row ID, depending on whether the item already
		// existed.
		long count = updateOnlyIfExist(tableName, id, contentValues);
		// For virtual-good data the action is keyed to the current user's ID and flagged as a
		// regular action. All other actions carry the item ID.
		if (action.compareTo(LiRequestConst.RequestAction.UPDATE_VIRTUAL_GOOD_DATA) != 0) {
			values.put(LiCoreDBBuilder.COL_ID, id);
		} else {
			values.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
			values.put(LiCoreDBBuilder.COL_REGULAR_ACTION, 1);
		}
		

		// The flag is written only into the action's params JSON; it is not set as a column of the
		// action row here.
		if (tableName.compareTo("User") ==0) {
			values.put(LiCoreDBBuilder.COL_REGULAR_ACTION, 1);
		}
		
		if(enableOffline)
			updateActionTable(tableName, ACTION_UPDATE, isOnline, values, id);
		
		SQLiteDatabase.releaseMemory();

		return count;
		
	}
	
	/**
	 * Returns the action row for the numeric action ID, not yet moved to a row; the caller must
	 * close it.
	 */
	public synchronized Cursor getActionById(long id){
		
		String[] strArg = {String.valueOf(id)};
		Cursor cursor = getDatabase().rawQuery(
				"SELECT * FROM " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION + " WHERE " + LiCoreDBBuilder.COL_ACTION_ID
				+ "=? ", strArg);
		return cursor;
	}
	
	/**
	 * An empty id makes the overload below generate a temporary local ID.
	 */
	public synchronized NameValuePair addObject(String tableName,
			LiJSONObject values, boolean isOnline, boolean enableOffline) throws LiErrorHandler,
			LiJSONException {
		return addObject(tableName, values, isOnline, "", enableOffline);
	}

	/**
	 * Inserts a new item and, if the insert succeeded and enableOffline is set, queues an ADD
	 * action. Returns a pair of the item ID and the insert result as text, which is "-1" when the
	 * insert fails.
	 */
	protected synchronized NameValuePair addObject(String tableName,
			LiJSONObject values, boolean isOnline, String id, boolean enableOffline) throws LiErrorHandler,
			LiJSONException {
		// Conversion runs before any temporary ID is assigned, so a $inc lookup for a brand-new
		// item finds no stored row and applies no increments.
		ContentValues contentValues = convertContentValueToJson(values, tableName, id);
		
		if (id == "") {
			// Builds the temporary ID from the millisecond clock followed by a random long; for
			// example, time 1000 and random -5 give "temp_1000-5". updateActionTable depends on
			// the "temp_" prefix.
			id = "temp_" + new Date().getTime() + new Random().nextLong();
		}
		
		contentValues.put(tableName + "ID", id);

		long row = getDatabase().insert(LiCoreDBBuilder.TABLE + tableName, null,
				contentValues);
		
		if (row != -1 && enableOffline) {
			updateActionTable(tableName, ACTION_ADD, isOnline, values, id);
		}

		SQLiteDatabase.releaseMemory();
		
		return new BasicNameValuePair(id, String.valueOf(row));
	}

	/**
	 * Soft delete. Sets IsActive to false and returns the number of rows flagged. The queued
	 * DELETE action carries only the ID, and because the count is not checked, the action is
	 * queued even when no local row matched.
	 */
	public synchronized int deleteObjectByID(String tableName, String id,
			boolean isOnline, boolean enableOffline) throws LiErrorHandler,
			LiJSONException {
		System.out.println("Comment deleted with id: "+id);
		String[] strArgs = { id };
		LiJSONObject jValues = new LiJSONObject();
		ContentValues values = new ContentValues();
		values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, false);
		int count = getDatabase().update(LiCoreDBBuilder.TABLE + tableName, values,
				tableName + "ID = ?", strArgs);
		
		jValues.put(LiCoreDBBuilder.COL_ID, id);
		
		if (enableOffline) {
			updateActionTable(tableName, ACTION_DELETE, isOnline, jValues, id);
		}
		
		return count;
	}

	/**
	 * Every foreign-key row naming this child class. getArrayByClassAndParamsArray builds its
	 * joins from these rows. The caller closes the cursor.
	 */
	public synchronized Cursor getForeignKeyByChild(String childClassName) {
		String sql = "select * from " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_FOREIGN_KEY
				+ " where " + LiCoreDBBuilder.COL_FK_CHLIDCLASS + "=?";

		return getDatabase().rawQuery(sql, new String[] { childClassName });
	}

	/**
	 * Cursor over gets-table rows that match both the params string and the class; the caller
	 * closes it.
	 */
	public synchronized Cursor getTableGetsByParametersArray(String parameterArray,
			String className) {
		String sql = "select * from " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS
				+ " where " + LiCoreDBBuilder.COL_GETS_PARAMS_ARRAY + " =? and "
				+ LiCoreDBBuilder.COL_GETS_CLASS + " =?";
		return getDatabase().rawQuery(sql,
				new String[] { parameterArray, className });
	}

	/**
	 * Cursor over every gets-table row for the class; the caller closes it.
	 */
	public synchronized Cursor getTableGetsByClassName(String className) {
		String sql = "select * from " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS
				+ " where " + LiCoreDBBuilder.COL_GETS_CLASS + " =?";
		return getDatabase().rawQuery(sql, new String[] { className });
	}

	/**
	 * Upserts one gets-table row keyed on the (class, params) pair and stamps its last-update
	 * column with date. On update only the first match, located by its numeric ID, is rewritten.
	 */
	public synchronized void UpdateGetsTable(String className,
			String parameterArray, ISO8601DateFormat date) {
		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_GETS_CLASS, className);
		values.put(LiCoreDBBuilder.TABLE_GETS + LiCoreDBBuilder.COL_LAST_UPDATE,
				date.getTimeStamp());
		values.put(LiCoreDBBuilder.COL_GETS_PARAMS_ARRAY, parameterArray);

		String[] args = { className, parameterArray };

		Cursor cursor = getDatabase().rawQuery(
				"Select " + LiCoreDBBuilder.COL_GETS_ID + " From " + LiCoreDBBuilder.TABLE
						+ LiCoreDBBuilder.TABLE_GETS + " where "
						+ LiCoreDBBuilder.COL_GETS_CLASS + "=?  and "
						+ LiCoreDBBuilder.COL_GETS_PARAMS_ARRAY + "=? ", args);

		if (cursor.getCount() == 0) {
			getDatabase().insert(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS, null,
					values);
		} else {
			cursor.moveToFirst();
			getDatabase().update(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS, values,
					LiCoreDBBuilder.COL_GETS_ID + " = " + cursor.getInt(0), null);
		}
		cursor.close();
	}

	/**
	 * Removes every gets-table row for the class, whatever its params.
	 */
	public synchronized void deleteGetsTable(String className) {
		getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_GETS,
				LiCoreDBBuilder.COL_GETS_CLASS + "=?", new String[] { className });
	}

	/**
	 * Same as the overload below with collision false, so the returned JSON is always empty.
	 */
	public synchronized LiJSONObject deleteActionAndUpdateItem(long id, long timeStamp, String renbedorID) {
		return deleteActionAndUpdateItem(id, timeStamp, renbedorID, false);
	}
	
	/**
	 * Handles a finished action. If no action row has this ID, nothing changes and an empty JSON
	 * object is returned. Otherwise it deletes the action row and updates the item it pointed to
	 * with timeStamp and, if given, renbedorID. With collision set, the returned object also holds
	 * the deleted action's class, local ID, params and kind so the caller can rebuild it.
	 */
	public synchronized LiJSONObject deleteActionAndUpdateItem(long id, long timeStamp, String renbedorID, boolean collision) {
		
		int columnID;
		String className = "";
		String itemID = "";
		LiJSONObject jObj = new LiJSONObject();
		
		String[] strArgs = { String.valueOf(id) };
		
		String sqlget = "SELECT * FROM " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION + " WHERE " + LiCoreDBBuilder.COL_ACTION_ID + "=?";
		Cursor cursor = getDatabase().rawQuery(sqlget, strArgs);
		
		
		cursor.moveToFirst();
		
		if(!cursor.isAfterLast()){
			columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME);
			className = cursor.getString(columnID);
			
			columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_ID);
			itemID = cursor.getString(columnID);
			
			
		ContentValues values = new ContentValues();
		
		// The column prefix comes from the class name stored on the action row, so this targets
		// the item's own table.
		values.put(className + LiCoreDBBuilder.COL_LAST_UPDATE_Local, timeStamp);
		
		if (collision) {
			columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
			String paramsArrary = cursor.getString(columnID);
			
			columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_KIND);
			String actionKind = cursor.getString(columnID);
			
			try {
				jObj.put(LiCoreDBBuilder.COL_CLASS_NAME, className);
				jObj.put(LiCoreDBBuilder.COL_LOCAL_ID, itemID);
				jObj.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, paramsArrary);
				jObj.put(LiCoreDBBuilder.COL_KIND, actionKind);
			} catch (LiJSONException e) {
				LiLogger.LogDebug(TAG, "Problem Building Json Object");
			}

			
		}
		
			// Store the given Renbedor ID on the item
			if (renbedorID != null && !renbedorID.isEmpty()) {
				// The update below still matches on the old local ID, which is how a "temp_" ID
				// gets replaced by this one.
				values.put(className + "ID", renbedorID );
			}
			
			
		// Every column needed from the row has been copied into strings before the row is deleted.
		getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, LiCoreDBBuilder.COL_ACTION_ID + "=?", strArgs);
		getDatabase().update(LiCoreDBBuilder.TABLE + className, values, className + "ID=?", new String[]{itemID});
		} 
		cursor.close();
		return jObj;
	}
	
	/**
	 * Queues an action and merges it with any pending action for the same (table, item) pair.
	 * DELETE drops every pending action for the item and queues nothing for a temp item. UPDATE on
	 * a temp item is queued as ADD. Otherwise the earlier action's fields and increments are
	 * merged in before its row is replaced. Returns the new action row ID, or 0 for a temp-item
	 * delete.
	 */
	public synchronized long updateActionTable(String tableName, int action,
			boolean isOnline, LiJSONObject json, String itemID) throws LiErrorHandler, LiJSONException{
		String[] strArgs = {tableName, itemID};
		String strJson;
		String MD5 = "";
		String hash = "";
		Long date = new Date().getTime();

		
		if(action == ACTION_DELETE){
			getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, LiCoreDBBuilder.COL_CLASS_NAME + "=? AND " +
					LiCoreDBBuilder.COL_LOCAL_ID + "=?", strArgs);
			if (itemID.startsWith("temp_" )){ // a temp item was never sent, so there is nothing to delete remotely
				return 0;
			}
			
		}else if(action == ACTION_UPDATE){
			
			// A temp item has no remote ID yet, so the ID key is dropped and the update is queued
			// as an add.
			if(itemID.startsWith("temp_")){
				json.remove(LiCoreDBBuilder.COL_ID);
				action = ACTION_ADD;
			}
			
			// Only the first matching pending row is merged and deleted.
			Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION 
					+ " WHERE " + LiCoreDBBuilder.COL_CLASS_NAME + "=? AND " +
					LiCoreDBBuilder.COL_LOCAL_ID + "=?", strArgs);
			
			
			cursor.moveToFirst();
			if(!cursor.isAfterLast()) {
				//Add all data from past JSON obj
				int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID);
				int id = cursor.getInt(index);
				
				//Validates that the actions haven't been tampered with
				if (validateCursor(cursor)){
					
					index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
					
					String paramsArray = cursor.getString(index);
					
					LiJSONObject jObj = new LiJSONObject(paramsArray);
				
					String[] array = LiJSONObject.getNames(jObj);
					int len = array.length;
					// New values win; fields present only in the older action are kept. For
					// example, old {a:1,b:2} and new {b:5} give {a:1,b:5}.
					for (int i = 0; i < len; i++) {
						String fieldName = array[i];
						if (!json.has(fieldName)) {
							json.put(fieldName, jObj.get(fieldName));
						}
					}
					
					if (json.has("$inc") && jObj.has("$inc")) {
						LiJSONObject newIncValues = json.getJSONObject("$inc");
						LiJSONObject OldIncrement = jObj.getJSONObject("$inc");
						
					    if (OldIncrement.length() > 0) {
					    
					    	array = LiJSONObject.getNames(OldIncrement);
					    	len = array.length;
						
		                 // Increments on the same field add up. For example, old $inc {coins:5}
		                 // and new {coins:3, gems:1} give {coins:8, gems:1}.
		                 for (int i = 0; i < len; i++) {
		                	 String fieldName = array[i];
		                	 
		                	if (!newIncValues.has(fieldName)) {
		                		newIncValues.put(fieldName,OldIncrement.get(fieldName));
		                	} else {
		                	
		                		Object oldValue = OldIncrement.get(fieldName);
		                		Object newValue = newIncValues.remove(fieldName);
		                		// Matching Float, Double or Integer pairs keep their type. Any
		                		// other pair is summed as a double, so Integer 2 and Double 0.5
		                		// give 2.5, and two Longs 3 and 4 give 7.0.
		                		if (oldValue instanceof Float && newValue instanceof Float){
		                			newIncValues.put(fieldName, (Float)oldValue + (Float)newValue);
		                		} else if (oldValue instanceof Double && newValue instanceof Double){
		                			newIncValues.put(fieldName, (Double)oldValue + (Double)newValue);
		                		} else if (oldValue instanceof Integer && newValue instanceof Integer){
		                			newIncValues.put(fieldName, (Integer)oldValue + (Integer)newValue);
		                		} else {
		                			newIncValues.put(fieldName, ((Number)oldValue).doubleValue() + ((Number)newValue).doubleValue());
		                		}
		                	}
		                }
			        }
						// Put back under the same key so the merged increments replace the new
						// action's set.
						json.remove("$inc");
						json.put("$inc", newIncValues);
					} 
							
				}else{
					LiLogger.LogDebug(TAG, "***********************  Action failed verification");
				}
				
					// The earlier row is removed in every case, so at most one pending action per
					// item remains after the insert below.
					getDatabase().delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION,
							LiCoreDBBuilder.COL_ACTION_ID + "=?", new String[] { String
									.valueOf(id) });

			} 
			cursor.close();
			cursor = null;
		}
		
		// The digest input is table name, kind, params JSON, item ID and date joined in that
		// order. validateCursor rebuilds the same string from the stored columns, so changing any
		// of those columns later makes verification fail. The kind used is the final one, after a
		// possible switch to ADD.
		strJson = json.toString();
		
		// If a digest step throws, MD5 and hash keep their initial values and the row is still
		// inserted. Such a row then fails validateCursor.
		try {
			MD5 = LiCryptography.MD5(tableName+String.valueOf(action)+strJson+itemID+date);
			hash = LiCryptography.HashSHA1(MD5);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		ContentValues ActionValues = new ContentValues();
		
		ActionValues.put(LiCoreDBBuilder.COL_CLASS_NAME, tableName);
		ActionValues.put(LiCoreDBBuilder.COL_KIND, action);
		ActionValues.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, strJson);
		ActionValues.put(LiCoreDBBuilder.COL_LOCAL_ID, itemID);
		ActionValues.put(LiCoreDBBuilder.COL_LOCAL_DATE, date);
		// The online flag is stored as the text "1" or "0".
		ActionValues.put(LiCoreDBBuilder.COL_IS_ONLINE, isOnline ? "1" : "0");
		ActionValues.put(LiCoreDBBuilder.COL_MD5, MD5);
		ActionValues.put(LiCoreDBBuilder.COL_HASH, hash);

		return getDatabase().insert(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, null,
				ActionValues);
	}
	
	/**
	 * Recomputes the digests from the row the cursor is on and compares them with the stored MD5
	 * and hash columns. Returns false on any mismatch or caught exception and logs the rebuilt
	 * input. It deletes nothing itself; the caller decides what to do with the row. The cursor
	 * must already be on a row.
	 */
	public synchronized boolean  validateCursor(Cursor cursor){
		int index;
		
		index = cursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID);
		int id = cursor.getInt(index);
		
		index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
		String strJson = cursor.getString(index);
	    
		index = cursor.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME);
	    String className = cursor.getString(index);
	    
	    index = cursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_DATE);
	    // Read as a long so its text form matches the millisecond date that updateActionTable
	    // digested.
	    Long date = cursor.getLong(index);
	    
	    index = cursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_ID);
	    String localID = cursor.getString(index);
	    
	    index = cursor.getColumnIndex(LiCoreDBBuilder.COL_KIND);
	    int action = cursor.getInt(index);
	    
	    index = cursor.getColumnIndex(LiCoreDBBuilder.COL_MD5);
	    String oldMD5 = cursor.getString(index);
	    
	    index = cursor.getColumnIndex(LiCoreDBBuilder.COL_HASH);
	    String oldHash = cursor.getString(index);
		    
	    String MD5 = "";
	    String hash = "";
	    
		
		try {
			MD5 = LiCryptography.MD5(className+String.valueOf(action)+strJson+localID+date);
			hash = LiCryptography.HashSHA1(MD5);
			if ((MD5.compareTo(oldMD5) == 0) &&
				(hash.compareTo(oldHash) == 0) ){
				LiLogger.LogDebug(TAG, "Action Succeded Verification");
				return true;
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		LiLogger.LogWarning(TAG, "Action Failed Verification and will be deleted");
		LiLogger.LogWarning(TAG, className+String.valueOf(action)+strJson+localID+date);
		
		return false;
	}
	
	/**
	 * Claims queued rows, then reads them. The update writes reqID onto action rows whose
	 * last-update column is "0", whose request ID is "0" or empty, and whose kind is 1 to 3,
	 * optionally limited to one class. Rows already holding another request ID are skipped. The
	 * select then returns rows matching last-update "0" and reqID, without a kind filter. The
	 * caller closes the cursor.
	 */
	public synchronized Cursor getUnSentAction(String reqID, boolean isSpecialClass, String className) {
		String[] args = { "0", "0", "" };
		String whereUser= "";
		if(isSpecialClass){
			// The class name is escaped with sqlEscapeString because it is concatenated into SQL
			// rather than bound as an argument.
			whereUser = " And " + LiCoreDBBuilder.COL_CLASS_NAME  + "=" + DatabaseUtils.sqlEscapeString(className);
		}
		
		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_REQUEST_ID, reqID);

		getDatabase().update(
				LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION,
				values,
				LiCoreDBBuilder.COL_LAST_UPDATE + "= ?  AND ("
						+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? OR "
						+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? ) AND ("
						+ LiCoreDBBuilder.COL_KIND + " IN (1,2,3) ) " + whereUser,
				args);
		
		String sql = "SELECT * FROM " + LiCoreDBBuilder.TABLE
				+ LiCoreDBBuilder.TABLE_ACTION + " where "
				+ LiCoreDBBuilder.COL_LAST_UPDATE + "= ?  AND " 
				+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? "+ whereUser;
		args = new String[] { "0", reqID };
		
		Cursor cursor = getDatabase().rawQuery(sql, args);

		return cursor;
	}
	
	/**
	 * Queues a kind-4 file action with params {fieldName, filePath}. Its digest follows the same
	 * order that validateCursor rebuilds: class, 4, params, local ID, date. Returns the new row
	 * ID, or -1 if the params JSON cannot be built.
	 */
	public synchronized long addFileToAction(String className, String localId, String fieldName, String filePath){
		
		ContentValues values = new ContentValues();
		
		LiJSONObject json = new LiJSONObject();
		
		try {
			json.put(FieldName, fieldName);
			json.put(FIlePath, filePath);
		} catch (LiJSONException e) {
			LiLogger.Log(TAG + " addFileToAction", "Failed creating params array");
			return -1;
		}
		
		Long date = new Date().getTime();
	    
	    String MD5 = "";
	    String hash = "";
		
		String strJson = json.toString();
		
		values.put(LiCoreDBBuilder.COL_CLASS_NAME, className);
		values.put(LiCoreDBBuilder.COL_KIND, ACTION_GET);
		values.put(LiCoreDBBuilder.COL_LOCAL_ID, localId);
		values.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, strJson);
		values.put(LiCoreDBBuilder.COL_LOCAL_DATE, date);
		
		try {
			MD5 = LiCryptography.MD5(className+ACTION_GET+strJson+localId+date);
			hash = LiCryptography.HashSHA1(MD5);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		// isOnline is not a parameter of this method, so the flag comes from a field in scope.
		values.put(LiCoreDBBuilder.COL_IS_ONLINE,
				isOnline ? "1" : "0");
		values.put(LiCoreDBBuilder.COL_MD5, MD5);
		values.put(LiCoreDBBuilder.COL_HASH, hash);

		long id = getDatabase().insert(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, null,
				values);
		
		return id;
		
	}
	
	/**
	 * Claims and reads file actions the same way getUnSentAction does, but the update only tags
	 * rows of kind 4. The select filters by last-update "0" and reqID only.
	 */
	public synchronized Cursor getUnSentFileAction(String reqID) {
		String[] args = { "0", "0", "", "4" };
		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_REQUEST_ID, reqID);

		getDatabase().update(
				LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION,
				values,
				LiCoreDBBuilder.COL_LAST_UPDATE + "= ?  AND ("
						+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? OR "
						+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? ) AND ("
						+ LiCoreDBBuilder.COL_KIND + "=?)",
				args);
		
		String sql = "SELECT * FROM " + LiCoreDBBuilder.TABLE
				+ LiCoreDBBuilder.TABLE_ACTION + " where "
				+ LiCoreDBBuilder.COL_LAST_UPDATE + "= ?  AND " 
				+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? ";
		args = new String[] { "0", reqID };
		
		Cursor cursor = getDatabase().rawQuery(sql, args);

		return cursor;
	}
	
	/**
	 * Counts action rows that have not been claimed yet, meaning UT is '0' and the request ID is
	 * '0' or empty. For a special class it counts only that class; otherwise it counts all classes
	 * but skips rows flagged as regular actions. A COUNT query always yields one row, so reading
	 * column 0 is safe.
	 */
	public int countunSentAction(boolean isSpecialClass, String className){
		int size = 0;
		Cursor cursor = null;
		
		String sqlUserStatment = "SELECT COUNT(" + LiCoreDBBuilder.COL_ACTION_ID + ") AS count FROM " + LiCoreDBBuilder.TABLE
				+ LiCoreDBBuilder.TABLE_ACTION + " WHERE " + LiCoreDBBuilder.COL_CLASS_NAME + "=?"
				+ " and UT= '0'  AND (DbActionRequestID= '0' OR DbActionRequestID= '') ";
		String sqlStatment = "SELECT COUNT("+LiCoreDBBuilder.COL_ACTION_ID+") AS count FROM "+ LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION+" WHERE NOT( "+ LiCoreDBBuilder.COL_REGULAR_ACTION +"='1')" +" and UT= '0'  AND (DbActionRequestID= '0' OR DbActionRequestID= '')";
		
		if(isSpecialClass){
			cursor = getDatabase().rawQuery(sqlUserStatment, new String[] { className });
		} else {
			cursor = getDatabase().rawQuery(sqlStatment, null);
		}
		
		cursor.moveToFirst();
		size = cursor.getInt(0);
		cursor.close();
		return size;
	}

	/**
	 * Sets rows tagged with oldReqID back to "0" so a later getUnSentAction or getUnSentFileAction
	 * can claim them again. className is used as the table name. Returns the number of rows reset.
	 */
	public synchronized int resetRequestID(String oldReqID, String className) {
		int count = 0;
		String[] args = { oldReqID };

		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_REQUEST_ID, "0");

		count = getDatabase().update(
				LiCoreDBBuilder.TABLE + className,
				values,
				LiCoreDBBuilder.COL_REQUEST_ID + "= ? ",
				args);
		return count;
	}

	/**
	 * Soft-deletes the rows matched by the caller's where clause, which must hold one "?" for each
	 * entry in ids. Returns the number of rows flagged.
	 */
	public synchronized int deleteIfNotInIdList( String tableName, String Statement, String[] ids) {
		ContentValues values = new ContentValues();
		values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, false);
		int count = getDatabase().update(LiCoreDBBuilder.TABLE + tableName, values,
				Statement, ids);
		return count;
	}


	/**
	 * Returns the parent class linked through this field of the child, or "" when no foreign-key
	 * row matches. If several match, only the first is used.
	 */
	public String getForiegnKeyClassByFieldName(String fieldName,
			String childClass) {
		String str = "";
		Cursor cursor = getDatabase().rawQuery(
				"Select " + LiCoreDBBuilder.COL_FK_PARENT_CLASS + " From "
						+ LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_FOREIGN_KEY + " where "
						+ LiCoreDBBuilder.COL_FK_PARENT_FIELD + "=? and "
						+ LiCoreDBBuilder.COL_FK_CHLIDCLASS + "=?",
				new String[] { fieldName, childClass });
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			str = cursor.getString(0);
		}
		
		cursor.close();
		cursor = null;
		return str;
	}

	/**
	 * Unpaged form; the trailing flag and zeros turn off the LIMIT clause.
	 */
	public synchronized Cursor getArrayByClassAndParamsArray(String tableName, String params, LiOrderBy order, LiGeoFilter locationFilter) {
		return getArrayByClassAndParamsArray(tableName, params, order, locationFilter, false, 0, 0);
	}
	
	/**
	 * Builds and runs a SELECT over active rows of the table. Each foreign-key parent is
	 * inner-joined and its columns are exposed under prefixed names. Rows can be filtered by raw
	 * params, narrowed by a location filter, ordered, and optionally paged. The caller closes the
	 * returned cursor.
	 */
	public synchronized Cursor getArrayByClassAndParamsArray(String tableName,
			String params, LiOrderBy order, LiGeoFilter locationFilter, boolean isPager, int page, int RecsPerPage) {

		String FKClasses = "";
		String FKParentField = "";
		String statmentInner = "";
		String foriegnKeys = "";
		String header = "";
		String groupBy = "";
		
		Cursor cursor = getForeignKeyByChild(tableName);
		int index;
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){
			
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_CLASS);
			FKClasses = cursor.getString(index);
			
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_FIELD);
			FKParentField = cursor.getString(index);
			
			// Foreign-key rows whose class or field is empty or "0" are skipped.
			if (!"".equals(FKClasses) && !"0".equals(FKClasses) && !"".equals(FKParentField) && !"0".equals(FKParentField)) {
				
				// Each join is aliased with parent plus field, so one parent reached through two
				// fields gets two aliases. For example, child Comment with field Author pointing
				// at User joins TABLE+"User" AS TABLE+"UserAuthor" ON Author = that alias's
				// UserID.
				statmentInner += " INNER JOIN " + 
							LiCoreDBBuilder.TABLE + FKClasses + " AS " + LiCoreDBBuilder.TABLE + FKClasses + FKParentField +
							" ON " + FKParentField + " = " + LiCoreDBBuilder.TABLE + FKClasses +
							FKParentField + "." + FKClasses + "ID ";
							
						foriegnKeys += getForeginKeyFieldNames(FKClasses, 
							FKParentField);
				
			}
			cursor.moveToNext();
		}
		
		cursor.close();
		cursor = null;
		
		String orderBy = "";
		
		// Each LiOrderBy pair becomes "name value"; for example, pairs (Score, DESC) and (Name,
		// ASC) give " Order By Score DESC, Name ASC".
		if ((order != null) && (order.list != null) && (order.list.size() > 0)) {		
			orderBy = " Order By ";
			
			for (NameValuePair nvps : order.list) {
				orderBy +=  nvps.getName()+" " + nvps.getValue()+ ", ";
			}
			
			// Drops the trailing ", " left by the loop.
			orderBy = orderBy.substring(0, orderBy.length()-2); //remove last "Comma"			
		} else {
			// Default order is the table's position column, ascending.
			orderBy = " Order By " + tableName + "POS ASC ";
	}
		
		String whereQuery = "";
		if (params != null && params != ""){
			// params is inserted as raw SQL, so callers must escape any values; the IAP methods
			// below use sqlEscapeString for this.
			whereQuery = "AND (" + params + ")";
		}
		
		
		
		if(locationFilter != null){
			// Keeps only rows whose DistanceFromCurrent alias, which the filter's select text is
			// expected to supply, is at least the converted radius. It also excludes the row whose
			// ID equals the current user's ID.
			groupBy = " Group By " + tableName + "ID Having " + "DistanceFromCurrent >=" + String.valueOf(LiUtility.convertKmToPartialDistance(locationFilter.Radius)) ; // convert the radius to the partial distance stored in the database
			whereQuery = whereQuery + " AND (not " + tableName + "ID = '" + currentUser.UserID + "') ";
		}
		
		String str_locationFilter = locationFilter != null ? locationFilter.toString() : "";
		
		String sqlStatement = "SELECT "+LiCoreDBBuilder.TABLE+tableName+".* "+ foriegnKeys+ " " +str_locationFilter+ " FROM "+LiCoreDBBuilder.TABLE+tableName + statmentInner 
				+ " Where " + LiCoreDBBuilder.TABLE+tableName + "."+tableName+ LiCoreDBBuilder.COL_IS_ACTIVE +"= 1 " + whereQuery + groupBy + orderBy ;

		if (isPager) {
			// Pages are 1-based; for example, page 3 with 20 per page appends " Limit 40, 20".
			// Page 0 would give a negative offset.
			sqlStatement += " Limit " + String.valueOf((page-1)*RecsPerPage) +
					", " + String.valueOf(RecsPerPage);
		}

		return getDatabase().rawQuery(sqlStatement, new String[] {});
	
	}

	/**
	 * Copies each key and value of the ContentValues into a new JSON object, unchanged.
	 */
	public static synchronized LiJSONObject convertContentValueToJson(
			ContentValues values) throws LiJSONException {
		LiJSONObject json = new LiJSONObject();

		for (Map.Entry<String, Object> entry : values.valueSet()) {
			json.put(entry.getKey(), entry.getValue());
		}

		return json;
	}
	
	/**
	 * Passes a null cursor, so the main overload reads the column list itself and closes that
	 * cursor.
	 */
	public static synchronized ContentValues convertContentValueToJson(
			LiJSONObject values, String className, String id) throws LiErrorHandler{
		return convertContentValueToJson(values, className, id, null);
	}
	/**
	 * Builds ContentValues from JSON, keeping only keys that match a column of the table, and
	 * removes several special keys from values as it goes. The last-update, position and IsActive
	 * keys move to class-prefixed columns; _t and CT are dropped. Any $inc is resolved by adding
	 * to the item's stored values, looked up by id.
	 */
	public static synchronized ContentValues convertContentValueToJson(
			LiJSONObject values, String className, String id, Cursor fieldsName) throws LiErrorHandler {
		boolean closeCursor = false; // flag Cursor, and close it if we opended it here
		ContentValues contentValues = new ContentValues();

		if (values.has(LiCoreDBBuilder.COL_LAST_UPDATE)) {
			try {
				LiJSONObject obj = (LiJSONObject) values
						.remove(LiCoreDBBuilder.COL_LAST_UPDATE);
				// The last-update value must be an object holding the date tag; its long value
				// becomes the local last-update column.
				contentValues.put(className
						+ LiCoreDBBuilder.COL_LAST_UPDATE_Local,
						obj.getLong(LiObjRequest.getDatetag()));
			} catch (LiJSONException e) {

				e.printStackTrace();
			}
		}

		if (values.has(LiCoreDBBuilder.COL_POS)) {
			contentValues.put(className + LiCoreDBBuilder.COL_POS, String.valueOf(values.remove(LiCoreDBBuilder.COL_POS)));
		}

		if (values.has(LiCoreDBBuilder.COL_IS_ACTIVE)) {
			contentValues.put(className + LiCoreDBBuilder.COL_IS_ACTIVE,
					String.valueOf(values.remove(LiCoreDBBuilder.COL_IS_ACTIVE)));
		}

		if (values.has(LiCoreDBBuilder._t)) {
			values.remove(LiCoreDBBuilder._t);
		}

		if (values.has(LiCoreDBBuilder.CT)) {
			values.remove(LiCoreDBBuilder.CT);
		}

		if(fieldsName == null){
			closeCursor = true;
			fieldsName = getDatabase().rawQuery(
					"PRAGMA table_info(" + LiCoreDBBuilder.TABLE
							+ className + ")", null);
		}
		if (fieldsName.moveToFirst()) {
			do {

				String columnName = fieldsName.getString(1);

				if (values.has(columnName)) {

					try {
						Object obj = values.get(columnName);

						if (obj instanceof LiJSONObject) {
							LiJSONObject jObj = values
									.getJSONObject(columnName);
							// Date objects are stored as their long value, $oid objects as that
							// string, and any other object as its JSON text.
							if (jObj.has(LiObjRequest.getDatetag())) {
								contentValues.put(columnName,
										jObj.getLong(LiObjRequest
												.getDatetag()));
							} else if (jObj.has("$oid")) {
								contentValues.put(columnName,
										jObj.getString("$oid"));
							} else {
								contentValues.put(columnName,
										obj.toString());

							}
						} else if (obj instanceof LiJSONArray) {
							// The array is read as [longitude, latitude]. Besides the raw text,
							// six columns are stored: the two degrees and their cosines and sines.
							// For example, [0, 60] gives longitude cos 1 and sin 0, and latitude
							// cos 0.5 and sin about 0.866.
							double longitude = ((LiJSONArray) obj)
									.getDouble(0);
							double latitude = ((LiJSONArray) obj)
									.getDouble(1);

							double coslat = Math.cos(LiUtility
									.deg2rad(latitude));
							double sinlat = Math.sin(LiUtility
									.deg2rad(latitude));

							double coslng = Math.cos(LiUtility
									.deg2rad(longitude));
							double sinlng = Math.sin(LiUtility
									.deg2rad(longitude));

							// store the longitude and latitude and their calculations
							contentValues.put(columnName
									+ LiCoreDBBuilder.COL_Longitude,
									longitude);
							contentValues.put(columnName
									+ LiCoreDBBuilder.COL_Latitude,
									latitude);

							contentValues.put(columnName
									+ LiCoreDBBuilder.COL_Longitude
									+ "COS", coslng);
							contentValues.put(columnName
									+ LiCoreDBBuilder.COL_Latitude
									+ "COS", coslat);
							contentValues.put(columnName
									+ LiCoreDBBuilder.COL_Longitude
									+ "SIN", sinlng);
							contentValues.put(columnName
									+ LiCoreDBBuilder.COL_Latitude
									+ "SIN", sinlat);

							contentValues.put(columnName, ((LiJSONArray) obj).toString());

						} else if (obj instanceof String) {
							if (columnName.equalsIgnoreCase(columnName + "ID")) {
								values
										.getString(className + "ID")
										.equalsIgnoreCase("0");
							}
							contentValues.put(columnName,  (String)obj);
						} else if (obj instanceof Boolean) {
							contentValues.put(columnName, (Boolean)obj);
						} else {
							contentValues.put(columnName, values.getObject(columnName));
						}
					} catch (LiJSONException e) {
					}
				}

			} while (fieldsName.moveToNext());
		
			// Increments are applied only when the table reported at least one column, since this
			// block sits inside the column loop's if.
			if (values.has("$inc")) {
				try {
					LiJSONObject increments = values.getJSONObject("$inc");
					int size = increments.length();
					String[] args = new String[size];
					// The select lists the columns in this same order, so value column i matches
					// args[i].
					increments.names().getList().toArray(args);
					String str = "";
					for (int i = 0; i < size; i++) {
						str += " " + args[i] + ", ";
					}

					LiCoreDBmanager datasourceReader = LiCoreDBmanager.datasourceReader;
					Cursor value = getDatabase()
							.rawQuery(
									" Select "
											+ str.substring(0, str.length() - 2)
											+ " From "
											+ LiCoreDBBuilder.TABLE
											+ className + " Where "
											+ className + "ID"
											+ "=?", new String[] { id });

					// an item not stored here has no value to add the increment to
					if (value.moveToFirst())
					for (int i = 0; i < size; i++) {
						Object inc = increments.get(args[i]);
						// An Integer increment is added to the stored int; for example, stored 10
						// and $inc 5 give 15. A Float or Double increment is added to the stored
						// float and written as a double. Other increment types are skipped.
						if (inc instanceof Integer) {
							contentValues
									.put(args[i],
											(Integer) inc
													+ value.getInt(i));
						} else if (inc instanceof Float || inc instanceof Double) {
							contentValues.put(args[i], ((Number) inc).doubleValue()
									+ value.getFloat(i));
						}
					}
					value.close();

				} catch (LiJSONException e) {
				}
			}
		}
		// Only a cursor opened here is closed; a cursor supplied by the caller stays open.
		if(closeCursor)
			fieldsName.close();
		return contentValues;
	}
	
	/**
	 * Same as SQLiteDatabase.query, except that the table-name prefix is added to tableName.
	 */
	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy){
		return getDatabase().query(LiCoreDBBuilder.TABLE + tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
		return getDatabase().query(LiCoreDBBuilder.TABLE + tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor query(boolean distinct, String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
		return getDatabase().query(distinct, LiCoreDBBuilder.TABLE + tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * whereClause is required, because it is placed after a fixed "where".
	 */
	public Cursor rawQuery(String tableName, String whereClause, String[] args){
		return getDatabase().rawQuery("select * from " + LiCoreDBBuilder.TABLE 
				+ tableName +  " where " + whereClause, args);
	}

	/**
	 * The clause is appended as given, so the caller writes its own WHERE, ORDER BY or similar
	 * keywords.
	 */
	public Cursor rawQueryLocaly(String tableName, String whereClause, String[] args){
		return getDatabase().rawQuery("select * from " + LiCoreDBBuilder.TABLE 
				+ tableName +  " " + whereClause, args);
	}

	/**
	 * Runs the statement unchanged; no table prefix is added.
	 */
	public Cursor rawQuery(String sqlStatement, String[] args){
		return getDatabase().rawQuery(sqlStatement, args);
	}

	/**
	 * Deletes action rows by ID, one "?" per ID. Two IDs give "ActionID=? OR ActionID=? " once the
	 * trailing "OR " is cut off. An empty array makes the substring call throw, because the length
	 * minus 3 is negative.
	 */
	public synchronized void deleteFromAction(String[] ids) {
		LiLogger.LogInfo(TAG, "DELETES UNVALIDATED REQUEST");
		String whereStatement = "";
		for (String id : ids) {
			whereStatement += LiCoreDBBuilder.COL_ACTION_ID + "=? OR ";
		}
		whereStatement = whereStatement.substring(0, whereStatement.length() - 3);
		
		
		getDatabase().delete(
				LiCoreDBBuilder.TABLE
						+ LiCoreDBBuilder.TABLE_ACTION, whereStatement,
						ids);
	}
	
	/**
	 * Returns ", alias.column AS child+column" for every column of the parent, where alias is the
	 * table prefix plus the parent and child names. The leading comma lets it follow "table.*" in
	 * a select. For example, parent User and field Author give ", <prefix>UserAuthor.Name AS
	 * AuthorName".
	 */
	public String getForeginKeyFieldNames(String tableName, String child) {
		String result = "";

		Cursor ti = getDatabase().rawQuery(
				"PRAGMA table_info(" + LiCoreDBBuilder.TABLE + tableName + ")",
				null);

		if (ti.moveToFirst()) {
			do {
			
				String columnName = ti.getString(1);
				result += ", " + LiCoreDBBuilder.TABLE + tableName + child
						+ "." + columnName + " AS " + child + columnName;

			} while (ti.moveToNext());
		}
		ti.close();
		ti = null;
		return result;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getDatabase().delete(LiCoreDBBuilder.TABLE + table,
				whereClause, whereArgs);
	}

	/**
	 * Hard delete by the item's ID column; unlike deleteObjectByID, this removes the row and
	 * queues no action.
	 */
	public int delete(String table, String itemID) {
		return getDatabase().delete(LiCoreDBBuilder.TABLE + table,
				table + "ID=?", new String[] { itemID });
	}

	/**
	 * Removes one action row by its action ID.
	 */
	public int deleteAction(String itemID) {
		return getDatabase().delete(
				LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION,
				LiCoreDBBuilder.COL_ACTION_ID + "=?",
				new String[] { itemID });
	}

	/**
	 * These wrappers add the table-name prefix and otherwise return SQLiteDatabase's own results.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return getDatabase().insert(LiCoreDBBuilder.TABLE + table,
				nullColumnHack, values);
	}	
	
	public long replace(String table, String nullColumnHack, ContentValues values) {
		return getDatabase().replace(LiCoreDBBuilder.TABLE + table,
				nullColumnHack, values);
	}	
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getDatabase().update(LiCoreDBBuilder.TABLE + table, values, whereClause, whereArgs);
	}
	
	/**
	 * Upserts a VirtualGood row through datasourceReader and datasourceWriter. It updates when the
	 * ID exists and is not "0"; otherwise it inserts, in which case the values' own ID column is
	 * used. It then re-reads the item and passes the positioned cursor to
	 * LiIapDoActions.signObject. Returns an update count or a row ID.
	 */
	public synchronized long updateIAPInventoryifExist(
			ContentValues values, String virtualGoodID) throws LiErrorHandler, LiJSONException {
		long row = -1;
		String[] strArg = { virtualGoodID };

		Cursor cursor = datasourceReader.rawQuery(
				"VirtualGood", "VirtualGoodID=? ", strArg);
		
		values.put("VirtualGood" + LiCoreDBBuilder.COL_IS_ACTIVE, true);

		if ((cursor.getCount() != 0) && !"0".equals(virtualGoodID)) {
			row = datasourceReader.update("VirtualGood", values,
					"VirtualGoodID=? ", strArg);
		} else {
			row = datasourceWriter.insert("VirtualGood", null, values);
		}

		cursor.close();
		
		// The ID is escaped because getArrayByClassAndParamsArray inserts params as raw SQL.
		cursor = datasourceReader.getArrayByClassAndParamsArray("VirtualGood", "VirtualGoodID =" + DatabaseUtils.sqlEscapeString(virtualGoodID), null, null);
		cursor.moveToFirst();
		
		LiIapDoActions.signObject(cursor, "VirtualGood");
		
		return row;
	}

	/**
	 * Writes the item with REPLACE. An id of "0" leaves the ID column unset, and the REPLACE
	 * result is then used as the ID for the re-read; for example, a result of 12 looks up ID '12'.
	 * The re-read row is passed to signObject.
	 */
	public synchronized long updateIAPifExist(String tableName, String id,
			LiJSONObject jValues) throws LiErrorHandler {
		ContentValues values = convertContentValueToJson(jValues, tableName, id);
		
		long row = -1;

		if (!"0".equals(id)) {
			values.put(tableName + "ID", id);
		}
		values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, true);
		
		row = getDatabase().replace(LiCoreDBBuilder.TABLE + tableName, null,
				values);
		
		if ( row == -1) {
			row = getDatabase().insert(LiCoreDBBuilder.TABLE + tableName, null,
					values);
		}
		
		if (id.equalsIgnoreCase("0")) {
			id = String.valueOf(row);
		}
		
		Cursor cursor = datasourceReader.getArrayByClassAndParamsArray(tableName,
				tableName+"ID =" + DatabaseUtils.sqlEscapeString(id), null, null);
		cursor.moveToFirst();
		
		if (tableName != "VirtualGoodCategory") {
			LiIapDoActions.signObject(cursor, tableName);
		}
		
		return row;
	}
	
	/**
	 * Like updateIAPInventoryifExist but for any table. Updates when the ID exists and is not "0",
	 * otherwise inserts; for ID "0" the new row ID becomes the lookup key. The item is re-read,
	 * passed to signObject, and the cursor is closed if still open.
	 */
	public synchronized long updateIAPActionifExist(String tableName, String id,
			LiJSONObject jValues) throws LiErrorHandler {
		ContentValues values = convertContentValueToJson(jValues, tableName, id);
		
		long row = -1;
		String[] strArg = { id };
		
		Cursor cursor = datasourceReader.rawQuery(tableName, tableName+"ID =?", strArg);
		
		values.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, true);
		
		if ((cursor.getCount() != 0) && !"0".equals(id)) {
			row = datasourceReader.update(tableName, values, tableName+"ID =? ",
					strArg);
		} else {
			if (!"0".equals(id)) {
				values.put(tableName + "ID", id);
			}
			row = datasourceWriter.insert(tableName, null, values);
		}

		cursor.close();
		
		if (id.equalsIgnoreCase("0")) {
			strArg = null;
			id = String.valueOf(row);
			strArg = new String[] { id } ;
		}
		
		cursor = datasourceReader.getArrayByClassAndParamsArray(tableName,
				tableName+"ID =" + DatabaseUtils.sqlEscapeString(id), null, null);
		cursor.moveToFirst();
		
		if (tableName != "VirtualGoodCategory") {
			LiIapDoActions.signObject(cursor, tableName);
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		return row;
	}
	
	/**
	 * Finds the highest-priority profile row of this type whose count, total, average and maximum
	 * thresholds are all at or below the user's stored figures and whose four flags are all 1. It
	 * saves that priority as the spend or usage profile, then re-signs the profile under "HASH"
	 * and writes it to shared preferences. If nothing matches, nothing changes.
	 */
	public void updateProfile(ProfileType profileType) throws LiJSONException{
		int retrivedProfile = 0;
		String sql = "Select "+
					LiCoreDBBuilder.COL_PROFILE_PRIORITY+
					" from " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_PROFILE_SETTING+" where "+
					LiCoreDBBuilder.COL_PROFILE_TYPE+"=? "+"AND "+
					LiCoreDBBuilder.COL_PROFILE_COUNT+"<=? "+"AND "+
					LiCoreDBBuilder.COL_PROFILE_TOTAL+"<=? "+"AND "+
					LiCoreDBBuilder.COL_PROFILE_AVG+"<=? "+"AND "+
					LiCoreDBBuilder.COL_PROFILE_MAX+"<=? "+"AND "+
					LiCoreDBBuilder.COL_PROFILE_IS_COUNT +"=? "+"AND "+
					LiCoreDBBuilder.COL_PROFILE_IS_TOTAL +"=? "+"AND "+
					LiCoreDBBuilder.COL_PROFILE_IS_AVG+"=? "+"AND "+
					LiCoreDBBuilder.COL_PROFILE_IS_MAX+"=? "+
					"Order By "+
					LiCoreDBBuilder.COL_PROFILE_PRIORITY +" Desc ";
		
		LiJSONObject  userProfile = LiCoreManager.userProfileData.dictionaryRepresentation();
		
		String[] selectionArgs = null;
		boolean isSpent = false;
		// The enum has only these two values and both set selectionArgs, so the query always has
		// its nine arguments.
		switch (profileType) {
		case PROFILE_SPENT:
			isSpent = true;
			selectionArgs = new String[]{
									 profileType.getStr(), 
									 String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataSpendCount)),
									 String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataSpendTotal)),
									 String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataSpendAvg)),
									 String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataSpendMax)),
									 "1","1","1","1"
									 
			};
			break;

		case PROFILE_USAGE:
			selectionArgs = new String[]{
									profileType.getStr(), 
									String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataUseCount)),
									String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataUseTotal)),
									String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataUseAvg)),
									String.valueOf(userProfile.getFloat(LiCoreDBBuilder._ProfileDataUseMax)),
									"1","1","1","1"
									
			};

			break;
		}
		// Reopens only when no connection has been set; a connection left closed by close() is not
		// null and is not reopened here.
		if (getDatabase() == null) {
			LiLogger.LogWarning(TAG, "reopen database");
			openWritable();
		}

		Cursor cursor = getDatabase().rawQuery(sql, selectionArgs);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			retrivedProfile = cursor.getInt(0);
			if (isSpent) {
				LiCoreManager.userProfileData.ProfileDataSpendProfile = retrivedProfile;
			} else {
				LiCoreManager.userProfileData.ProfileDataUseProfile = retrivedProfile;
			}

			LiJSONObject dictionary = LiCoreManager.userProfileData.dictionaryRepresentation();
			dictionary.put("HASH", LiCoreManager.GetSignature(dictionary));

			sharedPrefrences.putMapValueToSharedPref(dictionary, LiRequestConst.getUserProfilePrefs());
		}

		cursor.close();
	}

	/**
	 * One-column list of currency and good image URLs from rows whose ID is not '0'. UNION drops
	 * duplicate URLs.
	 */
	public Cursor getIAPImageUrls() {
		String query = "select " + "VirtualCurrencyImageA" + " from "
				+ "tbl_VirtualCurrency" + " where not VirtualCurrencyID ='0' union "
				+ "select " + "VirtualGoodImageA" + " from " + "tbl_VirtualGood"
				+ " where not VirtualGoodID ='0'";
		return getDatabase().rawQuery(query, null);
	}
	
	/**
	 * Two columns: each promotion's image and its button, both paired with the app event, with
	 * duplicate pairs removed by UNION and the result sorted by event.
	 */
	public Cursor getPromotionUrls() {
		String query = "select " + "PromotionImage"
				+ ", " + "PromotionAppEvent" +
				"  from " + "tbl_Promotion"
				+ " where not PromotionID ='0' union " + "select "
				+ "PromotionButton" + ", " + "PromotionAppEvent" + " from "
				+ "tbl_Promotion" + " where not PromotionID ='0' " +
				"Order By PromotionAppEvent ASC";
		return getDatabase().rawQuery(query, null);
	}

	/**
	 * Compares end times with the current time in milliseconds since the epoch, so they must be
	 * stored in that unit. Returns the number of rows deleted.
	 */
	public int deleteOldPromotion() {

		return getDatabase().delete(LiCoreDBBuilder.TABLE  + "Promotion",
				"PromotionEndTime <?",
				new String[] { String.valueOf(new Date().getTime()) });
	}

	/**
	 * Promotions flagged as waiting to be viewed and with AC set to 1; the caller closes the
	 * cursor.
	 */
	public Cursor getAvailablePromos() {
		return getDatabase().rawQuery(
				"select * from " + LiCoreDBBuilder.TABLE  + "Promotion"
						+ " where PromotionWaitingToBeViewed=1 and PromotionAC=1", new String[] { });
	}
	
	
	/**
	 * Numeric code of each profile kind; getStr supplies it as the type filter in updateProfile,
	 * for example "2" for PROFILE_USAGE.
	 */
	public enum ProfileType {
		PROFILE_SPENT(1), PROFILE_USAGE(2);
		private int type;

		ProfileType(int value) {
			this.type = value;
		}

		public String getStr() {
			return String.valueOf(type);
		}
		
		public int getNumericType() {
			return type;
		}
	}

	/**
	 * Null until a connection has been opened; every instance reads this same field.
	 */
	public static SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Replaces the connection for every caller; the previous connection is not closed here.
	 */
	public static void setDatabase(SQLiteDatabase database) {
		LiCoreDBmanager.database = database;
	}
	
	
}
