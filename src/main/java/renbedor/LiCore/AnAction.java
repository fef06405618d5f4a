/*
 * Keeps three kinds of analytics counters in a local table, one row per key: promo rows keyed by
 * the caller's id, session rows keyed by the current year/month/day, and game rows keyed by level.
 * Each AddAnalytics overload runs in an AsyncTask that reads the rows with the same key and kind,
 * adds their stored counts to the new ones, deletes them and writes one merged row whose counts
 * live as JSON in the parameters column. When LiCoreManager.isOnline is set, the write is followed
 * by SendAnalytics, which claims every row whose udid is "0" under a fresh UUID, posts them in one
 * request, and then deletes them on success or resets their udid to "0" for a later try.
 * BuildAnActionFromCursor, initWithCursor and dictionaryRepresentation convert between cursor
 * rows, objects and the JSON that is sent, and createDB describes the table's columns.
 */
package renbedor.LiCore;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import renbedor.LiCore.communication.LiFilters;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("unused")
public final class AnAction extends AnActionData{

	/**
	 * Kinds are stored by ordinal in the kind column, so NULL is 0, PROMO 1, SESSION 2 and GAME 3;
	 * reordering or inserting constants would make rows already stored match the wrong kind.
	 */
	private enum AnActions{
		NULL,
		PROMO,
		SESSION,
		GAME
	}
	
//	Promo	
	private static final String Params_Identifier= "Identifier";
	/**
	 * Keys inside the JSON parameters of a PROMO row; Identifier and Loc are overwritten with the
	 * new values on each merge, while Eligible, View and Used are summed.
	 */
	private static final String Params_Eliglble  = "Eligible";
	private static final String Params_View      = "View";
    private static final String Params_Used      = "Used";
    private static final String Params_Loc       = "Loc";

//  Session
    private static final String Params_Count     = "Count";
    /**
     * Keys of a SESSION row; all three are summed across merges, Sum as a long.
     */
    private static final String Params_Sum       = "Sum";
    private static final String Params_Unique    = "Unique";

//    Success Failed
    private static final String Params_CountSucceed = "CountSucceed";
    private static final String Params_TimeSucceed  = "TimeSucceed";
    private static final String Params_ScoreSucceed = "ScoreSucceed";
    private static final String Params_MCSucceed    = "MCSucceed";
    private static final String Params_SCSucceed    = "SCSucceed";
    private static final String Params_BonusSucceed = "BonusSucceed";
    
    private static final String Params_CountFailed = "CountFailed";
    private static final String Params_TimeFailed  = "TimeFailed";
    private static final String Params_ScoreFailed = "ScoreFailed";
    private static final String Params_MCFailed    = "MCFailed";
    private static final String Params_SCFailed    = "SCFailed";
    private static final String Params_BonusFailed = "BonusFailed";

