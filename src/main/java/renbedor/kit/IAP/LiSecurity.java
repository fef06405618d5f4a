package renbedor.kit.IAP;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import android.util.Base64;

import com.renbedor.RenbedorManager.LiConfig;

import renbedor.LiCore.LiLogger;

/**
 * Hashes of purchase payloads, and the check of the store's signature on purchase data.
 */
public class LiSecurity {

	private static final String TAG = "LiSecurity";

	/** SHA-1 of the text, as hex. */
	public static String generateHash(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			// "%02x" keeps two digits per byte: 0x0a gives "0a" and -1 gives "ff", so the 20-byte
			// digest is always 40 characters.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			LiLogger.LogError(TAG, "Hash failed " + e.getMessage());
			return "";
		}
	}

	/**
	 * Whether the store signed the purchase data: an RSA (SHA-1) signature checked with the app's
	 * Google Play public key. Without the key, or without a signature, nothing passes.
	 */
	public static boolean verifyPurchase(String signedData, String signature) {
		String key = LiConfig.getGooglePlayPublicKey();
		// A key still set to the placeholder fails every check.
		if (signedData == null || signature == null || signature.isEmpty() || key.equals("<GOOGLE_PLAY_PUBLIC_KEY>"))
			return false;
		// Any decode, key or verification error gives false. The signature covers the UTF-8 bytes
		// of the same text that is later parsed.
		try {
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(publicKey);
			check.update(signedData.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			LiLogger.LogError(TAG, "Signature check failed " + e.getMessage());
			return false;
		}
	}
}
