package renbedor.LiCore.sqlDB.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renbedor.Promotion.Promotion;
import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import renbedor.LiCore.AnAction;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.IapAction.IapAction;

/**
 * Names of the local tables and columns, and the schema built from the models' createDB().
 */
public class LiCoreDBBuilder {

	/**
	 * Prefix of every local table; onUpgrade picks the tables it drops by this prefix.
	 */
	public static final String TABLE = "tbl_";

	// columns every class table has: <Class>ID, <Class>LastUpdate, <Class>AC, <Class>POS
	public static final String COL_ID = "_id";
	/**
	 * Also the suffix of the DbGet table's column, DbGetUT.
	 */
	public static final String COL_LAST_UPDATE = "UT";
	/**
	 * Suffix of each class table's datetime column, e.g. VirtualGoodCategoryLastUpdate.
	 */
	public static final String COL_LAST_UPDATE_Local = "LastUpdate";
	/**
	 * Used as a suffix, e.g. VirtualGoodCategoryAC and VirtualGoodCategoryPOS.
	 */
	public static final String COL_IS_ACTIVE = "AC";
	public static final String COL_POS = "POS";
	public static final String CT = "CT";
	public static final String _t = "_t";
	/**
	 * Suffixes of a location field's columns: a field Loc gives LocLongitude and LocLatitude, plus
	 * their COS and SIN columns.
	 */
	public static final String COL_Latitude = "Latitude";
	public static final String COL_Longitude = "Longitude";
	/**
	 * Only the VirtualCurrency, VirtualGood and IapAction tables get this column.
	 */
	public static final String COL_IAP_HASH = "IapHash";

	// the queue of actions not yet sent
	public static final String TABLE_ACTION = "DbAction";
	public static final String COL_ACTION_ID = "DbActionID";
	public static final String COL_KIND = "DbActionKind";
	public static final String COL_CLASS_NAME = "DbActionClassName";
	public static final String COL_LOCAL_ID = "DbActionLocalID";
	public static final String COL_PARAMS_ARRAY = "DbActionParametersArray";
	public static final String COL_LOCAL_DATE = "DbActionLocalDate";
	public static final String COL_IS_ONLINE = "DbActionIsOnline";
	/**
	 * Also added to the IapAction table, with default '0'.
	 */
	public static final String COL_REQUEST_ID = "DbActionRequestID";
	public static final String COL_MD5 = "DbActionMD5";
	public static final String COL_HASH = "DbActionHash";
	public static final String COL_REGULAR_ACTION = "DbActionRegularAction";

	// the last update of each query
	public static final String TABLE_GETS = "DbGet";
	public static final String COL_GETS_ID = "DbGetID";
	public static final String COL_GETS_CLASS = "DbGetClassName";
	public static final String COL_GETS_PARAMS_ARRAY = "DbGetParameters";

	/**
	 * One row for each foreign-key column, written by createTable.
	 */
	public static final String TABLE_FOREIGN_KEY = "DbForeignKey";
	public static final String COL_FK_CHLIDCLASS = "DbForeignKeyChildClass";
	/**
	 * Holds the child's column that points at the parent, not a column of the parent.
	 */
	public static final String COL_FK_PARENT_CLASS = "DbForeignKeyParentClass";
	public static final String COL_FK_PARENT_FIELD = "DbForeignKeyParentField";

	public static final String TABLE_PROFILE_SETTING = "ProfileSettings";
	public static final String COL_PROFILE_TYPE = "ProfileSettingsType";
	public static final String COL_PROFILE_COUNT = "ProfileSettingsCount";
	public static final String COL_PROFILE_TOTAL = "ProfileSettingsTotal";
	public static final String COL_PROFILE_AVG = "ProfileSettingsAvg";
	public static final String COL_PROFILE_MAX = "ProfileSettingsMax";
	public static final String COL_PROFILE_IS_COUNT = "ProfileSettingsIsCount";
	public static final String COL_PROFILE_IS_TOTAL = "ProfileSettingsIsTotal";
	public static final String COL_PROFILE_IS_AVG = "ProfileSettingsIsAvg";
	public static final String COL_PROFILE_IS_MAX = "ProfileSettingsIsMax";
	public static final String COL_PROFILE_PRIORITY = "ProfileSettingsPriority";

	public static final String _ProfileDataSpendCount = "ProfileDataSpendCount";
	public static final String _ProfileDataSpendTotal = "ProfileDataSpendTotal";
	public static final String _ProfileDataSpendAvg = "ProfileDataSpendAvg";
	public static final String _ProfileDataSpendMax = "ProfileDataSpendMax";
	public static final String _ProfileDataUseCount = "ProfileDataUseCount";
	public static final String _ProfileDataUseTotal = "ProfileDataUseTotal";
	public static final String _ProfileDataUseAvg = "ProfileDataUseAvg";
	public static final String _ProfileDataUseMax = "ProfileDataUseMax";

