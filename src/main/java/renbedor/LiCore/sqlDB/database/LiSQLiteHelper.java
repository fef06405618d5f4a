package renbedor.LiCore.sqlDB.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONException;

import com.renbedor.RenbedorManager.LiConfig;

public final class LiSQLiteHelper extends SQLiteOpenHelper {
	
	public static String TEXT = "text";
	public static String INTEGER = "integer";
	public static String REAL = "real";
	public static String DATE = "date";
	public static String BOOL = "bool";
	public static String FOREIGN_KEY = "foreignKey";
	
	private static final String DATABASE_NAME = "renbedor.db";
	/**
	 * SQLiteOpenHelper compares this number with the stored database version, so any change in the
	 * schema date makes onUpgrade run on existing databases.
	 */
	private static final int DATABASE_VERSION =LiConfig.getSchemaDate() ;
	private static final String DATABASE_CREATE= "create table IF NOT EXISTS ";

	
	public LiSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			LiCoreDBBuilder.onCreate(database);
		} catch (LiJSONException e) {
			// A JSON failure while building tables fails the open, so no database is left with
			// some tables missing and the next open builds it again.
			LiLogger.LogError(LiSQLiteHelper.class.getSimpleName(),"Failed Building DB"+e.getMessage());
			throw new SQLiteException("Failed Building DB", e);		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// A JSON failure here fails the open, so the stored version stays and the upgrade
			// runs again on the next open.
			LiCoreDBBuilder.onUpgrade(db,oldVersion,newVersion);
		} catch (LiJSONException e) {
			e.printStackTrace();
			throw new SQLiteException("Failed Upgrading DB", e);
		}
		
	}
}
