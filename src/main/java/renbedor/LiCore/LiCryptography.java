package renbedor.LiCore;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.renbedor.RenbedorManager.LiConfig;

/**
 * The hashes the SDK signs its requests, preferences and rows with, as lower-case hex.
 */
public final class LiCryptography {

	private LiCryptography() {
	}

	public static String MD5(String text) throws NoSuchAlgorithmException {
		// Fixed as UTF-8, so the digest does not depend on the platform's default charset.
		return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** HMAC-SHA1 of the text, keyed with the application id. */
	public static String HashSHA1(String text)
			throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, LiErrorHandler {
		// A null text is rejected as INPUT_VALUES_ERROR before any hashing.
		if (text == null)
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Nothing to hash");
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the application id as UTF-8, so a different id changes every hash.
		mac.init(new SecretKeySpec(LiConfig.getApplicationId().getBytes("UTF-8"), "HmacSHA1"));
		return toHex(mac.doFinal(text.getBytes("UTF-8")));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
