package renbedor.kit.IAP;

import java.security.MessageDigest;

import renbedor.LiCore.LiLogger;

/**
 * Hashes of purchase payloads.
 */
public class LiSecurity {

	private static final String TAG = "LiSecurity";

	/** SHA-1 of the text, as hex. */
	public static String generateHash(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			LiLogger.LogError(TAG, "Hash failed " + e.getMessage());
			return "";
		}
	}
}