	/**
	 * Returns at once; the synchronized lock covers only creating and starting the task, not the
	 * database work in doInBackground, which runs later on the AsyncTask's thread without holding
	 * that lock.
	 */
	public static synchronized void AddAnalytics(final String id, final String identifier, final int eligble,final int view, final int used) throws LiJSONException{
		new AsyncTask<String, Void, Boolean>() {
			@Override
            protected Boolean doInBackground(String... strParams)  {
				int _eligble = eligble;
				int _view    = view;
				int _used    = used;
	
				LiJSONObject params = new LiJSONObject();
				LiFilters filter = new LiFilters(new LiFilters(LiFieldAnAction.AnActionID,LiFilters.Operation.EQUAL,id),LiFilters.Condition.AND,new LiFilters(LiFieldAnAction.AnActionKind,LiFilters.Operation.EQUAL,AnActions.PROMO.ordinal()));
			
				Cursor cursor = LiCoreManager.datasourceReader.getArrayByClassAndParamsArray("AnAction", filter.toString(), null, null);
				List<AnAction> list = BuildAnActionFromCursor(cursor);
				// Sums the stored Eligible, View and Used values into the local copies; e.g. a
				// stored View of 4 plus a new view of 1 gives 5. A key missing from a row adds
				// nothing, and a row whose value can't be read is logged and the loop goes on to
				// the next row.
				if(list.size() > 0){
					Iterator<AnAction> iter = list.iterator();
					while(iter.hasNext()){
						AnAction analytics = iter.next();
						try {
							if (analytics.AnActionParameters.has(Params_Eliglble)){
								_eligble += analytics.AnActionParameters.getInt(Params_Eliglble);
							}
					
							if (analytics.AnActionParameters.has(Params_View)){
									_view += analytics.AnActionParameters.getInt(Params_View);
							}
					
							if (analytics.AnActionParameters.has(Params_Used)){
									_used += analytics.AnActionParameters.getInt(Params_Used);
							}
						} catch (LiJSONException e) {
                            LiLogger.LogError(AnAction.class.getSimpleName(), "Failed mergin Promo analytics action "+e.getMessage());
						}
					}
					// The merged rows are removed, matched by id alone, before the single combined
					// row is written.
					LiCoreManager.datasourceWriter.delete("AnAction", LiFieldAnAction.AnActionID.toString()+"= ?", new String[] {id});
				}
				// The row carries no udid, leaving that column to its default; createDB declares
				// the default as "0", which is the value SendAnalytics treats as not yet sent.
				ContentValues values = new ContentValues();
				values.put(LiFieldAnAction.AnActionID.toString(),id);
				values.put(LiFieldAnAction.AnActionKind.toString(),AnActions.PROMO.ordinal());
				values.put(LiFieldAnAction.AnActionLocalTime.toString(),GregorianCalendar.getInstance().getTimeInMillis());
				values.put(LiFieldAnAction.AnActionLocalTime.toString(),GregorianCalendar.getInstance().getTimeInMillis());
				
				try {
					params.put(Params_Identifier,identifier);
					params.put(Params_Eliglble, _eligble);
					params.put(Params_View, _view);
					params.put(Params_Used, _used);
                    params.put(Params_Loc, LiCoreManager.localized);
				} catch (LiJSONException e) {
                    LiLogger.LogError(AnAction.class.getSimpleName(), "Failed building Promo analytics action "+e.getMessage());
					return false;
				}
				
				values.put(LiFieldAnAction.AnActionParameters.toString(),params.toString());
				LiCoreManager.datasourceWriter.replace("AnAction", null, values);
                // SendAnalytics makes its request with startSync on this same background thread,
                // so this task does not finish until the send attempt does.
                if (LiCoreManager.isOnline)
                    SendAnalytics();
                return  true;
            }
		}.execute();
	}
	
	
	
	/**
	 * Adds to today's session totals; count and unique are ints and sum is a long, each added to
	 * the values already stored under today's key.
	 */
	public static synchronized void AddAnalytics(final int count, final long sum,final  int unique) throws LiJSONException{
		new AsyncTask<String, Void, Boolean>() {


			@Override
			protected Boolean doInBackground(String... strParams) {
				int _count  = count;
				long _sum   = sum;
				int _unique = unique;

				Calendar date = GregorianCalendar.getInstance();
				// Calendar.MONTH counts from zero, so the key's middle part is one less than the
				// calendar month: the fifth day of the third month gives year/2/5. The key follows
				// the default time zone, so a new row starts after local midnight.
				String _id = String.valueOf(date.get(Calendar.YEAR))+"/"+String.valueOf(date.get(Calendar.MONTH))+"/"+String.valueOf(date.get(Calendar.DAY_OF_MONTH));
				LiJSONObject params = new LiJSONObject();
				// Only today's own row matches, not another day whose key contains today's.
				LiFilters filter = new LiFilters(new LiFilters(LiFieldAnAction.AnActionID,LiFilters.Operation.EQUAL,_id),LiFilters.Condition.AND,new LiFilters(LiFieldAnAction.AnActionKind, LiFilters.Operation.EQUAL, AnActions.SESSION.ordinal()));
				Cursor cursor = LiCoreManager.datasourceReader.getArrayByClassAndParamsArray("AnAction", filter.toString(), null, null);
				List<AnAction> list = BuildAnActionFromCursor(cursor);
				// Each stored row adds its Count, Sum and Unique to the new values; a key missing
				// from a row adds nothing.
				if(list.size() > 0){
					Iterator<AnAction> iter = list.iterator();

					while(iter.hasNext()){
						AnAction analytics = iter.next();

						try {

							if (analytics.AnActionParameters.has(Params_Count))
								_count += analytics.AnActionParameters.getInt(Params_Count);

							if (analytics.AnActionParameters.has(Params_Sum))
								_sum += analytics.AnActionParameters.getLong(Params_Sum);

							if (analytics.AnActionParameters.has(Params_Unique))
								_unique += analytics.AnActionParameters.getInt(Params_Unique);

						} catch (LiJSONException e) {
                            LiLogger.LogError(AnAction.class.getSimpleName(), "Failed mergin Session analytics action "+e.getMessage());
						}
					}
					// Like the lookup above, this delete needs an exact id match together with the
					// SESSION kind.
					LiCoreManager.datasourceWriter.delete("AnAction", LiFieldAnAction.AnActionKind.toString()+"= ? and "+LiFieldAnAction.AnActionID.toString()+"= ? ", new String[] {String.valueOf(AnActions.SESSION.ordinal()),_id});
				}
				ContentValues values = new ContentValues();
				values.put(LiFieldAnAction.AnActionID.toString(),_id);
				values.put(LiFieldAnAction.AnActionKind.toString(), AnActions.SESSION.ordinal());
				// The local time comes from the same calendar reading that built the id, so the
				// key and the timestamp agree.
				values.put(LiFieldAnAction.AnActionLocalTime.toString(), date.getTimeInMillis());
				values.put(LiFieldAnAction.AnActionLocalTime.toString(),date.getTimeInMillis());

				try {
					params.put(Params_Count, _count);
					params.put(Params_Sum,_sum);
					params.put(Params_Unique,_unique);
				} catch (LiJSONException e) {
                    LiLogger.LogError(AnAction.class.getSimpleName(), "Failed building session analytics action "+e.getMessage());
					return false;
				}

				values.put(LiFieldAnAction.AnActionParameters.toString(),params.toString());
				LiCoreManager.datasourceWriter.replace("AnAction", null, values);
                if (LiCoreManager.isOnline)
                    SendAnalytics();
                return  true;
			}
		}.execute();
	}	
	
