package com.renbedor.User;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLocation;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;

public class User extends UserData {

    /**
     * The default user: the template that device registration and logout send.
     */
    public User()
    {
        UserID = "0";
        UserLastUpdate = date(0);
        UserName = "";
        UserMainCurrencyBalance = 0;
        UserSecondaryCurrencyBalance = 0;
        UserIsRegistered = false;
        UserIsRegisteredFacebook = false;
        UserFacebookID = "";
        UserLastLogin = date(0);
        UserRegisterDate = date(0);
        UserLocation = new LiLocation(0f, 0f);
    }

    public User(Cursor cursor)
    {
        // Defaults come first, so columns the cursor lacks keep them.
        this();
        initWithCursor(cursor);
    }

    /**
     * Only the ID is set.
     */
    public User(String UserID)
    {
        this.UserID = UserID;
    }

    /**
     * Takes milliseconds since the epoch, in the default time zone.
     */
    private static GregorianCalendar date(long ms)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(ms);
        return gc;
    }

    /**
     * Reads the current row; a cursor with no row leaves the user as it is.
     */
    public User initWithCursor(Cursor cursor)
    {
        // A fresh cursor is moved to its first row. An empty one ends after its last row and
        // returns the user unchanged.
        if (cursor.isBeforeFirst())
            cursor.moveToFirst();
        if (cursor.isAfterLast())
            return this;
        // Every column is optional: getColumnIndex gives -1 for one that is absent, and that field
        // keeps its value.
        int colIndex;
        colIndex = cursor.getColumnIndex(LiFieldUser.UserID.toString());
        if (colIndex != -1) {UserID = cursor.getString(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldUser.UserLastUpdate.toString());
        if (colIndex != -1) {UserLastUpdate = date(cursor.getLong(colIndex));}
        colIndex = cursor.getColumnIndex(LiFieldUser.UserName.toString());
        if (colIndex != -1) {UserName = cursor.getString(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldUser.UserMainCurrencyBalance.toString());
        if (colIndex != -1) {UserMainCurrencyBalance = cursor.getInt(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldUser.UserSecondaryCurrencyBalance.toString());
        if (colIndex != -1) {UserSecondaryCurrencyBalance = cursor.getInt(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldUser.UserIsRegistered.toString());
        // Flags are stored as integers: only 1 is true.
        if (colIndex != -1) {UserIsRegistered = cursor.getInt(colIndex) == 1;}
        colIndex = cursor.getColumnIndex(LiFieldUser.UserIsRegisteredFacebook.toString());
        if (colIndex != -1) {UserIsRegisteredFacebook = cursor.getInt(colIndex) == 1;}
        colIndex = cursor.getColumnIndex(LiFieldUser.UserFacebookID.toString());
        if (colIndex != -1) {UserFacebookID = cursor.getString(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldUser.UserLastLogin.toString());
        if (colIndex != -1) {UserLastLogin = date(cursor.getLong(colIndex));}
        colIndex = cursor.getColumnIndex(LiFieldUser.UserRegisterDate.toString());
        if (colIndex != -1) {UserRegisterDate = date(cursor.getLong(colIndex));}
        // The location lives in two columns, its name plus the longitude or latitude suffix; both
        // must be present.
        int lng = cursor.getColumnIndex(LiFieldUser.UserLocation + LiCoreDBBuilder.COL_Longitude);
        int lat = cursor.getColumnIndex(LiFieldUser.UserLocation + LiCoreDBBuilder.COL_Latitude);
        if (lng != -1 && lat != -1) {UserLocation = new LiLocation(cursor.getFloat(lng), cursor.getFloat(lat));}
        return this;
    }

    /**
     * Keys are the LiFieldUser names, dates are converted for the server, and a JSON error becomes
     * INPUT_VALUES_ERROR.
     */
    public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
        try {
            LiJSONObject dictionary = new LiJSONObject();
            dictionary.put(LiFieldUser.UserID, UserID);
            dictionary.put(LiFieldUser.UserLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(UserLastUpdate));
            dictionary.put(LiFieldUser.UserName, UserName);
            dictionary.put(LiFieldUser.UserMainCurrencyBalance, UserMainCurrencyBalance);
            dictionary.put(LiFieldUser.UserSecondaryCurrencyBalance, UserSecondaryCurrencyBalance);
            dictionary.put(LiFieldUser.UserIsRegistered, UserIsRegistered);
            dictionary.put(LiFieldUser.UserIsRegisteredFacebook, UserIsRegisteredFacebook);
            dictionary.put(LiFieldUser.UserFacebookID, UserFacebookID);
            dictionary.put(LiFieldUser.UserLastLogin, LiUtility.convertDateToDictionaryRepresenataion(UserLastLogin));
            dictionary.put(LiFieldUser.UserRegisterDate, LiUtility.convertDateToDictionaryRepresenataion(UserRegisterDate));
            // Left out when null, as for a user built from an ID only.
            if (UserLocation != null) {
                dictionary.put(LiFieldUser.UserLocation, UserLocation.getJsonArrayRepresentation());
            }
            return dictionary;
        }
        catch (LiJSONException ex)
        {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
        }
    }

    /**
     * Column definitions for the local User table.
     */
    public static LiDbObject createDB() throws LiJSONException {
        LiDbObject dbObject = new LiDbObject();
        dbObject.put("LiClassName", kClassName);
        dbObject.put(LiFieldUser.UserID, LiCoreDBmanager.PRIMARY_KEY, -1);
        dbObject.put(LiFieldUser.UserLastUpdate, LiCoreDBmanager.DATE, 0);
        dbObject.put(LiFieldUser.UserName, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldUser.UserMainCurrencyBalance, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldUser.UserSecondaryCurrencyBalance, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldUser.UserIsRegistered, LiCoreDBmanager.BOOL, false);
        dbObject.put(LiFieldUser.UserIsRegisteredFacebook, LiCoreDBmanager.BOOL, false);
        dbObject.put(LiFieldUser.UserFacebookID, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldUser.UserLastLogin, LiCoreDBmanager.DATE, 0);
        dbObject.put(LiFieldUser.UserRegisterDate, LiCoreDBmanager.DATE, 0);
        dbObject.put(LiFieldUser.UserLocation, LiCoreDBmanager.LOCATION, "");
        return dbObject;
    }
}
