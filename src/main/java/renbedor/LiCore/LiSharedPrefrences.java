/*
 * Wraps Android SharedPreferences with typed put, get, remove and clear helpers. By default they
 * use the file named by LiRequestConst.getPrefsName() and the context held in LiCore.cont. Every
 * put and remove re-signs the file: signSharedPref builds a string from six fixed entries, digests
 * it through LiCryptography, and stores the results under HASH and MD5. Every typed get first
 * calls verifySignSharedPref, which recomputes the same digests and returns a fallback value when
 * they differ from the stored ones. Only the main prefs file is signed, and any other file name
 * passes verification unchecked.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.SharedPreferences;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

public class LiSharedPrefrences {

	private static String TAG = LiSharedPrefrences.class.getName();

	/**
	 * Shorter overloads fill in the main prefs file name and then LiCore.cont, so LiCore.cont must
	 * be set before any call that omits those arguments.
	 */
	public final void putStringValueToSharedPref(String name, String value) {
		putStringValueToSharedPref(name, value,LiRequestConst.getPrefsName());
	}

	public final void putStringValueToSharedPref(String name, String value,
			String prefSharedFile) {
		putStringValueToSharedPref(name, value, prefSharedFile,LiCore.cont);
	}

	/**
	 * Even with an explicit Context, signSharedPref still reads through LiCore.cont, so that field
	 * must be non-null for every write.
	 */
	public final void putStringValueToSharedPref(String name, String value,
			String prefSharedFile, Context cont) {
		// Mode 0 is Context.MODE_PRIVATE, the same mode the readers pass by name.
		SharedPreferences settings = cont.getSharedPreferences(prefSharedFile,
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		// apply() updates the in-memory preferences at once and writes to disk later, so the
		// signSharedPref call below already sees the new value when it calls getAll().
		editor.apply();
		signSharedPref(prefSharedFile);
	}

	public final void putIntValueToSharedPref(String name, int value) {
		putIntValueToSharedPref(name, value,LiRequestConst.getPrefsName());
	}

	public final void putIntValueToSharedPref(String name, int value,
			String prefSharedFile) {
		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				prefSharedFile, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);
		editor.apply();
		signSharedPref(prefSharedFile);
	}

	public final void putBoolValueToSharedPref(String name, Boolean value) {
		putBoolValueToSharedPref(name, value,LiRequestConst.getPrefsName());
	}

	public final void putBoolValueToSharedPref(String name, Boolean value,
			String prefSharedFile) {
		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				prefSharedFile, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(name, value);
		editor.apply();
		signSharedPref(prefSharedFile);
	}

	public final void putFloatValueToSharedPref(String name, float value) {
		putFloatValueToSharedPref(name, value,LiRequestConst.getPrefsName());
	}

	public final void putFloatValueToSharedPref(String name, float value,
			String prefSharedFile) {
		putFloatValueToSharedPref(name, value, prefSharedFile,LiCore.cont);
	}

	public final void putFloatValueToSharedPref(String name, float value,
			String prefSharedFile, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences(prefSharedFile,
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(name, value);
		editor.apply();
		signSharedPref(prefSharedFile);
	}

	public final void putLongValueToSharedPref(String name, long value) {
		putLongValueToSharedPref(name, value,LiRequestConst.getPrefsName());
	}

	public final void putLongValueToSharedPref(String name, long value,
			String prefSharedFile) {
		putLongValueToSharedPref(name, value, prefSharedFile,LiCore.cont);
	}

	public final void putLongValueToSharedPref(String name, long value,
			String prefSharedFile, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences(prefSharedFile,
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(name, value);
		editor.apply();
		signSharedPref(prefSharedFile);
	}

	public final Float getFloatValueFromSharedPref(String name) {
		return getFloatValueFromSharedPref(name,LiRequestConst.getPrefsName());
	}

	/**
	 * A missing key yields 0 when the signature matches, but a failed signature yields null, so
	 * callers must handle a null Float.
	 */
	public final Float getFloatValueFromSharedPref(String name,
			String prefSharedFile) {
		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				prefSharedFile, Context.MODE_PRIVATE);
		if (verifySignSharedPref(prefSharedFile))
			return (settings.getFloat(name, 0));
		else
			return null;

	}

	public final String getStringValueFromSharedPref(String name) {
		return getStringValueFromSharedPref(name,
				LiRequestConst.getPrefsName());
	}

	public final String getStringValueFromSharedPref(String name,
			String prefSharedFile) {
		return getStringValueFromSharedPref(name, prefSharedFile,LiCore.cont);
	}

	public final String getStringValueFromSharedPref(String name,
			String prefSharedFile, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences(
				prefSharedFile, Context.MODE_PRIVATE);
		if (verifySignSharedPref(prefSharedFile)) {
			// Null here means either that the key is absent or, through the else branch, that
			// verification failed.
			String value = (settings.getString(name, null));
			return value;
		} else
			return null;
	}

	public final int getIntValueFromSharedPref(String name) {
		return getIntValueFromSharedPref(name,
				LiRequestConst.getPrefsName());
	}

	/**
	 * -1 is returned both for a missing key and for a failed signature, so a stored -1 cannot be
	 * told apart from either case.
	 */
	public final int getIntValueFromSharedPref(String name, String prefSharedFile) {
		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				prefSharedFile, Context.MODE_PRIVATE);

		if (verifySignSharedPref(prefSharedFile))
			return settings.getInt(name, -1);
		else
			return -1;
	}

	public final boolean getBoolValueFromSharedPref(String name) {
		return getBoolValueFromSharedPref(name,
				LiRequestConst.getPrefsName());
	}

	/**
	 * Unlike its sibling overloads, this one is static and package-private, which works because
	 * verifySignSharedPref is static too.
	 */
	final static boolean getBoolValueFromSharedPref(String name,
			String prefSharedFile) {
		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				prefSharedFile, Context.MODE_PRIVATE);

		if (verifySignSharedPref(prefSharedFile))
			return settings.getBoolean(name, false);
		else
			return false;
	}

	public final Long getLongValueFromSharedPref(String name) {
		return getLongValueFromSharedPref(name,
				LiRequestConst.getPrefsName());
	}

	public final Long getLongValueFromSharedPref(String name,
			String prefSharedFile) {
		return getLongValueFromSharedPref(name, prefSharedFile,LiCore.cont);
	}
	/**
	 * Returns 0 for a missing key and also for a failed signature, so a stored 0 looks the same as
	 * both.
	 */
	public final Long getLongValueFromSharedPref(String name,
			String prefSharedFile, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences(prefSharedFile,
				0);
		if (verifySignSharedPref(prefSharedFile))
			return (settings.getLong(name, 0));
		else
			return (long)0;
	}

	/**
	 * Does no signature check and returns every entry, including HASH and MD5. It yields null
	 * instead of throwing when LiCore.cont is not set.
	 */
	public final Map<String, ?> getMapValueFromSharedPref(String prefSharedFile) {
		if (LiCore.cont == null)
			return null;

		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				prefSharedFile, Context.MODE_PRIVATE);

		return settings.getAll();
	}

	/**
	 * Does not re-sign. After clearing the main file, HASH and MD5 are gone, so every typed get on
	 * it fails verification and returns its fallback until the next put or remove signs it again.
	 */
	public final void clearValueToSharedPref(String prefSharedFile) {
		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				prefSharedFile, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.apply();
	}

	public final void putMapValueToSharedPref(LiJSONObject jObject) {
		putMapValueToSharedPref(jObject, LiRequestConst.getPrefsName());
	}

	public final void putMapValueToSharedPref(LiJSONObject jObject, String prefSharedFile) {
		SharedPreferences settings = LiCore.cont.getSharedPreferences(prefSharedFile, 0);
		SharedPreferences.Editor editor = settings.edit();

		// All entries are staged on one editor. A LiJSONException from one key is printed and only
		// that key is skipped.
		Iterator<String> iter = jObject.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			try {
				Object value = jObject.get(key);
				// The checked types are disjoint, so each value is written at most once. Values of
				// any other type, such as nested objects, are silently ignored.
				if (value instanceof Boolean)
					editor.putBoolean(key, (Boolean) value);

				// Set shared pref for String values
				if (value instanceof String)
					editor.putString(key, (String) value);

				// Set shared pref for Integer values
				if (value instanceof Integer)
					editor.putInt(key, (Integer) value);

				if (value instanceof Float)
					editor.putFloat(key, (Float) value);

				// A Double is narrowed through its decimal string. For example, 2.5 becomes "2.5"
				// and then 2.5f, while 1e40 becomes "1.0E40" and then Float infinity, and extra
				// precision is dropped.
				if (value instanceof Double)
					editor.putFloat(
							key,
							Float.parseFloat(String
									.valueOf((Double) value)));

				if (value instanceof Long)
					editor.putLong(key, (Long) value);

			} catch (LiJSONException e) {
				e.printStackTrace();
			}
		}
		// A single apply and a single signature cover the whole batch rather than each key.
		editor.apply();
		signSharedPref(prefSharedFile);
	}

	/**
	 * Recomputes the integrity digests from the current in-memory values. This must run after each
	 * write's apply(), or the stored digests would describe the old data.
	 */
	private final void signSharedPref(String mPrefFile) {
		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				mPrefFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// File names are compared ignoring case. For any file other than the main one, nothing is
		// written.
		if (LiRequestConst.getPrefsName().equalsIgnoreCase(mPrefFile))
			try {
				String mMD5 = null;
				String mHash = null;
				Map<String, ?> map = settings.getAll();

				String tempValue;
				map.remove("HASH");
				map.remove("MD5");
				// Each cast assumes the type that the typed putters store. A key holding another
				// type throws ClassCastException, which none of the catch clauses below handle, so
				// it reaches the caller.
				Boolean mdidRegister = (Boolean) map.get(LiRequestConst.getSpDeviceDidRegistered());
				String mUniqueId = ((tempValue = (String) map.get(LiRequestConst.getSpUniqueDeviceId())) == null)
						? ""
						: tempValue;
				Integer mUserMainCurrency = (Integer) map.get(LiRequestConst.getSpUserMainCurrency());
				// A missing integer contributes an empty string rather than "null" or "0".
				String mCreditBalanceMain = ((mUserMainCurrency == null))
						? ""
						: String.valueOf(mUserMainCurrency);
				Integer mUserSecondaryCurrency = (Integer) map.get(LiRequestConst.getSpUserSecondryCurrency());
				String mCreditBalanceSecondary = ((mUserSecondaryCurrency == null))
						? ""
						: String.valueOf(mUserSecondaryCurrency);
				String mUserId = ((tempValue = (String) map.get(LiRequestConst.getSpRenbedorUserId())) == null)
						? ""
						: tempValue;
				String mUserName = ((tempValue = (String) map.get(LiRequestConst.getSpRenbedorUserName())) == null)
						? ""
						: tempValue;
				String userIdStr = ((mUserId == null)) ? "" : mUserId.toString();
				String userName = ((mUserName == null)) ? "" : mUserName.toString();
				String deviceDidRegisterStr = (mdidRegister == null) ? "" : mdidRegister.toString();
				// The field order must match verifySignSharedPref exactly. For example, unique id
				// "abc", registered true, main currency 5, no secondary currency, user id "u1" and
				// no name give "abctrue5u1".
				String strToMD5 = mUniqueId.toString() + deviceDidRegisterStr.toString()
						+ mCreditBalanceMain.toString() + mCreditBalanceSecondary.toString()
						+ userIdStr.toString() + userName.toString();
				// The MD5 result is stored as-is, and its SHA-1 form is stored as HASH, so
				// verification checks both.
				mMD5 = LiCryptography.MD5(strToMD5);
				mHash = LiCryptography.HashSHA1(mMD5);

				editor.putString("HASH", mHash); // hashed key for resource in prefs file to compare data integrity
				editor.putString("MD5", mMD5);// hashed key for resource in prefs file to compare data integrity
				// This apply is separate from the caller's, so any reader running between the two
				// sees new data with old digests.
				editor.apply();

			} catch (NoSuchAlgorithmException e1) {
				// On a digest failure, the exception is only printed and the previous HASH and MD5
				// stay in place.
				e1.printStackTrace();
			} catch (InvalidKeyException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}
	}

	/**
	 * Returns true only when both stored digests exist and equal freshly computed ones for the
	 * main file. Any other file always passes.
	 */
	private final static boolean verifySignSharedPref(String mPrefFile) {
		boolean isPass = false;
		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				mPrefFile, 0);
		SharedPreferences.Editor editor = settings.edit();

		if (LiRequestConst.getPrefsName().equalsIgnoreCase((mPrefFile))) {
			try {
				Map<String, ?> map = settings.getAll();

				String tempValue;
				// remove() on the snapshot returns the stored digests and leaves them out of the
				// recomputed string.
				String Storedhash = (String) map.remove("HASH");
				String Storedmd5 = (String) map.remove("MD5");
				Boolean mdidRegister = (Boolean) map.get(LiRequestConst.getSpDeviceDidRegistered());
				String mUniqueId = ((tempValue = (String) map.get(LiRequestConst.getSpUniqueDeviceId())) == null)
						? ""
						: tempValue;
				String deviceDidRegisterStr = (mdidRegister == null) ? "" : mdidRegister.toString();
				Integer mUserMainCurrency = (Integer) map.get(LiRequestConst.getSpUserMainCurrency());
				String mCreditBalanceMain = ((mUserMainCurrency == null))
						? ""
						: String.valueOf(mUserMainCurrency);
				Integer mUserSecondaryCurrency = (Integer) map.get(LiRequestConst.getSpUserSecondryCurrency());
				String mCreditBalanceSecondary = ((mUserSecondaryCurrency == null))
						? ""
						: String.valueOf(mUserSecondaryCurrency);
				String mUserId = ((tempValue = (String) map.get(LiRequestConst.getSpRenbedorUserId())) == null)
						? ""
						: tempValue;
				String mUserName = ((tempValue = (String) map.get(LiRequestConst.getSpRenbedorUserName())) == null)
						? ""
						: tempValue;
				String userIdStr = ((mUserId == null)) ? "" : mUserId.toString();
				String userName = ((mUserName == null)) ? "" : mUserName.toString();
				// Built in the same order as in signSharedPref, so identical data gives identical
				// digests.
				String strToMD5 = mUniqueId.toString() + deviceDidRegisterStr.toString()
						+ mCreditBalanceMain.toString() + mCreditBalanceSecondary.toString()
						+ userIdStr.toString() + userName.toString();

				String mMD5 = LiCryptography.MD5(strToMD5);
				String mHash = LiCryptography.HashSHA1(mMD5);

				// A main file that was never signed, or was cleared, has null digests and fails
				// here even when its data is untouched.
				if (((Storedhash != null) && (Storedmd5 != null) && (Storedhash
						.compareTo(mHash) == 0) && (Storedmd5.compareTo(mMD5) == 0))) {
					isPass = true;
				} else {
					editor.clear();
					isPass = false;
				}
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (InvalidKeyException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}
		}else{
			// Only the main prefs file is signed
			isPass = true;
		}
		// isPass starts false, so a digest exception caught above also counts as a failed
		// verification.
		return isPass;
	}

	public void removeFromSharedPref(String Key){
		removeFromSharedPref(Key, LiRequestConst.getPrefsName());
	}

	/**
	 * Re-signing after the removal keeps the digests consistent when the removed key is one of the
	 * six hashed fields.
	 */
	public void removeFromSharedPref(String Key, String prefSharedFile){
		SharedPreferences settings = LiCore.cont.getSharedPreferences(
				prefSharedFile, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(Key);
		editor.apply();
		signSharedPref(prefSharedFile);
	}
}
