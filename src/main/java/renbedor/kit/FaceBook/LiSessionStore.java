package renbedor.kit.FaceBook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (token and expiry) in the app's preferences.
 */
class LiSessionStore {

	/**
	 * Both keys live in the "facebook-session" preferences file, which clear empties as a whole.
	 */
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";

	/** Saves the session that the sign-in gave; values carry its token and expiry. */
	static boolean save(Facebook session, Context context, Bundle values) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes at once and returns false if the write failed; that is what save returns.
		return editor.commit();
	}

	/** Puts the saved session back into the Facebook object; true if it is still valid. */
	static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing saved, the token is set to null and the expiry to 0, and isSessionValid
		// decides the result.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