	 /**
	  * Picks the success or failure slots by result: WIN passes the counts as the Succeeded
	  * arguments with zeros for Failed, LOSE does the reverse, and any other result records
	  * nothing. The private overload runs inside this task, so its read, merge and write happen
	  * off the caller's thread.
	  */
	 public static synchronized void AddAnalytics(final String level, final LiSessionManager.LiGameResult result, final int Count, final long Time,final int Score, final int MC, final int SC, final int Bonus){
		 new AsyncTask<String, Void, Boolean>() {
			@Override
            protected Boolean doInBackground(String... strParams)  {
				switch (result) {
					case WIN:
						try {
							// Argument order alternates succeeded and failed for each measure in
							// turn: Count, Time, Score, MC, SC, Bonus.
							AddAnalytics(level, Count, 0, Time, 0, Score, 0, MC, 0, SC, 0, Bonus, 0);
						}catch (LiJSONException e) {
                            LiLogger.LogError(AnAction.class.getSimpleName(), "Failed Sending Game Success analytics "+e.getMessage());
						}
						break;
					case LOSE:
						try {
							AddAnalytics(level, 0, Count, 0, Time, 0, Score, 0, MC, 0, SC, 0, Bonus);
						}catch (LiJSONException e) {
                            LiLogger.LogError(AnAction.class.getSimpleName(), "Failed Sending Game Faile analytics "+e.getMessage());
						}
						break;

					default:
						break;
				}
				return true;
             }
		 }.execute();
	}

