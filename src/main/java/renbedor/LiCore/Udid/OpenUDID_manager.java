package renbedor.LiCore.Udid;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the device a lasting id: made once, kept in the app's preferences.
 */
public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	public interface RenbedorUdid {
		void onReceivedUDID(String udid);
	}

	/**
	 * Calls the callback with the id before it returns.
	 */
	public static synchronized void sync(Context context, RenbedorUdid callback) {
		// The method is synchronized, so two callers in the process cannot both find no id and
		// store different ones.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String udid = prefs.getString(PREF_KEY, null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			// commit() writes before returning, so the id is stored before the callback sees it.
			prefs.edit().putString(PREF_KEY, udid).commit();
		}
		callback.onReceivedUDID(udid);
	}
}
