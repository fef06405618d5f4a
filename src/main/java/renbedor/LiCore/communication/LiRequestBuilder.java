/*
 * Builds the request payloads that the sync layer posts to the server, and applies write requests
 * to the local SQLite store through the shared reader and writer data sources. For a write, queued
 * unsent actions are read from the action table and turned into a JSON array; the ids of valid
 * actions are added to request.ids, and actions that fail validation are deleted. For a read, the
 * builder puts together a JSON object holding the class name, a Mongo-style filter, sort and
 * paging, the foreign keys and the query kind. It also adds the last-update time stored in the
 * gets table for the same query. The local write path records its outcome in localResponse and
 * copies it to serverResponse. Update requests can first be trimmed to the fields that differ from
 * the local row, with increments grouped under "$inc".
 */
package renbedor.LiCore.communication;

import android.database.Cursor;
import android.util.Log;

import renbedor.LiCore.ISO8601DateFormat;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiFilters.Condition;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.User.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class LiRequestBuilder extends LiRequestConst{

	private static String TAG = LiRequestBuilder.class.getSimpleName();

	/**
	 * 
	 * Reads the unsent actions of the request from the local DB
	 * 
	 * @return {@code LiJSONArray} of the actions to send
	 * @throws LiErrorHandler 
	 */
	public static LiJSONArray getParametersArrayFromDB(LiObjRequestInner request) throws LiErrorHandler {

		Cursor cursor;
		// User and Inventory pass true as the second argument of getUnSentAction; every other
		// class passes false.
		if(request.kClassName.compareTo("User")==0||request.kClassName.compareTo("Inventory")==0)
		{

			cursor = LiObjRequest.datasourceWriter.getUnSentAction(request.requestID, true, request.kClassName);
		}
		else
		{
			cursor = LiObjRequest.datasourceWriter.getUnSentAction(request.requestID, false, request.kClassName);
		}
		LiJSONArray result = new LiJSONArray();
		cursor.getCount();
		// On an empty cursor isAfterLast is already true, so the loop never runs and an empty
		// array is returned with nothing deleted.
		cursor.moveToFirst();
		int actionID = 0;
		// Ids of rows that fail validateCursor are collected here and removed in a single
		// deleteFromAction call after the loop.
		List<String> deleteID = new ArrayList<String>();
		try {		
			while (cursor.isAfterLast() == false) {
				LiJSONObject json = new LiJSONObject();
				LiJSONObject jsonObject;
				String className;
				ISO8601DateFormat date;
				boolean isOnline;					

				int CollumnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID);
				actionID = cursor.getInt(CollumnID);

				CollumnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_KIND);
				int actionKind = cursor.getInt(CollumnID);

				CollumnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);		
				// Starting from an empty object means that unparsable params text still sends the
				// action, with {} as its params. In that case verifyJson and the delete's COL_ID
				// are skipped.
				jsonObject = new LiJSONObject(); 
				try {
					jsonObject = new LiJSONObject(cursor.getString(CollumnID));
					// verifyJson changes the parsed object in place and only has an effect for the
					// User class.
					jsonObject = verifyJson(jsonObject, request.kClassName);
					// Delete actions also carry the request's RecordID under COL_ID, so the server
					// knows which record the action targets.
					if(actionKind == LiCoreDBmanager.ACTION_DELETE){

						json.put(LiCoreDBBuilder.COL_ID, request.RecordID);

					}
				} catch (LiJSONException e) {
					LiLogger.LogError(TAG, "Invalid values in " + LiCoreDBBuilder.COL_PARAMS_ARRAY);
				}

				CollumnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME);
				className =  cursor.getString(CollumnID);

				CollumnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_DATE);
				// If reading the long from COL_LOCAL_DATE throws, the default-constructed date is
				// kept and the action is still built.
				date = new ISO8601DateFormat();
				try {
					date = new ISO8601DateFormat(cursor.getLong(CollumnID));
				} catch (Exception e) {
					LiLogger.LogError(TAG, "Invalid values in " + LiCoreDBBuilder.COL_LOCAL_DATE);
				}

				CollumnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_IS_ONLINE);
				isOnline =  cursor.getInt(CollumnID)!=0;

				// A row that passes is added to request.ids even when the class filter below keeps
				// it out of the posted array, so the caller can still mark it as handled.
				if (LiObjRequest.datasourceReader.validateCursor(cursor)) {
					request.ids.add(String.valueOf(actionID));
					json.put(LiCoreDBBuilder.COL_ACTION_ID, actionID);
					json.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, jsonObject);
					json.put(LiCoreDBBuilder.COL_CLASS_NAME, className);
					json.put(LiCoreDBBuilder.COL_LOCAL_DATE, date.getDateObject());
					json.put(LiCoreDBBuilder.COL_IS_ONLINE, isOnline);
					json.put(LiCoreDBBuilder.COL_KIND, actionKind);
					
					// For the User class only update actions go into the batch; all other kinds
					// are still marked as sent through request.ids but are never posted.
					if (!(json.length() == 0)) {
						if (!"User".equals(request.kClassName)
								|| ((actionKind == LiCoreDBmanager.ACTION_UPDATE) && "User".equals(request.kClassName))) {
							result.put(json);
						}
						
					}
				} else {
					LiLogger.LogDebug(TAG, "Action Failed Verification: ");
					deleteID.add(String.valueOf(actionID));
				}
				actionID = 0;
				cursor.moveToNext();
			}

			// Delete records that failed validation
			if (!deleteID.isEmpty()) {
				LiLogger.LogInfo(TAG, "DELETES UNVALIDATED REQUEST");
				// The array is created at the exact size, so toArray fills it and no new one is
				// allocated.
				String[] strArg = new String[deleteID.size()];
				LiObjRequest.datasourceWriter.deleteFromAction(deleteID.toArray(strArg));
			}
			cursor.close();
			return result;
		} catch (LiJSONException e) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR,
					"Invalid values ");
		}
	}

	protected static List<NameValuePair> BuildWriteRequest(LiObjRequestInner request)
			throws LiErrorHandler {

		// Marks the request as a write before any building, so callers can tell how to handle the
		// response.
		request.WriteAction = true;

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// In batch mode the parameters string already set on the request is posted unchanged and
		// the DB is not read. Otherwise it is rebuilt from the unsent actions.
		if(!request.batch){
			LiJSONArray ParametersArray = getParametersArrayFromDB(request);		
			request.setStringParametersArray(ParametersArray.toString());			
		}
		// For example, a non-batch request posts batch=false plus the parameters tag mapped to a
		// JSON array such as [{actionID..., params...}].
		list.add(new BasicNameValuePair("batch",Boolean.toString(request.batch)));
		list.add(new BasicNameValuePair(getPostParametersArrayTag(),request.getStringParametersArray()));
		return list;

	}
	
	protected static void doWriteRequestOnLocal(LiObjRequestInner request, boolean enableOffline)
			throws LiErrorHandler, LiJSONException {

		// A count of -1 stays in place only for branches that never assign it. Each branch checks
		// its own result.
		long count = -1;
		NameValuePair newItem_keyVal;
		LiJSONObject jObject = new LiJSONObject();

		switch (request.Action) {
		case ADD_ACTION:

			// The pair's name holds the new row id and its value holds the insert result.
			newItem_keyVal = LiObjRequest.datasourceWriter.addObject(request.kClassName,
					request.parametersArrayList, isOnline, enableOffline);

			// "-1" is the row id of a failed insert.
			if (!"-1".equals(newItem_keyVal.getValue())) {
				jObject.put(LiCoreDBBuilder.COL_ID, newItem_keyVal.getName());
				request.localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_SUCCESSFUL),
						"Item was successfully ADDED to mobile DB", jObject);
				request.localResponse.newObjID = newItem_keyVal.getName();
				request.localResponse.addedObject = request.addedObject;
			} else {
				request.localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_ERROR),
						"Add operation failed, Verify input values correctness, and try again",
						jObject);
	
			}
			break;

		case DELETE_ACTION:

			// The count is the number of rows deleted, so only a value above 0 counts as success.
			count = LiObjRequest.datasourceWriter.deleteObjectByID(request.kClassName,
					request.RecordID, isOnline, enableOffline);

			if (count > 0) {
				jObject.put(LiCoreDBBuilder.COL_ID, request.RecordID);
				request.localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_SUCCESSFUL),
						"Item was successfully DELETED from mobile DB", jObject);
				
			} else {
				jObject.put(LiCoreDBBuilder.COL_ID, request.RecordID);
				request.localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_ERROR),
						"Delete operation failed, Verify item ID correctness",
						jObject);
			
			}
			break;

		// These four actions share one writer call. request.Action is passed on so that the writer
		// can tell them apart.
		case UPDATE_ACTION:
		case UPLOAD_FILE:
		case UPDATE_POSITION:
		case UPDATE_VIRTUAL_GOOD_DATA:
			
			count = LiObjRequest.datasourceWriter.UpdateObjectByID(request.kClassName,
					request.RecordID, request.parametersArrayList, isOnline,
					request.Action,	enableOffline);

			if (count > 0) {
				jObject.put(LiCoreDBBuilder.COL_ID, request.RecordID);
				request.localResponse = new LiObjResponse(
						RenbedorResponse.toInt(RenbedorResponse.RESPONSE_SUCCESSFUL),
						"Item was successfully UPDATED in mobile DB", jObject);
				
			} else {
				jObject.put(LiCoreDBBuilder.COL_ID, request.RecordID);
				// On failure the values that were attempted are echoed back under "Values" so the
				// caller can inspect them.
				jObject.put("Values", request.parametersArrayList);

				request.localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_ERROR),
						"Update operation failed, Verify input values correctness",
						jObject);
			}
			break;

		case ADD_IAP_ACTION:

			// ADD_IAP_ACTION reports success whatever the count is. The count becomes newObjID as
			// text, so a count of 1 gives "1".
			count = LiObjRequest.datasourceWriter.updateIAPActionifExist(request.kClassName,
					request.RecordID, request.parametersArrayList);

			request.localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_SUCCESSFUL),
					"Inventory updated", jObject);
			request.localResponse.newObjID = String.valueOf(count);
			request.localResponse.addedObject = request.addedObject;
			break;

		case UPDATE_IAP_ACTION:

			count = LiObjRequest.datasourceWriter.updateIAPActionifExist(request.kClassName,
					request.RecordID, request.parametersArrayList);

			// When the count is 0, this branch sets no response, so localResponse keeps whatever
			// it already held and that value is copied below.
			if (count > 0) {
				jObject.put(LiCoreDBBuilder.COL_ID, request.RecordID);
				request.localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_SUCCESSFUL),
						"Item was successfully UPDATED in mobile DB", jObject);
			}
			break;

		case UPDATE_INVENTORY:

			String id;
			// A RecordID of "0" means the record has no id yet, so a temporary id is built from
			// "temp_" plus the current epoch milliseconds, for example "temp_12345".
			if ("0".equals(request.RecordID)) {
				Date d = new Date();
				id = "temp_" + String.valueOf(d.getTime());
			} else {
				id = request.RecordID;
			}
			LiObjRequest.datasourceWriter.updateIAPifExist(request.kClassName, id,
					request.parametersArrayList);
			request.localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_SUCCESSFUL),
					"Inventory updated", jObject);
			request.localResponse.newObjID = id;
			request.localResponse.addedObject = request.addedObject;
			break;
		default:
			break;
		}

		// Both fields hold the same object, so callers reading either one see the local outcome.
		request.serverResponse = request.localResponse;
	}

	static void validateUpdateActionFields(LiObjRequestInner request)
			throws LiJSONException {

		// names() returns a separate array, so removing keys from parametersArrayList later does
		// not shift this loop.
		LiJSONArray keys = request.parametersArrayList.names();
		String selection, table;
		Cursor currentRow;

		table = LiCoreDBBuilder.TABLE + request.kClassName;

		// For the class "Item" this gives "ItemID=?", bound to request.RecordID. The class name
		// itself is concatenated into the SQL text.
		selection = request.kClassName + "ID=?";

		currentRow = datasourceReader.rawQuery("Select * From " + table
				+ " where " + selection, new String[] { request.RecordID });
		currentRow.moveToFirst();
		
		int length = keys.length();
		Integer ValueInt = null;
		Float valueFloat = null;
		Double valueDouble = null;
		Long valueLong = null;
		String valueString = null;
		LiJSONArray ValueArray = null;
		LiJSONObject valueObject = null;
		Object value = null;
		Boolean equalValues = false;

		// With no matching local row there is nothing to compare against, so every field goes
		// out, and the increments below with them.
		if(currentRow.getCount() == 0){
			length = 0;// no local row to compare with
		}
		
		// Each key with a matching column is read from the row using the Java type of the new
		// value. When the two are equal the key is dropped, so only changed fields are sent. For
		// example, params {Score:5, Name:"a"} against a row with Score 5 and Name "b" become
		// {Name:"a"}.
		for (int x = 0; x < length; x++) {
			String key = keys.getString(x);
			int columnIndex = currentRow.getColumnIndex(key);
			if(columnIndex == -1){
				continue;// this key is only in parameterArray and not in local DB
			}
			value = request.parametersArrayList.get(key);

			if (value instanceof Integer) {
				ValueInt = currentRow.getInt(columnIndex);
				if (ValueInt.equals(value)) {
					equalValues = true;
				}
			} else if (value instanceof Float) {
				valueFloat = currentRow.getFloat(columnIndex);
				if (valueFloat.equals(value)) {
					equalValues = true;
				}
			} else if (value instanceof Long) {
				valueLong = currentRow.getLong(columnIndex);
				if (valueLong.equals(value)) {
					equalValues = true;
				}
			} else if (value instanceof String) {
				valueString = currentRow.getString(columnIndex);
				if (value.equals(valueString)) {
					equalValues = true;
				}
			} else if (value instanceof Double) {
				valueDouble = currentRow.getDouble(columnIndex);
				if (valueDouble.equals(value)) {
					equalValues = true;
				}
			} else if (value instanceof Boolean) {
				boolean boolValue = currentRow.getInt(columnIndex) == 1 ? true
						: false;
				equalValues = value.equals(boolValue);
			} else if (value instanceof LiJSONObject) {
				// A JSON object is compared only if it carries the date tag, by checking that long
				// against the column's long. Any other object is always kept.
				valueObject = (LiJSONObject) value;
				if (valueObject.has(LiObjRequest.getDatetag())) {
					long date = valueObject.getLong(LiObjRequest.getDatetag());
					long dateOnDB = currentRow.getLong(columnIndex);
					if (date == dateOnDB) {
						equalValues = true;
					}
				}
			} else if (value instanceof LiJSONArray) {
				ValueArray = (LiJSONArray) value;
				// Arrays are compared as serialized text, ignoring case.
				if (ValueArray.toString().equalsIgnoreCase(
						currentRow.getString(columnIndex))) {
					equalValues = true;
				}
			}

			if (equalValues) {
				request.parametersArrayList.remove(key);
				// The flag is reset after each removal so that one match does not carry over to
				// the next key.
				equalValues = false;
			}
		}
		currentRow.close();

		// INCREMENT\DECREMENT
		if (request.incrementedFields != null
				&& request.incrementedFields.length() != 0) {
			// Incremented keys are taken out of the plain set and grouped under "$inc". For
			// example, incrementedFields {Coins:10} with params {Coins:50, Name:"a"} gives
			// {Name:"a", $inc:{Coins:10}}. This step runs even when no local row was found.
			keys = request.incrementedFields.names();
			length = keys.length();
			LiJSONObject incJosn = new LiJSONObject();// {$inc:{a:10, b:20...
														// },
			for (int x = 0; x < length; x++) {
				String key = keys.getString(x);
				if (request.parametersArrayList.has(key)) {
					request.parametersArrayList.remove(key);
				}
				incJosn.put(key, request.incrementedFields.get(key));

			}
			request.parametersArrayList.put("$inc", incJosn);
		}
	}

	static LiJSONObject GetForeignKeysForGetRequest(LiObjRequestInner request) {
		// Maps each parent field to its parent class for every foreign-key row whose child is this
		// class. A later row with the same parent field replaces the earlier one.
		Cursor cursor =	LiObjRequest.datasourceReader.getForeignKeyByChild(request.kClassName);
		
		cursor.moveToFirst();
		LiJSONObject FK_JsonObject = new LiJSONObject();
		while (cursor.isAfterLast() == false) {
			int paraentClassIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_CLASS);
			int paraentFieldNameIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_FIELD);
			// Rows without either column are skipped. A put that fails is ignored, so that row's
			// key is left out.
			if (paraentClassIndex > -1 && paraentFieldNameIndex > -1) {

				String paraentClass = cursor.getString(paraentClassIndex);
				String paraentField = cursor.getString(paraentFieldNameIndex);
				try {
					FK_JsonObject.put(paraentField, paraentClass);
				} catch (LiJSONException e) {									
				}
			}
			cursor.moveToNext();
		}
		cursor.close();

		return FK_JsonObject;
	}

	static List<NameValuePair> BuildGetRequest(LiObjRequestInner request) throws LiJSONException {

		// Profile setting and profile data gets skip ordering, the foreign-key list and the query
		// kind, and look up their last-update time by class name only.
		boolean specialGet = false; // for profileSetting and GetProfile
		// request
		if (request.Action == RequestAction.GET_PROFILE_SETTING
				|| request.Action == RequestAction.GET_PROFILE_DATA) {

			specialGet = true;
		}

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		LiJSONObject jObject = new LiJSONObject();
		jObject.put(LiObjRequest.DbGetClassName, request.kClassName);
		// Default sort is by "_id", with ST 0 meaning ascending.
		String SF = "_id";
		int ST = 0;

		LiJSONObject FK_JsonObject = GetForeignKeysForGetRequest(request);
		
		
		if(request.query != null) // Renbedor default query
			
		{
			LiFilters filter = request.query.Lifilters;
			LiOrderBy orderBy = request.query.getOrderBy();
			LiGeoFilter geoFilter = request.query.getGeoFilter();

			// OrderBy
			if (orderBy != null && specialGet == false) {
				// Sort field
				if (orderBy != null && orderBy.list != null
						&& !orderBy.list.isEmpty()) {
					NameValuePair DbOrderBy = orderBy.list.get(0);
					// Only the first order-by entry is used. Sorting by <class>ID maps to "_id",
					// so the class Item ordered by ItemID sends SF "_id".
					SF = DbOrderBy.getName().equalsIgnoreCase(
							request.kClassName + "ID") ? "_id" : DbOrderBy
									.getName();

									String strOrderBy = DbOrderBy.getValue();
									// ST is 1 (descending) unless the direction is "ASC".
									if (strOrderBy != null && strOrderBy != ""
											&& !strOrderBy.equalsIgnoreCase("ASC")) {
										ST = 1;
									} else {
										ST = 0;
									}
				}
			}

			// GeoFilter.
			if (geoFilter != null) {
				LiBasicExpression expr = geoFilter.getGeoBasicFilter();
				if (filter == null){
					filter = expr;
				}
				else{
					// The geo expression is combined with AND in front of any existing filter.
					// With no filter, the geo expression is used alone.
					filter = new LiFilters(expr, Condition.AND, filter);
				}
			}

			// With no filter the query starts as an empty object but still carries SF and ST.
			LiJSONObject mongoQuery = new LiJSONObject();
			// Selection query - DbGet Parameters
			if (filter != null) {
				mongoQuery = filter.toMongoJsonObj(request.kClassName);
			}

			mongoQuery.put("SF", SF);
			mongoQuery.put("ST", ST);
			
			// Page number and records per page are sent only for PAGER queries.
			if (request.queryKind == QueryKind.PAGER) {

				mongoQuery.put("PG", request.query.getPage());
				mongoQuery.put("RC", request.query.getRecsPerPage());
			}

			jObject.put(LiObjRequest.DbGetParameters, mongoQuery);
		}

		if (!(request.Action == RequestAction.GET_PROFILE_SETTING || request.Action == RequestAction.GET_PROFILE_DATA)) {
			jObject.put(LiObjRequest.DbFKList, FK_JsonObject);
			// A null queryKind is sent as the FULL ordinal.
			jObject.put(LiObjRequest.DbGetKind, (request.queryKind == null ? QueryKind.FULL
					.ordinal() : request.queryKind.ordinal()));
		}

		// Add DB Last Update Date-Time
		if (request.Action.compareTo(RequestAction.GET_INVENTORY)!=0)
			jObject = addDateToRequest(request,jObject,specialGet);

		// The lookup in addDateToRequest was keyed on this object's text before DbGetLastUpdate
		// was added. The stored copies below include that date when one was found.
		request.parametersArrayList = jObject;
		request.getParamsArraySQL = jObject.toString();
		request.setStringParametersArray(jObject.toString());

		list.add(new BasicNameValuePair(LiObjRequest.getPostParametersArrayTag(),
				jObject.toString()));
		return list;
	}

	private static LiJSONObject addDateToRequest(
			LiObjRequestInner request, LiJSONObject jObject, boolean specialGet) throws LiJSONException {
		Cursor cursor;
		if(request.kClassName.startsWith("Dyna"))
		{
			Log.w("DYna","s");
		}
		// Profile gets look up the gets table by class name only. Every other get is matched by
		// the exact JSON text of the request together with the class.
		if(specialGet)
		{
			cursor = LiObjRequest.datasourceReader.getTableGetsByClassName(request.kClassName);
		}
		else
		{
			cursor = LiObjRequest.datasourceReader.getTableGetsByParametersArray(jObject.toString(), request.kClassName);
		}
		cursor.moveToFirst();
		LiJSONObject LU_JsonObject = new LiJSONObject();
		if (cursor.getCount() > 0) {
			LiLogger.LogDebug(TAG + " BuildGetRequest", "Retreiving the date prior execution");
			int LUIndex = cursor.getColumnIndex(LiCoreDBBuilder.TABLE_GETS + LiCoreDBBuilder.COL_LAST_UPDATE);
			int IDIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_GETS_ID);
			// Both columns must exist. The row's id is kept in getRequestID, and its last-update
			// time is sent under the date tag.
			if(LUIndex > -1 && IDIndex > -1){
				request.getRequestID = cursor.getInt(IDIndex);
				long date = cursor.getLong(LUIndex);
				LU_JsonObject.put(LiObjRequest.getDatetag(), date);
			}
		}
		cursor.close();
		cursor = null;
		// A query never run before finds no row, so DbGetLastUpdate is left out.
		if (!(LU_JsonObject.length() == 0)) {
			jObject.put(LiObjRequest.DbGetLastUpdate, LU_JsonObject);
			LiLogger.LogDebug(TAG + " BuildGetRequest", "DbGetLastUpdate " + LU_JsonObject.toString());
		}

		return jObject;

	}

	// ------------------------------------------------------------------------------------------//
	// InitStore Build Request
	// ------------------------------------------------------------------------------------------//

	static List<NameValuePair> BuildGetInitStoreRequest(LiObjRequestInner request) throws LiJSONException {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		LiJSONObject jObject = new LiJSONObject();

		// Inventory requests do not need the last update date
		if (request.Action.compareTo(RequestAction.GET_INVENTORY) !=0)
		{
			// Here the gets-table key is only the text of the caller's parameters, not the whole
			// request object as in BuildGetRequest.
			Cursor cursor = LiObjRequest.datasourceReader.getTableGetsByParametersArray(request.parametersArrayList.toString(), request.kClassName);
			cursor.moveToFirst();
			LiJSONObject LU_JsonObject = new LiJSONObject();
			if (cursor.getCount() > 0) {

				LiLogger.LogDebug(TAG + " BuildGetRequest", "Retreiving the date prior execution");

				int LUIndex = cursor.getColumnIndex(LiCoreDBBuilder.TABLE_GETS + LiCoreDBBuilder.COL_LAST_UPDATE);
				int IDIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_GETS_ID);

				if(LUIndex > -1 && IDIndex > -1){
					request.getRequestID = cursor.getInt(IDIndex);
					long date = cursor.getLong(LUIndex);
					LU_JsonObject.put(LiObjRequest.getDatetag(), date);
				}
			}

			cursor.close();
			cursor = null;
			if (!(LU_JsonObject.length() == 0)) {

				jObject.put(LiObjRequest.DbGetLastUpdate, LU_JsonObject);
				LiLogger.LogDebug(TAG + " BuildGetRequest", "DbGetLastUpdate " + LU_JsonObject.toString());
			}
		}
		// queryKind must be non-null here, because calling ordinal() on null throws a
		// NullPointerException. BuildGetRequest falls back to FULL instead.
		jObject.put(LiObjRequest.DbGetKind, request.queryKind.ordinal());

		jObject.put(LiObjRequest.DbGetParameters, request.parametersArrayList);

		request.setStringParametersArray(jObject.toString());
		// getParamsArraySQL holds only the inner parameters here, whereas BuildGetRequest stores
		// the whole request object.
		request.getParamsArraySQL = request.parametersArrayList.toString();

		list.add(new BasicNameValuePair(LiObjRequest.getPostParametersArrayTag(),
				request.getStringParametersArray()));
		return list;
	}

    /**
     * Strips read-only User fields from queued updates before they are sent.
     */
    private static LiJSONObject verifyJson(LiJSONObject jsonObject, String className) {
        // Works on the passed object itself, so the caller's copy loses these fields too. Any
        // class other than User is returned untouched.
        if ("User".equals(className)) {
            if (jsonObject.has(UserData.LiFieldUser.UserName)) {
                jsonObject.remove(UserData.LiFieldUser.UserName);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserMainCurrencyBalance)) {
                Log.d(TAG, "Removed balance from request");
                jsonObject.remove(UserData.LiFieldUser.UserMainCurrencyBalance);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserSecondaryCurrencyBalance)) {
                Log.d(TAG, "Removed balance from request");
                jsonObject.remove(UserData.LiFieldUser.UserSecondaryCurrencyBalance);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserIsRegistered)) {
                jsonObject.remove(UserData.LiFieldUser.UserIsRegistered);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserLastLogin)) {
                jsonObject.remove(UserData.LiFieldUser.UserLastLogin);
            }
            if (jsonObject.has(UserData.LiFieldUser.UserRegisterDate)) {
                jsonObject.remove(UserData.LiFieldUser.UserRegisterDate);
            }
        }
        return jsonObject;

    }

}