	/**
	 * The counter parameters are plain copies, so the merge adds the stored totals onto them
	 * directly. Unlike the other overloads, a LiJSONException from reading a stored value escapes
	 * to the caller before anything is deleted, leaving the stored rows as they were. This method
	 * and SendAnalytics are static synchronized on the same class lock, so a game merge and a send
	 * do not interleave, while the promo and session tasks take no lock for their merge.
	 */
	private static synchronized void AddAnalytics(final String level,int CountSucceed, int CountFailed, long TimeSucceed, long TimeFailed, int ScoreSucceed, int ScoreFailed,int MCSucceed, int MCFailed,int SCSucceed, int SCFailed,int BonusSucceed, int BonusFailed) throws LiJSONException{
				Calendar date = Calendar.getInstance();
	            LiJSONObject params = new LiJSONObject();
				// Matches only the level's own row, not a level whose name contains this one.
				LiFilters filter = new LiFilters(new LiFilters(LiFieldAnAction.AnActionID,LiFilters.Operation.EQUAL,level),LiFilters.Condition.AND,new LiFilters(LiFieldAnAction.AnActionKind, LiFilters.Operation.EQUAL, AnActions.GAME.ordinal()));
				Cursor cursor = LiCoreManager.datasourceReader.getArrayByClassAndParamsArray("AnAction", filter.toString(), null, null);
				List<AnAction> list = BuildAnActionFromCursor(cursor);
				// Example: a stored row with CountSucceed 3 and TimeSucceed 900, merged with a win
				// of Count 1 and Time 100, gives 4 and 1000, while every Failed total stays 0.
				if(list.size() > 0){
					Iterator<AnAction> iter = list.iterator();
			
					while(iter.hasNext()){
						AnAction analytics = iter.next();
								if (analytics.AnActionParameters.has(Params_CountSucceed))
									CountSucceed += analytics.AnActionParameters.getInt(Params_CountSucceed);
						
						        if (analytics.AnActionParameters.has(Params_TimeSucceed))
						        	TimeSucceed += analytics.AnActionParameters.getLong(Params_TimeSucceed);
						        
						        if (analytics.AnActionParameters.has(Params_ScoreSucceed))
						        	ScoreSucceed += analytics.AnActionParameters.getInt(Params_ScoreSucceed);
						        
						        if (analytics.AnActionParameters.has(Params_MCSucceed))
									MCSucceed += analytics.AnActionParameters.getInt(Params_MCSucceed);
						        
						        if (analytics.AnActionParameters.has(Params_SCSucceed))
									SCSucceed += analytics.AnActionParameters.getInt(Params_SCSucceed);
						        
						        if (analytics.AnActionParameters.has(Params_BonusSucceed))
						        	BonusSucceed += analytics.AnActionParameters.getInt(Params_BonusSucceed);
						        
						        if (analytics.AnActionParameters.has(Params_CountFailed))
						        	CountFailed += analytics.AnActionParameters.getInt(Params_CountFailed);
						        
						        if (analytics.AnActionParameters.has(Params_TimeFailed))
						        	TimeFailed += analytics.AnActionParameters.getLong(Params_TimeFailed);
						        
						        if (analytics.AnActionParameters.has(Params_ScoreFailed))
						        	ScoreFailed += analytics.AnActionParameters.getInt(Params_ScoreFailed);
						        
						        if (analytics.AnActionParameters.has(Params_MCFailed))
									MCFailed += analytics.AnActionParameters.getInt(Params_MCFailed);

						        if (analytics.AnActionParameters.has(Params_SCFailed))
						        	SCFailed += analytics.AnActionParameters.getInt(Params_SCFailed);
						        
						        if (analytics.AnActionParameters.has(Params_BonusFailed))
						        	BonusFailed += analytics.AnActionParameters.getInt(Params_BonusFailed);
					}
					LiCoreManager.datasourceWriter.delete("AnAction", LiFieldAnAction.AnActionKind.toString()+"= ? and "+LiFieldAnAction.AnActionID.toString()+"= ? ", new String[] {String.valueOf(AnActions.GAME.ordinal()),level});
				}
				
				ContentValues values = new ContentValues();
				values.put(LiFieldAnAction.AnActionID.toString(),level);
				values.put(LiFieldAnAction.AnActionKind.toString(), AnActions.GAME.ordinal());
				values.put(LiFieldAnAction.AnActionLocalTime.toString(), date.getTimeInMillis());
				values.put(LiFieldAnAction.AnActionLocalTime.toString(), date.getTimeInMillis());
		

				// Zero totals are left out, and the merge above treats a missing key as zero, so
				// both forms read back the same; if every total is zero the row is written with an
				// empty JSON object.
				if (CountSucceed!=0)
				  params.put(Params_CountSucceed,CountSucceed);
				if (TimeSucceed!=0)
				  params.put(Params_TimeSucceed,TimeSucceed);
				if (ScoreSucceed!=0)
				  params.put(Params_ScoreSucceed,ScoreSucceed);
				if (MCSucceed!=0)
				  params.put(Params_MCSucceed,MCSucceed);
				if (SCSucceed!=0)
				  params.put(Params_SCSucceed,SCSucceed);
				if (BonusSucceed!=0)
				  params.put(Params_BonusSucceed,BonusSucceed);
				if (CountFailed!=0)
				  params.put(Params_CountFailed,CountFailed);
				if (TimeFailed!=0)
				  params.put(Params_TimeFailed,TimeFailed);
				if (ScoreFailed!=0)
				  params.put(Params_ScoreFailed,ScoreFailed);
				if (MCFailed!=0)
				  params.put(Params_MCFailed,MCFailed);
				if (SCFailed!=0)
				  params.put(Params_SCFailed,SCFailed);
				if (BonusFailed!=0)
				  params.put(Params_BonusFailed,BonusFailed);


				values.put(LiFieldAnAction.AnActionParameters.toString(),params.toString());

				LiCoreManager.datasourceWriter.replace("AnAction", null, values);
                if (LiCoreManager.isOnline)
                    SendAnalytics();
	}
	

