package renbedor.kit.IAP.IapAction;

import android.database.Cursor;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;

/**
 * One purchase, gift or use of a virtual good or currency: kept in the local IapAction table until
 * the server has it.
 */
public class IapAction extends IapActionData {

	/**
	 * Fields not set here (ID, kinds, platform, quantities, user, good, currency) keep Java's
	 * defaults of null or 0.
	 */
	public IapAction() {
		IapActionPrice = 0;
		IapActionCredit = 0;
		IapActionReceipt = "";
		IapActionRelatedVirtualGood = "";
		IapActionIsOnline = false;
		IapActionIsSandBox = false;
		IapActionLocalPurchaseDate = new GregorianCalendar();
		IapActionData = "";
	}

	/**
	 * getColumnIndex gives -1 for a column the cursor lacks, so an absent column keeps the value
	 * set by this().
	 */
	public IapAction(Cursor cursor) {
		this();
		int colIndex;
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionID.toString());
		if (colIndex != -1) {IapActionID = cursor.getString(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionPrice.toString());
		if (colIndex != -1) {IapActionPrice = cursor.getFloat(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionCredit.toString());
		if (colIndex != -1) {IapActionCredit = cursor.getInt(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionCurrencyKind.toString());
		if (colIndex != -1) {IapActionCurrencyKind = cursor.getInt(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionReceipt.toString());
		if (colIndex != -1) {IapActionReceipt = cursor.getString(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionKind.toString());
		if (colIndex != -1) {IapActionKind = cursor.getInt(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionPlatform.toString());
		if (colIndex != -1) {IapActionPlatform = cursor.getInt(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionIsOnline.toString());
		// Booleans are stored as integers; only 1 reads as true, any other value as false.
		if (colIndex != -1) {IapActionIsOnline = cursor.getInt(colIndex) == 1;}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionIsSandBox.toString());
		if (colIndex != -1) {IapActionIsSandBox = cursor.getInt(colIndex) == 1;}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionLocalPurchaseDate.toString());
		// The date is stored as milliseconds and set on the calendar that this() created.
		if (colIndex != -1) {IapActionLocalPurchaseDate.setTimeInMillis(cursor.getLong(colIndex));}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionQuantity.toString());
		if (colIndex != -1) {IapActionQuantity = cursor.getInt(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionUser.toString());
		// User, good and currency are rebuilt from the id strings that dictionaryRepresentation
		// stores for them.
		if (colIndex != -1) {IapActionUser = new User(cursor.getString(colIndex));}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionVirtualGood.toString());
		if (colIndex != -1) {IapActionVirtualGood = new VirtualGood(cursor.getString(colIndex));}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionVirtualCurrency.toString());
		if (colIndex != -1) {IapActionVirtualCurrency = new VirtualCurrency(cursor.getString(colIndex));}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionRelatedVirtualGood.toString());
		if (colIndex != -1) {IapActionRelatedVirtualGood = cursor.getString(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity.toString());
		if (colIndex != -1) {IapActionRelatedVirtualGoodQuantity = cursor.getInt(colIndex);}
		colIndex = cursor.getColumnIndex(LiFieldIapAction.IapActionData.toString());
		if (colIndex != -1) {IapActionData = cursor.getString(colIndex);}
	}

	/**
	 * The action as stored; its text is what the row's hash signs.
	 */
	public LiJSONObject dictionaryRepresentation() throws LiJSONException, LiErrorHandler {
		// The ID and the related objects are left out when null; the objects are written as their
		// ids only.
		LiJSONObject dictionary = new LiJSONObject();
		if (IapActionID != null)
			dictionary.put(LiFieldIapAction.IapActionID, IapActionID);
		dictionary.put(LiFieldIapAction.IapActionPrice, IapActionPrice);
		dictionary.put(LiFieldIapAction.IapActionCredit, IapActionCredit);
		dictionary.put(LiFieldIapAction.IapActionCurrencyKind, IapActionCurrencyKind);
		dictionary.put(LiFieldIapAction.IapActionReceipt, IapActionReceipt);
		dictionary.put(LiFieldIapAction.IapActionKind, IapActionKind);
		dictionary.put(LiFieldIapAction.IapActionPlatform, IapActionPlatform);
		dictionary.put(LiFieldIapAction.IapActionIsOnline, IapActionIsOnline);
		dictionary.put(LiFieldIapAction.IapActionIsSandBox, IapActionIsSandBox);
		dictionary.put(LiFieldIapAction.IapActionLocalPurchaseDate, LiUtility.convertDateToDictionaryRepresenataion(IapActionLocalPurchaseDate));
		dictionary.put(LiFieldIapAction.IapActionQuantity, IapActionQuantity);
		if (IapActionUser != null)
			dictionary.put(LiFieldIapAction.IapActionUser, IapActionUser.UserID);
		if (IapActionVirtualGood != null)
			dictionary.put(LiFieldIapAction.IapActionVirtualGood, IapActionVirtualGood.VirtualGoodID);
		if (IapActionVirtualCurrency != null)
			dictionary.put(LiFieldIapAction.IapActionVirtualCurrency, IapActionVirtualCurrency.VirtualCurrencyID);
		dictionary.put(LiFieldIapAction.IapActionRelatedVirtualGood, IapActionRelatedVirtualGood);
		dictionary.put(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, IapActionRelatedVirtualGoodQuantity);
		dictionary.put(LiFieldIapAction.IapActionData, IapActionData);
		return dictionary;
	}

	/**
	 * The action as the server takes it: the signed purchase data only when there is some.
	 */
	public LiJSONObject dictionaryRepresentationToServer() throws LiJSONException, LiErrorHandler {
		// Built from dictionaryRepresentation, so both carry the same fields, except IapActionData
		// when it is null or empty.
		LiJSONObject dictionary = dictionaryRepresentation();
		if (IapActionData == null || IapActionData.isEmpty())
			dictionary.remove(LiFieldIapAction.IapActionData);
		return dictionary;
	}

	/**
	 * Writes the action to the local table, signed, to wait there until it is sent.
	 */
	public void AddIapActionLocaly() throws LiErrorHandler {
		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.ADD_IAP_ACTION);
		// The record id is passed as "0" for every action added here.
		request.setRecordID("0");
		// A JSON error is rethrown as LiErrorHandler INPUT_VALUES_ERROR, so callers handle a
		// single exception type.
		try {
			request.setParametersArrayValue(dictionaryRepresentation());
		} catch (LiJSONException e) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage());
		}
		request.doRequestLocaly();
	}

	/**
	 * Column names come from the same LiFieldIapAction values that the cursor constructor and
	 * dictionaryRepresentation use; a new field must be added in all three places.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		LiDbObject dbObject = new LiDbObject();
		dbObject.put("LiClassName", kClassName);
		dbObject.put(LiFieldIapAction.IapActionID, LiCoreDBmanager.PRIMARY_KEY_AUTO_INCREMENT, -1);
		dbObject.put(LiFieldIapAction.IapActionPrice, LiCoreDBmanager.REAL, 0);
		dbObject.put(LiFieldIapAction.IapActionCredit, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionCurrencyKind, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionReceipt, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldIapAction.IapActionKind, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionPlatform, LiCoreDBmanager.INTEGER, 0);
		// BOOL columns are read back with getInt(...) == 1.
		dbObject.put(LiFieldIapAction.IapActionIsOnline, LiCoreDBmanager.BOOL, false);
		dbObject.put(LiFieldIapAction.IapActionIsSandBox, LiCoreDBmanager.BOOL, false);
		// The cursor constructor reads this DATE column with getLong, as milliseconds.
		dbObject.put(LiFieldIapAction.IapActionLocalPurchaseDate, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldIapAction.IapActionQuantity, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionUser, LiCoreDBmanager.TEXT, "0");
		dbObject.put(LiFieldIapAction.IapActionVirtualGood, LiCoreDBmanager.TEXT, "0");
		dbObject.put(LiFieldIapAction.IapActionVirtualCurrency, LiCoreDBmanager.TEXT, "0");
		dbObject.put(LiFieldIapAction.IapActionRelatedVirtualGood, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionData, LiCoreDBmanager.TEXT, "");
		return dbObject;
	}
}
