/*
 * Reads and writes the local in-app purchase tables through the inherited datasourceReader and
 * datasourceWriter: catalogue queries for virtual currencies, goods and categories, pending IAP
 * actions, purchase payload records and per-good inventory. getIapActions both reads and marks
 * rows, so a set of pending actions is handed out once per request id. resetVirtualGoodInventory
 * zeroes stored quantities for every good held in LiIAPmanager.virtualGoodList and then asks the
 * manager to reload from the database.
 */
package renbedor.kit.IAP;

import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiOrderBy;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.IapAction.IapActionData;

import com.renbedor.VirtualCurrency.VirtualCurrencyData;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGood.VirtualGoodData;

class LiIapDBmanager extends LiCoreManager {
    private static String TAG;

    public Cursor getVirtualGoodByID(String itemId) {
        // quotes are doubled so the id stays inside the SQL literal
        return datasourceReader.getArrayByClassAndParamsArray("VirtualCurrency", VirtualGoodData.LiFieldVirtualGood.VirtualGoodIsDeal + "=0 and " + "VirtualCurrency" + "ID='" + String.valueOf(itemId).replace("'", "''") + "'", null, null);
    }

    public Cursor getAppStoreItemByID(String itemId) {
        return datasourceReader.getArrayByClassAndParamsArray("VirtualGood", "VirtualCurrencyID='" + String.valueOf(itemId).replace("'", "''") + "'", null, null);
    }

    /**
     * Currencies come back sorted by price, cheapest first.
     */
    public Cursor getVirtualCurrency() {
        LiOrderBy liOrderBy = new LiOrderBy();
        liOrderBy.add(VirtualCurrencyData.LiFieldVirtualCurrency.VirtualCurrencyPrice, "asc");
        return datasourceReader.getArrayByClassAndParamsArray("VirtualCurrency", null, liOrderBy, null);
    }

    /**
     * Goods come back sorted by their main-currency price, ascending.
     */
    public Cursor getVirtualGood() {
        LiOrderBy liOrderBy = new LiOrderBy();
        liOrderBy.add(VirtualGoodData.LiFieldVirtualGood.VirtualGoodMainCurrency, "asc");
        return datasourceReader.getArrayByClassAndParamsArray("VirtualGood", null, liOrderBy, null);
    }

    public Cursor getVirtualGoodCategory() {
        return datasourceReader.getArrayByClassAndParamsArray("VirtualGoodCategory", null, null, null);
    }

    // Returns the unsent IAP actions and tags them with the given request id.
    public Cursor getIapActions(String requestId) {
        // Picks actions whose local last-update column is '0' and whose request id is '0' or
        // empty, meaning not yet tagged for any request.
        Cursor cursor = datasourceReader.getArrayByClassAndParamsArray("IapAction", "IapAction" + LiCoreDBBuilder.COL_LAST_UPDATE_Local + " = '0' and (" + LiCoreDBBuilder.COL_REQUEST_ID + "='0' OR " + LiCoreDBBuilder.COL_REQUEST_ID + "='')", null, null);
        StringBuilder sb = new StringBuilder();
        int size = 0;
        // On an empty result the count check below skips all tagging, and the cursor is returned
        // as is.
        cursor.moveToFirst();
        String whereClause = "";
        if (cursor.getCount() != 0) {
            String[] ids = new String[cursor.getCount()];
            while (!cursor.isAfterLast()) {
                int index = cursor.getColumnIndex(IapActionData.LiFieldIapAction.IapActionID.toString());
                // The id column is read as an int and turned back into a string, because it is
                // bound as an argument to the update.
                ids[size] = String.valueOf(cursor.getInt(index));
                size++;
                cursor.moveToNext();
                // Adds one "ID=? OR " piece for each row, so there are as many placeholders as
                // there are entries in ids.
                sb.append(IapActionData.LiFieldIapAction.IapActionID.toString()).append("=? OR ");
            }
            // Drops the trailing "OR " (three characters); with ids 5 and 7 this gives
            // "IapActionID=? OR IapActionID=? " bound to {"5","7"}.
            whereClause = sb.toString().substring(0, sb.length() - 3);
            ContentValues values = new ContentValues();
            values.put(LiCoreDBBuilder.COL_REQUEST_ID, requestId);
            // Writing the request id means these rows no longer match the '0'/'' filter, so a
            // later call does not pick them up again.
            datasourceWriter.update("IapAction", values, whereClause, ids);
        }
        return cursor;
    }

    public long addPayLoad(String AppStoreItem, String PayLoad, String Time, String HASH) {
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_PayLoadAppStoreItem, AppStoreItem);
        values.put(LiCoreDBBuilder.COL_PayLoad, PayLoad);
        values.put(LiCoreDBBuilder.COL_PayLoadHASH, HASH);
        values.put(LiCoreDBBuilder.COL_PayLoadTime, Time);
        values.put(LiCoreDBBuilder.COL_PayLoadTime, Time);
        // The payload table's name is the COL_PayLoad constant, the same one used as the payload
        // column key.
        return datasourceWriter.insert(LiCoreDBBuilder.COL_PayLoad, null, values);
    }

    public int deletePayLoad(String PayLoad) {
        // Removes the rows whose payload column equals the given payload string exactly.
        return datasourceWriter.delete(LiCoreDBBuilder.COL_PayLoad, String.valueOf(LiCoreDBBuilder.COL_PayLoad) + "=?", new String[]{PayLoad});
    }

    public Cursor getPayLoad(String PayLoad) {
        return datasourceReader.rawQuery(LiCoreDBBuilder.COL_PayLoad, String.valueOf(LiCoreDBBuilder.COL_PayLoad) + "=?", new String[]{PayLoad});
    }

    /**
     * Sets the stored inventory of every loaded virtual good to 0, then reloads the inventory from
     * the database. Returns how many goods were reset, or -1 on failure.
     */
    public static int resetVirtualGoodInventory() {
        try {
            ContentValues values = new ContentValues();
            values.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString(), 0);
            // Each good is updated by its VirtualGoodID with the same values, which set the
            // quantity to 0.
            for (VirtualGood VG : LiIAPmanager.virtualGoodList) {
                datasourceWriter.updateIAPInventoryifExist(values, VG.VirtualGoodID);
            }
            // The reload runs after the writes so the in-memory inventory reflects the zeroed
            // quantities.
            LiIAPmanager.ReloadVirtualGoodInventory();
            // The count is the size of the list, not a count of rows the update actually changed.
            return LiIAPmanager.virtualGoodList.size();
        } catch (LiErrorHandler e) {
            LiLogger.LogError(TAG, "failed resetting Virtual good inventory quantity");
            return -1;
        } catch (LiJSONException e) {
            LiLogger.LogError(TAG, "failed resetting Virtual good inventory quantity");
        }
        return -1;
    }

    public int delete(String className, String objectId) {
        // Matches on the column named className plus "ID"; for "IapAction" the condition is
        // "IapActionID=?".
        return datasourceWriter.delete(className, className + "ID=?", new String[]{objectId});
    }
}