	/**
	 * Runs on the calling thread, which in the code here is always an AddAnalytics background
	 * task, and waits for the request to finish.
	 */
	public static synchronized void SendAnalytics(){

		// Counts rows still marked "0"; the alias count is the column name read back just below.
		String sqlUserStatment = "SELECT COUNT(*) AS count FROM " + LiCoreDBBuilder.TABLE + "AnAction" + " WHERE "+LiFieldAnAction.AnActionUdid.toString()+"='0'";
		Cursor c = LiObjRequest.GetRawSQL(sqlUserStatment, null);
		c.moveToFirst();
		int count = c.getInt(c.getColumnIndex("count"));
		c.close();

		// With nothing pending, no rows are claimed and no request is made.
		if(count == 0)
			return;

		// Claiming first moves every pending row to a fresh random UUID, so rows written with udid
		// "0" after this point are left for another send, and the delete on success can target
		// exactly this batch.
		String udid = UUID.randomUUID().toString();
		ContentValues values = new ContentValues();
		values.put(LiFieldAnAction.AnActionUdid.toString(),udid);
		LiCoreManager.datasourceWriter.update("AnAction", values, LiFieldAnAction.AnActionUdid + "=?", new String[] {"0"});

		LiObjRequest request = new LiObjRequest();
		request.setClassName("AnAction");
		request.setAction(LiRequestConst.RequestAction.SEND_ANALYTICS);


		// This reads only the batch just claimed, so a row added meanwhile waits for the next send.
		Cursor cursor = LiCoreManager.datasourceReader.getArrayByClassAndParamsArray("AnAction", new LiFilters(LiFieldAnAction.AnActionUdid, LiFilters.Operation.EQUAL, udid).toString(), null, null);
		List<AnAction> list = BuildAnActionFromCursor(cursor);
		LiJSONArray ParametersArray = new LiJSONArray();
		if (list.size() > 0){

			Iterator<AnAction> iter = list.iterator();

			while (iter.hasNext()) {
				try {
					// A row that fails to convert is logged and left out of the array; the others
					// are still sent.
					ParametersArray.put(iter.next().dictionaryRepresentation(false));
				} catch (LiErrorHandler e) {
                    LiLogger.LogError("AnAction", "Unable to construct dictionaryRepresentation for object " + e.getMessage());
				}
			}

			request.setStringParametersArray(ParametersArray.toString());

			try {
				// Only RESPONSE_SUCCESSFUL counts as delivered; any other response type falls
				// through to the reset below, as does a thrown LiErrorHandler.
				LiRequestConst.LiObjResponse response = request.startSync();
				if (response.LiRespType.equals(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)) {
					LiCoreManager.datasourceWriter.delete("AnAction", LiFieldAnAction.AnActionUdid.toString() + "= ?", new String[]{udid});
					return;
				}
			} catch (LiErrorHandler e) {
                LiLogger.LogError("AnAction", "Failed sending analytics " + e.getMessage());
			}

			//failed Reschedule for next time
			values = new ContentValues();
			// Only this batch's rows are reset, selected by its UUID, so the next SendAnalytics
			// call counts and claims them again along with any newer pending rows.
			values.put(LiFieldAnAction.AnActionUdid.toString(), 0);
			LiCoreManager.datasourceWriter.update("AnAction", values, LiFieldAnAction.AnActionUdid + "=?", new String[]{udid});
		}
	}
	
	/**
	 * Builds one object per row through the cursor constructor, starting from the first row, and
	 * closes the cursor itself, so callers must not use it afterwards. A null or empty cursor
	 * gives an empty list.
	 */
	static List<AnAction> BuildAnActionFromCursor(final Cursor cursor){
        List<AnAction> returnList = new ArrayList<>();
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                returnList.add(new AnAction(cursor));
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        return returnList;
    }
	
	
	/**
	 * Epoch-zero dates, id "0", kind 0 (the NULL ordinal) and empty parameters; udid is not set
	 * here.
	 */
	public AnAction(){
		AnActionID = "0";
		this.AnActionLastUpdate = new GregorianCalendar();
		this.AnActionLastUpdate.setTimeInMillis(0);
		AnActionKind = 0;
		this.AnActionLocalTime = new GregorianCalendar();
		this.AnActionLocalTime.setTimeInMillis(0);
		this.AnActionParameters = new LiJSONObject();
	}
	
