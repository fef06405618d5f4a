package com.renbedor.VirtualGood;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

public class VirtualGood extends VirtualGoodData {

    public VirtualGood()
    {
        // The numbers and the flag keep Java's defaults of 0 and false, and the category stays
        // null.
        VirtualGoodID = "0";
        VirtualGoodTitle = "";
        VirtualGoodRelatedVirtualGood = "";
        VirtualGoodImageA = "";
    }

    /**
     * Reads a row of the store query, whose main category comes joined under the
     * VirtualGoodMainCategory prefix.
     */
    public VirtualGood(Cursor cursor)
    {
        this();
        int colIndex;
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodID.toString());
        if (colIndex != -1) {VirtualGoodID = cursor.getString(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodTitle.toString());
        if (colIndex != -1) {VirtualGoodTitle = cursor.getString(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodMainCurrency.toString());
        if (colIndex != -1) {VirtualGoodMainCurrency = cursor.getInt(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodSecondaryCurrency.toString());
        if (colIndex != -1) {VirtualGoodSecondaryCurrency = cursor.getInt(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodQuantity.toString());
        if (colIndex != -1) {VirtualGoodQuantity = cursor.getInt(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodMaxForUser.toString());
        if (colIndex != -1) {VirtualGoodMaxForUser = cursor.getInt(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodUserInventory.toString());
        if (colIndex != -1) {VirtualGoodUserInventory = cursor.getInt(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodRelatedVirtualGood.toString());
        if (colIndex != -1) {VirtualGoodRelatedVirtualGood = cursor.getString(colIndex);}
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodIsDeal.toString());
        // Only 1 is true.
        if (colIndex != -1) {VirtualGoodIsDeal = cursor.getInt(colIndex) == 1;}
        colIndex = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodImageA.toString());
        if (colIndex != -1) {VirtualGoodImageA = cursor.getString(colIndex);}
        // Always built, even when the row has no category columns; it reads those under the
        // VirtualGoodMainCategory prefix.
        VirtualGoodMainCategory = new VirtualGoodCategory(cursor, LiFieldVirtualGood.VirtualGoodMainCategory.toString(), 1);
    }

    /**
     * Only the ID is set.
     */
    public VirtualGood(String VirtualGoodID)
    {
        this.VirtualGoodID = VirtualGoodID;
    }

    public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
        try {
            LiJSONObject dictionary = new LiJSONObject();
            dictionary.put(LiFieldVirtualGood.VirtualGoodID, VirtualGoodID);
            dictionary.put(LiFieldVirtualGood.VirtualGoodTitle, VirtualGoodTitle);
            dictionary.put(LiFieldVirtualGood.VirtualGoodMainCurrency, VirtualGoodMainCurrency);
            dictionary.put(LiFieldVirtualGood.VirtualGoodSecondaryCurrency, VirtualGoodSecondaryCurrency);
            dictionary.put(LiFieldVirtualGood.VirtualGoodQuantity, VirtualGoodQuantity);
            dictionary.put(LiFieldVirtualGood.VirtualGoodMaxForUser, VirtualGoodMaxForUser);
            dictionary.put(LiFieldVirtualGood.VirtualGoodUserInventory, VirtualGoodUserInventory);
            dictionary.put(LiFieldVirtualGood.VirtualGoodRelatedVirtualGood, VirtualGoodRelatedVirtualGood);
            dictionary.put(LiFieldVirtualGood.VirtualGoodIsDeal, VirtualGoodIsDeal);
            dictionary.put(LiFieldVirtualGood.VirtualGoodImageA, VirtualGoodImageA);
            // Only the category's ID is sent, not the whole category.
            if (VirtualGoodMainCategory != null) {
                dictionary.put(LiFieldVirtualGood.VirtualGoodMainCategory, VirtualGoodMainCategory.VirtualGoodCategoryID);
            }
            return dictionary;
        }
        catch (LiJSONException ex)
        {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
        }
    }

    /**
     * The main category is a foreign key to VirtualGoodCategory's table. VirtualGoodLastUpdate has
     * a column the cursor constructor doesn't read.
     */
    public static LiDbObject createDB() throws LiJSONException {
        LiDbObject dbObject = new LiDbObject();
        dbObject.put("LiClassName", kClassName);
        dbObject.put(LiFieldVirtualGood.VirtualGoodID, LiCoreDBmanager.PRIMARY_KEY, -1);
        dbObject.put(LiFieldVirtualGood.VirtualGoodLastUpdate, LiCoreDBmanager.DATE, 0);
        dbObject.put(LiFieldVirtualGood.VirtualGoodTitle, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldVirtualGood.VirtualGoodMainCurrency, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldVirtualGood.VirtualGoodSecondaryCurrency, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldVirtualGood.VirtualGoodQuantity, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldVirtualGood.VirtualGoodMaxForUser, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldVirtualGood.VirtualGoodUserInventory, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldVirtualGood.VirtualGoodRelatedVirtualGood, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldVirtualGood.VirtualGoodIsDeal, LiCoreDBmanager.BOOL, false);
        dbObject.put(LiFieldVirtualGood.VirtualGoodImageA, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldVirtualGood.VirtualGoodMainCategory, LiCoreDBmanager.FOREIGN_KEY, VirtualGoodCategory.kClassName);
        return dbObject;
    }
}