	// the payloads of purchases sent to the store; COL_PayLoad is also the table
	public static final String COL_PayLoad = "PayLoad";
	public static final String COL_PayLoadAppStoreItem = "PayLoadAppStoreItem";
	public static final String COL_PayLoadHASH = "PayLoadHASH";
	public static final String COL_PayLoadTime = "PayLoadTime";

	/**
	 * The app's own classes of objects, each described as its createDB() would; their tables are
	 * built with the SDK's own.
	 */
	public static final List<LiDbObject> appClasses = new ArrayList<LiDbObject>();

	/**
	 * NOT NULL ON CONFLICT REPLACE makes an inserted NULL take the default instead of failing. The
	 * string ends with DEFAULT, so a value must always follow it.
	 */
	private static final String NN = " NOT NULL ON CONFLICT REPLACE DEFAULT ";

	public static void onCreate(SQLiteDatabase db) throws LiJSONException {
		// AUTOINCREMENT means the id of a deleted action is never given out again.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + TABLE_ACTION + "(" + COL_ACTION_ID + " integer PRIMARY KEY AUTOINCREMENT, "
				+ COL_KIND + " integer DEFAULT 0, " + COL_LAST_UPDATE + " integer DEFAULT 0, " + COL_CLASS_NAME + " text DEFAULT '', "
				+ COL_LOCAL_ID + " text DEFAULT '', " + COL_PARAMS_ARRAY + " text DEFAULT '{}', " + COL_LOCAL_DATE + " integer DEFAULT 0, "
				+ COL_IS_ONLINE + " integer DEFAULT 0, " + COL_REQUEST_ID + " text DEFAULT '0', " + COL_MD5 + " text DEFAULT '', "
				+ COL_HASH + " text DEFAULT '', " + COL_REGULAR_ACTION + " integer DEFAULT 0)");
		// The last column is DbGetUT: the table name plus COL_LAST_UPDATE.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + TABLE_GETS + "(" + COL_GETS_ID + " integer PRIMARY KEY AUTOINCREMENT, "
				+ COL_GETS_CLASS + " text, " + COL_GETS_PARAMS_ARRAY + " text, " + TABLE_GETS + COL_LAST_UPDATE + " integer DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + TABLE_FOREIGN_KEY + "(" + TABLE_FOREIGN_KEY + "ID integer PRIMARY KEY AUTOINCREMENT, "
				+ COL_FK_CHLIDCLASS + " text, " + COL_FK_PARENT_CLASS + " text, " + COL_FK_PARENT_FIELD + " text)");
		// No key, so duplicate payload rows can be stored.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + COL_PayLoad + "(" + COL_PayLoad + " text, " + COL_PayLoadAppStoreItem + " text, "
				+ COL_PayLoadHASH + " text, " + COL_PayLoadTime + " text)");
		String p = TABLE_PROFILE_SETTING;
		// Built by hand, not from a createDB(). It still has the LastUpdate, AC (default 1) and
		// POS columns that createTable gives a class table.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + p + "(" + p + "ID text PRIMARY KEY, " + p + COL_LAST_UPDATE_Local + " datetime" + NN + "0, "
				+ COL_PROFILE_TYPE + " integer" + NN + "0, " + COL_PROFILE_COUNT + " real" + NN + "0, " + COL_PROFILE_TOTAL + " real" + NN + "0, "
				+ COL_PROFILE_AVG + " real" + NN + "0, " + COL_PROFILE_MAX + " real" + NN + "0, " + COL_PROFILE_IS_COUNT + " bool" + NN + "0, "
				+ COL_PROFILE_IS_TOTAL + " bool" + NN + "0, " + COL_PROFILE_IS_AVG + " bool" + NN + "0, " + COL_PROFILE_IS_MAX + " bool" + NN + "0, "
				+ COL_PROFILE_PRIORITY + " integer" + NN + "0, " + p + COL_IS_ACTIVE + " bool" + NN + "1, " + p + COL_POS + " integer" + NN + "0)");

		// A class must come after every class its foreign keys name. createTable inserts the '0'
		// row into the parent's table, and that insert fails if the table does not exist yet.
		List<LiDbObject> classes = new ArrayList<LiDbObject>();
		classes.add(AnAction.createDB());
		classes.add(Promotion.createDB());
		classes.add(User.createDB());
		classes.add(VirtualGoodCategory.createDB());
		classes.add(VirtualCurrency.createDB());
		classes.add(VirtualGood.createDB());
		classes.add(IapAction.createDB());
		// App classes come last. Anything added to appClasses after this runs gets no table until
		// onCreate runs again.
		classes.addAll(appClasses);
		for (LiDbObject dbObject : classes)
			createTable(db, dbObject);
	}

	/**
	 * One table per class: the columns in the order createDB() gives them, each location as its
	 * longitude and latitude (with their cosines and sines) before its own text, and the class's
	 * LastUpdate, AC and POS columns.
	 */
	private static void createTable(SQLiteDatabase db, LiDbObject dbObject) throws LiJSONException {
		// Throws LiJSONException if the definition has no class name.
		String className = dbObject.getString(LiDbObject.CLASS_NAME);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(className).append("(");
		List<String[]> foreignKeys = new ArrayList<String[]>();
		// keys() is a copy in put order, so the columns follow the order of the createDB() calls.
		Iterator<String> keys = dbObject.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			if (name.equals(LiDbObject.CLASS_NAME))
				continue;
			LiJSONArray column = dbObject.getJSONArray(name);
			String type = column.getString(0);
			// Read from the list directly, so a null default gets through here, where getString(1)
			// would throw. sqlValue then writes it as the text 'null'.
			Object defaultValue = column.getList().get(1);
			// A PRIMARY_KEY column is a text key and its default is ignored.
			if (type.equals(LiCoreDBmanager.PRIMARY_KEY))
				sql.append(name).append(" text PRIMARY KEY, ");
			else if (type.equals(LiCoreDBmanager.PRIMARY_KEY_AUTO_INCREMENT))
				sql.append(name).append(" integer PRIMARY KEY AUTOINCREMENT, ");
			else if (type.equals(LiCoreDBmanager.LOCATION)) {
				// A location field Loc gives LocLongitude, LocLatitude, LocLongitudeCOS,
				// LocLatitudeCOS, LocLongitudeSIN and LocLatitudeSIN, all real with default 0.
				// Then comes Loc itself as text with default ''. Its declared default is ignored.
				for (String axis : new String[] { COL_Longitude, COL_Latitude, COL_Longitude + "COS", COL_Latitude + "COS", COL_Longitude + "SIN", COL_Latitude + "SIN" })
					sql.append(name).append(axis).append(" real").append(NN).append("0, ");
				sql.append(name).append(" text").append(NN).append("'', ");
			} else if (type.equals(LiCoreDBmanager.FOREIGN_KEY)) {
				// The column itself defaults to '0'. The default given in createDB() is taken as
				// the parent class's name.
				sql.append(name).append(" text").append(NN).append("'0', ");
				// Order: child class, parent class, child column, the same as the columns of the
				// insert below.
				foreignKeys.add(new String[] { className, String.valueOf(defaultValue), name });
			} else
				sql.append(name).append(' ').append(type).append(NN).append(sqlValue(defaultValue)).append(", ");
		}
		// Skipped when createDB() already declares <Class>LastUpdate, so the column is not made
		// twice.
		if (!dbObject.has(className + COL_LAST_UPDATE_Local))
			sql.append(className).append(COL_LAST_UPDATE_Local).append(" datetime").append(NN).append("0, ");
		if (className.equals(VirtualCurrency.kClassName) || className.equals(VirtualGood.kClassName) || className.equals(IapAction.kClassName))
			sql.append(COL_IAP_HASH).append(" text").append(NN).append("'', ");
		if (className.equals(IapAction.kClassName))
			sql.append(COL_REQUEST_ID).append(" text").append(NN).append("'0', ");
		// AC defaults to 1, so new rows are active. POS closes the statement with ")", so it must
		// stay last.
		sql.append(className).append(COL_IS_ACTIVE).append(" bool").append(NN).append("1, ");
		sql.append(className).append(COL_POS).append(" integer").append(NN).append("0)");
		db.execSQL(sql.toString());

		for (String[] fk : foreignKeys) {
			// Each call adds these rows again; onUpgrade drops the table before calling onCreate.
			db.execSQL("INSERT INTO " + TABLE + TABLE_FOREIGN_KEY + "(" + COL_FK_CHLIDCLASS + ", " + COL_FK_PARENT_CLASS + ", "
					+ COL_FK_PARENT_FIELD + ") VALUES (?, ?, ?)", fk);
			// a child whose key is still '0' keeps its row in the joins
			db.execSQL("INSERT OR IGNORE INTO " + TABLE + fk[1] + "(" + fk[1] + "ID, " + fk[1] + COL_IS_ACTIVE + ") VALUES (?, ?)", new Object[] { "0", 0 });
		}
	}

	/**
	 * Booleans become 1 or 0 and numbers are written as they are. Anything else becomes a quoted
	 * literal with ' doubled, e.g. it's gives 'it''s'.
	 */
	private static String sqlValue(Object value) {
		if (value instanceof Boolean)
			return ((Boolean) value) ? "1" : "0";
		if (value instanceof Number)
			return value.toString();
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * A new schema date drops the SDK's tables and builds them again.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws LiJSONException {
		// The names are collected and the cursor closed before any table is dropped.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?", new String[] { TABLE + "%" });
		List<String> tables = new ArrayList<String>();
		while (cursor.moveToNext())
			tables.add(cursor.getString(0));
		cursor.close();
		for (String table : tables)
			db.execSQL("DROP TABLE IF EXISTS " + table);
		// Every row is rebuilt from nothing, so local data, unsent DbAction rows included, is gone
		// after an upgrade.
		onCreate(db);
	}
}
