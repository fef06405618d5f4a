/*
 * Models one row of the local "Promotion" table. It picks rows that fit an app event, the current
 * time, the view caps and the user's profiles, and turns cursor rows into objects. It writes view,
 * use and eligibility counters back by PromotionID and sends each change to analytics. Reads go
 * through LiPromotionManager's reader and writes through its writer. initWithCursor fills fields
 * from the columns present and records a snapshot in receivedFields. increment adds up per-field
 * deltas in incrementedFields, and resetIncrementedFields clears them and takes a new snapshot.
 * createDB describes the table's columns, types and defaults.
 */
package com.renbedor.Promotion;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiSinglePromoDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class Promotion extends PromotionData {

    public enum PROMO_TYPE
    {
        ALL,
        ANNOUNCMENT,
        REWARD,
        DEAL
    }

    /**
     * Returns the promotions for promoEvent that are live now and under both their daily and
     * per-user caps. Show-once promotions count only while unused. sP must appear in the stored
     * spend profile and uP in the stored use profile. The filtering is done in SQL, and the rows
     * are then built by BuildPromotionFromCursor.
     */
    public static List<Promotion> GetArrayWithQuery(LiEventManager.EventActions promoEvent, int sP, int uP)
    {
        // Current epoch millis. initWithCursor reads start and end times as epoch millis too, so
        // the two can be compared.
        String timeStamp = String.valueOf(new GregorianCalendar().getTimeInMillis());
        String eventID = String.valueOf(promoEvent.getId());

        // Both time bounds are strict, so a row is excluded at exactly its start or end
        // millisecond.
        String query = LiFieldPromotion.PromotionStartTime.toString() + "<?";
        query += " AND " + LiFieldPromotion.PromotionEndTime.toString() + ">?";
        query += " AND " + LiFieldPromotion.PromotionAppEvent.toString() + "=?";
        // Compares two columns of the same row. Concatenating the enum without toString() still
        // uses its toString(). Example: MaxPerDay 3 and ViewedToday 2 passes, but after one more
        // view 3 > 3 fails. A cap of 0 excludes the row unless the count is below zero.
        query += " AND " + LiFieldPromotion.PromotionMaxPerDay.toString() + " > " + LiFieldPromotion.PromotionViewedToday;
        query += " AND " + LiFieldPromotion.PromotionMaxPerUser.toString() + " > " + LiFieldPromotion.PromotionViews;
        // First placeholder gets "0", so any row that is not show-once passes. A show-once row,
        // which gets "1", passes only while its Used counter is 0.
        query += " AND ( ( " + LiFieldPromotion.PromotionShowOnce.toString() + " =?) OR ";
        query += "(" + LiFieldPromotion.PromotionShowOnce.toString() + " =? And " + LiFieldPromotion.PromotionUsed + "=0))";
        // uP and sP are matched as whole elements of the stored profile list: [1,10] becomes
        // ",1,10," so a value of 1 matches ",1," and not a stored 10 or 21.
        query += " AND (replace(replace(" + LiFieldPromotion.PromotionUseProfile.toString() + ", '[', ','), ']', ',') LIKE ?)";
        // Same wrapping as for the use profile. Example: a stored spend profile [1,2,3] becomes
        // ",1,2,3,", which matches "%,2,%" for sP = 2. The element must sit directly between
        // commas or brackets to match.
        query += " AND (replace(replace(" + LiFieldPromotion.PromotionSpendProfile.toString() + ", '[', ','), ']', ',') LIKE ?)";

        // Argument order must follow the placeholders: start time and end time both get the
        // current millis, then the event id, then the two show-once flags, then the profiles.
        Cursor cursor = LiPromotionManager.getDataSourceReader().rawQuery("Promotion",query, new String[]{timeStamp, timeStamp, eventID, "0", "1", "%," + uP + ",%", "%," + sP + ",%"});
        // BuildPromotionFromCursor closes the cursor, so it is not used after this line.
        return BuildPromotionFromCursor(cursor);
    }

    /**
     * Turns every row of the cursor into a Promotion, in cursor order. A null or empty cursor
     * gives an empty list. Any non-null cursor is closed before returning, so callers must not
     * touch it afterwards.
     */
    public static List<Promotion> BuildPromotionFromCursor(Cursor cursor)
    {
        List<Promotion> returnList = new ArrayList<Promotion>();
        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                // Each row goes through Promotion(Cursor), which reads columns without a name
                // prefix.
                returnList.add(new Promotion(cursor));
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        return returnList;
    }

    /**
     * Applies no filtering of its own and returns whatever rows the reader's getAvailablePromos
     * cursor holds, as Promotion objects.
     */
    public static List<Promotion> GetAvailablePromotions()
    {
        Cursor cursor = LiPromotionManager.getDataSourceReader().getAvailablePromos();
        List<Promotion> returnList = BuildPromotionFromCursor(cursor);
        return returnList;
    }

    /**
     * Marks the row as waiting to be viewed and raises its eligible count by one, both in memory
     * and in the table. It then queues an analytics record whose first count is 1. Other columns
     * of the row are not written.
     */
    public void updateWaitingAndEligbleStatus()
    {
        ContentValues cv = new ContentValues();
        cv.put(LiFieldPromotion.PromotionWaitingToBeViewed.toString(), true);
        // Pre-increment: a field holding 4 becomes 5, and 5 is the value stored, so memory and row
        // agree afterwards.
        cv.put(LiFieldPromotion.PromotionEligible.toString(),++PromotionEligible);
        String query = LiFieldPromotion.PromotionID.toString()+" =?" ;
        // Matches on PromotionID only, so the row must already exist for the update to have any
        // effect.
        LiPromotionManager.getDataSourceWriter().update("Promotion", cv, query, new String[]{PromotionID});
        try {
            // A JSON failure while queuing analytics is only logged. The table update above has
            // already been applied.
            AnAction.AddAnalytics(PromotionID, this.PromotionIdentifier, 1, 0, 0);
        }
        catch(LiJSONException ex)
        {
            LiLogger.LogError("Promotion","Failed updating analytics Queue " + ex.getMessage());
        }
    }

    /**
     * Adds incView to both the total and today's view counters and incUse to the use counter, then
     * writes the resulting absolute values. Example: Views 2, ViewedToday 1 and incView 1 store 3
     * and 2. The row ends up with this object's totals, so the in-memory counters must be current
     * before the call.
     */
    public void updateViewUseCount(int incView, int incUse)
    {
        PromotionViews += incView;
        PromotionUsed += incUse;
        // ViewedToday is the counter GetArrayWithQuery compares with MaxPerDay, so each view here
        // brings the daily cap closer.
        PromotionViewedToday += incView;

        ContentValues cv = new ContentValues();
        cv.put(LiFieldPromotion.PromotionViews.toString(),PromotionViews);
        cv.put(LiFieldPromotion.PromotionUsed.toString(), PromotionUsed);
        cv.put(LiFieldPromotion.PromotionViewedToday.toString(), PromotionViewedToday);
        // Clears the waiting flag that updateWaitingAndEligbleStatus sets.
        cv.put(LiFieldPromotion.PromotionWaitingToBeViewed.toString(), false);

        String query = LiFieldPromotion.PromotionID.toString()+"=?";
        LiPromotionManager.getDataSourceWriter().update("Promotion", cv, query, new String[]{PromotionID});
        try {
            // Analytics gets the deltas (0, incView, incUse), not the new totals written above.
            AnAction.AddAnalytics(PromotionID, this.PromotionIdentifier, 0, incView, incUse);
        }
        catch(LiJSONException ex)
        {
            LiLogger.LogError("Promotion","Failed updating analytics Queue " + ex.getMessage());
        }
    }

    /**
     * Hands this promotion and the caller's callback to a LiSinglePromoDialog and shows it at
     * once.
     */
    public void show(Activity activity, LiPromotionCallback.LiPromotionResultCallback callback)
    {
        LiSinglePromoDialog d = new LiSinglePromoDialog(activity, this, callback);
        d.show();
    }

    /**
     * Builds a promotion with neutral defaults: ID "0", empty strings, zero counters, and start,
     * end and last-update times at epoch millis 0. App event and profiles are null, and both show
     * flags are true. receivedFields is not set here.
     */
    public Promotion()
    {
        PromotionID = "0";
        PromotionIdentifier = "";
        PromotionLastUpdate = new GregorianCalendar ();
        PromotionLastUpdate.setTimeInMillis(0);
        PromotionName = "";
        PromotionAppEvent = null;
        PromotionMaxPerUser = 0;
        PromotionMaxPerDay = 0;
        PromotionViewedToday = 0;
        PromotionPriority = 0;
        PromotionShowImmediately = true;
        PromotionShowOnce = true;
        PromotionGender = 0;
        PromotionSpendProfile = null;
        PromotionUseProfile = null;
        PromotionCountry = "";
        PromotionAge = "";
        PromotionStartTime = new GregorianCalendar();
        PromotionStartTime.setTimeInMillis(0);
        PromotionEndTime = new GregorianCalendar();
        PromotionEndTime.setTimeInMillis(0);
        PromotionFilterParameters = null;
        PromotionType ="";
        PromotionActionKind = LiEventManager.Actionkind.NULL;
        PromotionActionData = new LiJSONObject();
        PromotionImage = "";
        PromotionButton = "";
        PromotionEligible=0;
        PromotionViews=0;
        PromotionUsed=0;
        PromotionContentIdentifier = "";
        PromotionWaitingToBeViewed = false;
    }

    /**
     * Reads the cursor's current row; the caller must position the cursor first.
     */
    public Promotion(Cursor cursor)
    {
        initWithCursor(cursor);
    }

    /**
     * header is put before every column name, so this constructor can read columns that carry a
     * name prefix.
     */
    public Promotion(Cursor cursor, String header, int numOfTables)
    {
        initWithCursor(cursor, header, numOfTables);
    }

    /**
     * Sets only the ID; no other field is assigned in this constructor.
     */
    public Promotion(String PromotionID)
    {
        this.PromotionID = PromotionID;
    }

    /**
     * Same as the three-argument form with no name prefix.
     */
    public Promotion initWithCursor(Cursor cursor)
    {
        return initWithCursor(cursor, "", 0);
    }

    /**
     * Reads each known column from the cursor's current row, looking it up as header plus the
     * field name. When getColumnIndex returns -1 for a missing column, that field keeps its
     * previous value, so a call can refresh only some fields of an existing object. After reading,
     * it takes a snapshot of all fields into receivedFields.
     */
    public Promotion initWithCursor(Cursor cursor, String header, int numOfTables)
    {
        int colIndex = 0;
        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionID.toString());
        if(colIndex != -1) {PromotionID = cursor.getString(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionIdentifier.toString());
        if(colIndex != -1) {PromotionIdentifier = cursor.getString(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionLastUpdate.toString());
        if(colIndex != -1)
        {
            // Dates are stored as epoch millis in a long and wrapped in a new GregorianCalendar.
            long dateStr = cursor.getLong(colIndex);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(dateStr);
            PromotionLastUpdate = gc;
        }

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionName.toString());
        if(colIndex != -1) {PromotionName = cursor.getString(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionAppEvent.toString());
        if(colIndex != -1) {
            // The stored event id is turned back into an EventActions constant by getEnum.
            int x = cursor.getInt(colIndex);
            PromotionAppEvent = LiEventManager.EventActions.getEnum(x);
        }

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionContentIdentifier.toString());
        if(colIndex != -1) {PromotionContentIdentifier = cursor.getString(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionMaxPerUser.toString());
        if(colIndex != -1) {PromotionMaxPerUser = cursor.getInt(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionMaxPerDay.toString());
        if(colIndex != -1) {PromotionMaxPerDay = cursor.getInt(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionViewedToday.toString());
        if(colIndex != -1) {PromotionViewedToday = cursor.getInt(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionPriority.toString());
        if(colIndex != -1) {PromotionPriority = cursor.getInt(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionShowImmediately.toString());
        // Booleans are stored as integers; only 1 reads as true, and any other value reads as
        // false.
        if(colIndex != -1) {PromotionShowImmediately = (cursor.getInt(colIndex) == 1) ?  true: false;}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionShowOnce.toString());
        if(colIndex != -1) {PromotionShowOnce = (cursor.getInt(colIndex) == 1) ?  true: false;}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionWaitingToBeViewed.toString());
        if(colIndex != -1) {PromotionWaitingToBeViewed = (cursor.getInt(colIndex) == 1) ?  true: false;}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionGender.toString());
        if(colIndex != -1) {PromotionGender = cursor.getInt(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionSpendProfile.toString());
        if(colIndex != -1)
        {
            try {
                // If the text fails to parse, the stack trace is printed and the field keeps its
                // previous value.
                PromotionSpendProfile = new LiJSONArray(cursor.getString(colIndex));
            } catch (LiJSONException e) {
                e.printStackTrace();
            }
        }

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionUseProfile.toString());
        if(colIndex != -1)
        {
            try {
                PromotionUseProfile = new LiJSONArray(cursor.getString(colIndex));
            } catch (LiJSONException e) {
                e.printStackTrace();
            }
        }

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionCountry.toString());
        if(colIndex != -1) {PromotionCountry = cursor.getString(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionAge.toString());
        if(colIndex != -1) {PromotionAge = cursor.getString(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionStartTime.toString());
        if(colIndex != -1)
        {
            long dateStr = cursor.getLong(colIndex);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(dateStr);
            PromotionStartTime = gc;
        }

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionEndTime.toString());
        if(colIndex != -1)
        {
            long dateStr = cursor.getLong(colIndex);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(dateStr);
            PromotionEndTime = gc;
        }

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionFilterParameters.toString());
        if(colIndex != -1)
        {
            try {
                // If the JSON fails to parse, the field is replaced with an empty object and does
                // not keep its old value.
                PromotionFilterParameters = new LiJSONObject(cursor.getString(colIndex));
            } catch (LiJSONException e) {
                PromotionFilterParameters = new LiJSONObject();
            }
        }

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionType.toString());
        if(colIndex != -1) {PromotionType = cursor.getString(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionActionKind.toString());
        // The stored value is an ordinal of Actionkind. Reordering that enum changes how existing
        // rows are read, and a value outside its range throws ArrayIndexOutOfBoundsException.
        if(colIndex != -1) {PromotionActionKind = LiEventManager.Actionkind.values()[cursor.getInt(colIndex)];}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionActionData.toString());
        if(colIndex != -1)
        {
            try {
                // Like the filter parameters, action data that fails to parse becomes an empty
                // object.
                PromotionActionData = new LiJSONObject(cursor.getString(colIndex));
            } catch (LiJSONException e) {
                PromotionActionData = new LiJSONObject();
            }
        }

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionImage.toString());
        if(colIndex != -1) {PromotionImage = cursor.getString(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionButton.toString());
        if(colIndex != -1) {PromotionButton = cursor.getString(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionEligible.toString());
        if(colIndex != -1) {PromotionEligible = cursor.getInt(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionViews.toString());
        if(colIndex != -1) {PromotionViews = cursor.getInt(colIndex);}

        colIndex = cursor.getColumnIndex(header + LiFieldPromotion.PromotionUsed.toString());
        if(colIndex != -1) {PromotionUsed = cursor.getInt(colIndex);}

        try
        {
            // Records the values as loaded. If serialising fails, the error is swallowed and
            // receivedFields keeps whatever it held before.
            this.receivedFields = dictionaryRepresentation(false);
        }
        catch (LiErrorHandler m){}
        return this;
    }

    /**
     * Builds a JSON object with one entry per field, keyed by LiFieldPromotion. Dates go through
     * LiUtility's conversion. A null app event is left out. A null spend profile, use profile or
     * filter object is written as "". Any JSON failure is rethrown as a LiErrorHandler with
     * INPUT_VALUES_ERROR.
     */
    public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
        try {
            LiJSONObject dictionary = new LiJSONObject();
            dictionary.put(LiFieldPromotion.PromotionID, PromotionID);
            dictionary.put(LiFieldPromotion.PromotionIdentifier, PromotionIdentifier);
            dictionary.put(LiFieldPromotion.PromotionLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(PromotionLastUpdate));
            dictionary.put(LiFieldPromotion.PromotionName, PromotionName);
            if (PromotionAppEvent != null) {
                dictionary.put(LiFieldPromotion.PromotionAppEvent, PromotionAppEvent.getId());
            }
            dictionary.put(LiFieldPromotion.PromotionMaxPerUser, PromotionMaxPerUser);
            dictionary.put(LiFieldPromotion.PromotionMaxPerDay, PromotionMaxPerDay);
            dictionary.put(LiFieldPromotion.PromotionViewedToday, PromotionViewedToday);
            dictionary.put(LiFieldPromotion.PromotionPriority, PromotionPriority);
            dictionary.put(LiFieldPromotion.PromotionShowImmediately, PromotionShowImmediately);
            dictionary.put(LiFieldPromotion.PromotionShowOnce, PromotionShowOnce);
            dictionary.put(LiFieldPromotion.PromotionGender, PromotionGender);
            dictionary.put(LiFieldPromotion.PromotionContentIdentifier, PromotionContentIdentifier);
            if (PromotionSpendProfile != null) {
                // The spend profile is stored as its text form, while the use profile below is put
                // in as the array object itself.
                dictionary.put(LiFieldPromotion.PromotionSpendProfile, PromotionSpendProfile.toString());
            } else {
                dictionary.put(LiFieldPromotion.PromotionSpendProfile, "");
            }
            if (PromotionUseProfile != null) {
                dictionary.put(LiFieldPromotion.PromotionUseProfile, PromotionUseProfile);
            } else {
                dictionary.put(LiFieldPromotion.PromotionUseProfile, "");
            }
            dictionary.put(LiFieldPromotion.PromotionCountry, PromotionCountry);
            dictionary.put(LiFieldPromotion.PromotionAge, PromotionAge);
            dictionary.put(LiFieldPromotion.PromotionStartTime, LiUtility.convertDateToDictionaryRepresenataion(PromotionStartTime));
            dictionary.put(LiFieldPromotion.PromotionEndTime, LiUtility.convertDateToDictionaryRepresenataion(PromotionEndTime));
            if (PromotionFilterParameters != null) {
                dictionary.put(LiFieldPromotion.PromotionFilterParameters, PromotionFilterParameters);
            } else {
                dictionary.put(LiFieldPromotion.PromotionFilterParameters, "");
            }
            dictionary.put(LiFieldPromotion.PromotionType , PromotionType);
            dictionary.put(LiFieldPromotion.PromotionActionKind, PromotionActionKind);
            dictionary.put(LiFieldPromotion.PromotionActionData, PromotionActionData);
            dictionary.put(LiFieldPromotion.PromotionImage, PromotionImage);
            dictionary.put(LiFieldPromotion.PromotionButton, PromotionButton);
            dictionary.put(LiFieldPromotion.PromotionEligible, PromotionEligible);
            dictionary.put(LiFieldPromotion.PromotionViews, PromotionViews);
            dictionary.put(LiFieldPromotion.PromotionUsed, PromotionUsed);
            dictionary.put(LiFieldPromotion.PromotionWaitingToBeViewed, PromotionWaitingToBeViewed);
            return dictionary;
        }
        catch(LiJSONException ex)
        {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
        }
    }

    /**
     * Describes the "Promotion" table, the same name used by the queries and updates above. Each
     * column is given a type and a default value. PromotionID is the primary key with default -1,
     * and date columns default to 0.
     */
    public static LiDbObject createDB() throws LiJSONException {
        LiDbObject dbObject = new LiDbObject();
        dbObject.put("LiClassName", "Promotion");

        dbObject.put(LiFieldPromotion.PromotionID, LiCoreDBmanager.PRIMARY_KEY,-1);
        dbObject.put(LiFieldPromotion.PromotionLastUpdate, LiCoreDBmanager.DATE,0);
        dbObject.put(LiFieldPromotion.PromotionName, LiCoreDBmanager.TEXT,"");
        dbObject.put(LiFieldPromotion.PromotionIdentifier, LiCoreDBmanager.TEXT,"");
        dbObject.put(LiFieldPromotion.PromotionAppEvent, LiCoreDBmanager.INTEGER,0);
        dbObject.put(LiFieldPromotion.PromotionContentIdentifier, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldPromotion.PromotionMaxPerUser, LiCoreDBmanager.INTEGER,0);
        dbObject.put(LiFieldPromotion.PromotionViewedToday, LiCoreDBmanager.INTEGER,0);
        dbObject.put(LiFieldPromotion.PromotionMaxPerDay, LiCoreDBmanager.INTEGER,0);
        dbObject.put(LiFieldPromotion.PromotionPriority, LiCoreDBmanager.INTEGER,0);
        dbObject.put(LiFieldPromotion.PromotionShowImmediately, LiCoreDBmanager.BOOL,  true);
        dbObject.put(LiFieldPromotion.PromotionShowOnce, LiCoreDBmanager.BOOL,  true);
        dbObject.put(LiFieldPromotion.PromotionWaitingToBeViewed, LiCoreDBmanager.BOOL,  false);
        dbObject.put(LiFieldPromotion.PromotionGender, LiCoreDBmanager.INTEGER,0);
        dbObject.put(LiFieldPromotion.PromotionSpendProfile, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldPromotion.PromotionUseProfile, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldPromotion.PromotionCountry, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldPromotion.PromotionAge, LiCoreDBmanager.TEXT,"");
        dbObject.put(LiFieldPromotion.PromotionStartTime, LiCoreDBmanager.DATE,0);
        dbObject.put(LiFieldPromotion.PromotionEndTime, LiCoreDBmanager.DATE,0);
        dbObject.put(LiFieldPromotion.PromotionFilterParameters, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldPromotion.PromotionType, LiCoreDBmanager.TEXT,"");
        dbObject.put(LiFieldPromotion.PromotionActionKind, LiCoreDBmanager.INTEGER,0);
        dbObject.put(LiFieldPromotion.PromotionActionData, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldPromotion.PromotionImage, LiCoreDBmanager.TEXT,"");
        dbObject.put(LiFieldPromotion.PromotionButton, LiCoreDBmanager.TEXT,"");
        dbObject.put(LiFieldPromotion.PromotionEligible,LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldPromotion.PromotionViews, LiCoreDBmanager.INTEGER,0);
        dbObject.put(LiFieldPromotion.PromotionUsed, LiCoreDBmanager.INTEGER,0);
        return dbObject;
    }

    /**
     * Shorthand for increment by 1.
     */
    public void increment(LiFieldPromotion fieldToIncrement) throws LiErrorHandler {
        increment(fieldToIncrement, 1);
    }

    /**
     * Adds incrementedValue to the field's current value, read through
     * getPromotionFieldbySortType, and writes the sum back with setPromotionFieldbySortType. The
     * delta is also added to a running total per field in incrementedFields. Example: with Views
     * at 3, increment(Views, 2) then increment(Views, 1) leaves Views at 6 and the stored delta at
     * 3.
     */
    public void increment(LiFieldPromotion fieldToIncrement,Object incrementedValue) throws LiErrorHandler {
        String key = fieldToIncrement.toString();
        Object beforeValue = getPromotionFieldbySortType(fieldToIncrement);
        try {

        if(beforeValue instanceof Integer)
        {
            // An Integer field accepts only an Integer increment; any other type throws
            // INPUT_VALUES_ERROR before anything changes.
            if(incrementedValue instanceof Integer)
            {
                int increment = (Integer)incrementedValue;
                beforeValue = ((Integer)beforeValue )+ increment;
                setPromotionFieldbySortType(fieldToIncrement,beforeValue);
                int originalIncrement = 0;
                if(incrementedFields.has(fieldToIncrement.toString()))
                {
                    // remove returns the earlier delta and drops the key, and the put below stores
                    // the new sum under the same key.
                    originalIncrement = (Integer)incrementedFields.remove(key);
                }
                incrementedFields.put(key, originalIncrement +increment);
            }
            else
            {
                throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR,"Incremented Value isn't of the same type as the requested field");
            }
        }
        else if(beforeValue instanceof Float)
        {
            // A Float field also accepts an Integer increment, which is converted to float first.
            float increment = (incrementedValue instanceof Float)? (Float)incrementedValue : Float.valueOf((Integer)incrementedValue);
            beforeValue = (Float)beforeValue + increment;
            setPromotionFieldbySortType(fieldToIncrement,beforeValue);
            float originalIncrement = 0;
            if(incrementedFields.has(fieldToIncrement.toString()))
            {
                originalIncrement = (Float)incrementedFields.remove(key);
            }
            incrementedFields.put(key, originalIncrement +increment);
        }
        else
        {
            // Fields that hold neither Integer nor Float values cannot be incremented, and nothing
            // is changed before this throw.
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR,"Can't increase, Specified field is not Int or Float");
        }
            }
        catch (LiJSONException e)
        {
            // A JSON failure while recording the delta happens after the field has already been
            // updated in memory.
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR,"Can't increase, Recheck inserted Values");
        }
    }

    /**
     * Drops all accumulated deltas and takes a new snapshot of the current values. Deltas from
     * earlier increments are no longer reported separately after this.
     */
    private void resetIncrementedFields()
    {
        incrementedFields = new LiJSONObject();
        try
        {
            this.receivedFields = dictionaryRepresentation(false);
        }
        catch (LiErrorHandler m){}
    }
}