	public AnAction(final Cursor cursor) {
		initWithCursor(cursor);
	}
	
	public AnAction(final Cursor cursor,final  String header,final  int level) {
		initWithCursor(cursor, header, level);
	}
	
	/**
	 * Sets only the id; no other field is assigned by this constructor.
	 */
	public AnAction(final String AnActionID){
		this.AnActionID = AnActionID;
	}
	
	public AnAction initWithCursor(final Cursor cursor){
		return initWithCursor(cursor,"",0);
	}
	
	@SuppressWarnings("unused")
	public AnAction initWithCursor(final Cursor cursor,final String header,final int level){
		long dateStr;
		GregorianCalendar gc;

		int columnId = cursor.getColumnIndex(header +LiFieldAnAction.AnActionID.toString());
		if (columnId != -1) {
			this.AnActionID = cursor.getString(columnId);
		}

		columnId = cursor.getColumnIndex(header +LiFieldAnAction.AnActionLastUpdate.toString());
		if (columnId != -1) {
			dateStr = cursor.getLong(columnId);
			gc = new GregorianCalendar();
			gc.setTimeInMillis(dateStr);
			this.AnActionLastUpdate = gc;
		}

		columnId = cursor.getColumnIndex(header +LiFieldAnAction.AnActionUdid.toString());
		if (columnId != -1) {
			this.AnActionUdid = cursor.getString(columnId);
		}

		columnId = cursor.getColumnIndex(header +LiFieldAnAction.AnActionKind.toString());
		if (columnId != -1) {
			this.AnActionKind = cursor.getInt(columnId);
		}

		columnId = cursor.getColumnIndex(header +LiFieldAnAction.AnActionLocalTime.toString());
		if (columnId != -1) {
			dateStr = cursor.getLong(columnId);
			gc = new GregorianCalendar();
			gc.setTimeInMillis(dateStr);
			this.AnActionLocalTime = gc;
		}

		columnId = cursor.getColumnIndex(header +LiFieldAnAction.AnActionParameters.toString());
		if (columnId != -1) {
			// Parameters that fail to parse are logged and the previous parameters object is kept.
			try {this.AnActionParameters = new LiJSONObject(cursor.getString(columnId));
			} catch (LiJSONException e) { LiLogger.LogError("AnAction", "Failed building Params " + cursor.getString(columnId));
			}
		}
		return this;
	}
	
	/**
	 * JSON errors come back as a LiErrorHandler with INPUT_VALUES_ERROR, which SendAnalytics
	 * catches per row; dates go through LiUtility's conversion rather than being sent as raw
	 * milliseconds.
	 */
	public LiJSONObject dictionaryRepresentation(final boolean withFK) throws LiErrorHandler{
		LiJSONObject dictionary;
		try {
			dictionary = new LiJSONObject();
			dictionary.put(LiFieldAnAction.AnActionID, this.AnActionID);
			dictionary.put(LiFieldAnAction.AnActionLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(this.AnActionLastUpdate));
			dictionary.put(LiFieldAnAction.AnActionKind, this.AnActionKind);
			dictionary.put(LiFieldAnAction.AnActionLocalTime, LiUtility.convertDateToDictionaryRepresenataion(this.AnActionLocalTime));
			dictionary.put(LiFieldAnAction.AnActionParameters, this.AnActionParameters);
			dictionary.put(LiFieldAnAction.AnActionUdid, this.AnActionUdid);
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
		return dictionary;
	}
	
	/**
	 * Describes the table to the database layer: id is the primary key, and the udid default of
	 * "0" is the value SendAnalytics reads as not yet sent, so changing one means changing the
	 * other.
	 */
	static public LiDbObject createDB() throws LiJSONException{
		LiDbObject dbObject = new LiDbObject();
		dbObject.put("LiClassName", "AnAction");
		dbObject.put(LiFieldAnAction.AnActionID, LiCoreDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldAnAction.AnActionLastUpdate, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldAnAction.AnActionKind, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldAnAction.AnActionLocalTime, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldAnAction.AnActionParameters, LiCoreDBmanager.TEXT, "{}");
		dbObject.put(LiFieldAnAction.AnActionUdid, LiCoreDBmanager.TEXT, "0");
		return dbObject;
	}
}
