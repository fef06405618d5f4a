package com.renbedor.VirtualCurrency;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

public class VirtualCurrency extends VirtualCurrencyData {

    /**
     * The kind starts as None and the price and credit as 0.
     */
    public VirtualCurrency()
    {
        VirtualCurrencyID = "0";
        VirtualCurrencyGoogleIdentifier = "";
        VirtualCurrencyPrice = 0;
        VirtualCurrencyCredit = 0;
        VirtualCurrencyKind = IAP.LiCurrency.None;
        VirtualCurrencyIsDeal = false;
        VirtualCurrencyImageA = "";
    }

    public VirtualCurrency(Cursor cursor)
    {
        this();
        initWithCursor(cursor);
    }

    /**
     * Only the ID is set.
     */
    public VirtualCurrency(String VirtualCurrencyID)
    {
        this.VirtualCurrencyID = VirtualCurrencyID;
    }

    /**
     * Unlike User, the cursor isn't moved: the caller must put it on a row. Missing columns keep
     * the current values.
     */
    public VirtualCurrency initWithCursor(Cursor cursor)
    {
        int colIndex;
        colIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyID.toString());
        if (colIndex != -1) {VirtualCurrencyID = cursor.getString(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier.toString());
        if (colIndex != -1) {VirtualCurrencyGoogleIdentifier = cursor.getString(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyPrice.toString());
        // The price is a float, stored in a REAL column.
        if (colIndex != -1) {VirtualCurrencyPrice = cursor.getFloat(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyCredit.toString());
        if (colIndex != -1) {VirtualCurrencyCredit = cursor.getInt(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyKind.toString());
        // The kind is stored as the enum's ordinal, so reordering LiCurrency changes what stored
        // rows mean; a stored 0 reads back as values()[0].
        if (colIndex != -1) {VirtualCurrencyKind = IAP.LiCurrency.values()[cursor.getInt(colIndex)];}
        colIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyIsDeal.toString());
        if (colIndex != -1) {VirtualCurrencyIsDeal = cursor.getInt(colIndex) == 1;}
        colIndex = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyImageA.toString());
        if (colIndex != -1) {VirtualCurrencyImageA = cursor.getString(colIndex);}
        return this;
    }

    /**
     * VirtualCurrencyLastUpdate has a column but is neither read nor sent here.
     */
    public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
        try {
            LiJSONObject dictionary = new LiJSONObject();
            dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyID, VirtualCurrencyID);
            dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, VirtualCurrencyGoogleIdentifier);
            dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyPrice, VirtualCurrencyPrice);
            dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyCredit, VirtualCurrencyCredit);
            // Sent as the ordinal, the same index initWithCursor reads back.
            dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyKind, VirtualCurrencyKind.ordinal());
            dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyIsDeal, VirtualCurrencyIsDeal);
            dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyImageA, VirtualCurrencyImageA);
            return dictionary;
        }
        catch (LiJSONException ex)
        {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
        }
    }

    /**
     * VirtualCurrencyID is the primary key with default -1; the kind column holds an ordinal,
     * default 0.
     */
    public static LiDbObject createDB() throws LiJSONException {
        LiDbObject dbObject = new LiDbObject();
        dbObject.put("LiClassName", kClassName);
        dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyID, LiCoreDBmanager.PRIMARY_KEY, -1);
        dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyLastUpdate, LiCoreDBmanager.DATE, 0);
        dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyPrice, LiCoreDBmanager.REAL, 0);
        dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyCredit, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyKind, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyIsDeal, LiCoreDBmanager.BOOL, false);
        dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyImageA, LiCoreDBmanager.TEXT, "");
        return dbObject;
    }
}
