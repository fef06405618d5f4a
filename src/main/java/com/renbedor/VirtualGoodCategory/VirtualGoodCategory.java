package com.renbedor.VirtualGoodCategory;

import android.database.Cursor;

import renbedor.LiCore.LiField;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;

/**
 * A category of the store's virtual goods.
 */
public class VirtualGoodCategory {

    public static final String kClassName = "VirtualGoodCategory";
    /**
     * Stays "0" when the cursor has no such column. That is the same value a foreign-key column
     * holds until it is set.
     */
    public String VirtualGoodCategoryID = "0";

    public enum LiFieldVirtualGoodCategory implements LiField {
        VirtualGoodCategoryID,
        VirtualGoodCategoryLastUpdate
    }

    public VirtualGoodCategory(Cursor cursor)
    {
        // With an empty header, the plain column names are read.
        this(cursor, "", 0);
    }

    /**
     * Reads the columns named header plus field name, as a foreign key join names them.
     */
    public VirtualGoodCategory(Cursor cursor, String header, int level)
    {
        int colIndex;
        colIndex = cursor.getColumnIndex(header + LiFieldVirtualGoodCategory.VirtualGoodCategoryID);
        // getColumnIndex gives -1 for an absent column, and the field then keeps its default.
        if (colIndex != -1) {VirtualGoodCategoryID = cursor.getString(colIndex);}
    }

    public static LiDbObject createDB() throws LiJSONException {
        LiDbObject dbObject = new LiDbObject();
        dbObject.put("LiClassName", kClassName);
        // createTable ignores the default of a PRIMARY_KEY column, so the -1 never reaches the
        // table.
        dbObject.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryID, LiCoreDBmanager.PRIMARY_KEY, -1);
        dbObject.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryLastUpdate, LiCoreDBmanager.DATE, 0);
        return dbObject;
    }
}
