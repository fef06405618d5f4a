package com.renbedor.RenbedorManager;

/**
 * The settings of the app that embeds the SDK: set these static fields before the SDK starts.
 * A value in angle brackets is a placeholder that the SDK treats as not set.
 */
public class LiConfig {

	/**
	 * Until the app sets it, this stays a placeholder in angle brackets, which the SDK reads as
	 * not set.
	 */
	public static String ApplicationId = "<APPLICATION_ID>";
	/**
	 * Defaults favour a sandbox, offline-capable setup; each flag must be changed before the SDK
	 * starts.
	 */
	public static boolean Sandbox = true;
	public static boolean SupportOffline = true;
	public static boolean EnableRenbedorDebug = false;
	public static boolean ErrorLogEnabled = true;
	public static boolean EnableIAP = false;
	public static boolean EnablePush = false;
	public static boolean EnableLocationService = false;
	public static boolean EnableFacebook = false;
	public static double SDKVersion = 2.0;
	public static double FrameworkVersion = 2.0;
	/** The version of the local database: a new value rebuilds its tables. */
	public static int SchemaDate = 1;
	public static String GooglePlayPublicKey = "<GOOGLE_PLAY_PUBLIC_KEY>";
	/**
	 * Left as a placeholder, push registration has no sender id; set it before registering.
	 */
	public static String GoogleGCM = "<GOOGLE_GCM_SENDER_ID>";
	public static String FbApplicationKey = "<FACEBOOK_APPLICATION_KEY>";
	/** When true every request goes to the test server. */
	static boolean DevelopmentMode = false;

	public static String getApplicationId() {
		return ApplicationId;
	}

	public static boolean isSandbox() {
		return Sandbox;
	}

	public static boolean isSupportOffline() {
		return SupportOffline;
	}

	public static boolean isEnableRenbedorDebug() {
		return EnableRenbedorDebug;
	}

	public static boolean isErrorLogEnabled() {
		return ErrorLogEnabled;
	}

	public static boolean isEnableIAP() {
		return EnableIAP;
	}

	public static boolean isEnablePush() {
		return EnablePush;
	}

	public static boolean isEnableLocationService() {
		return EnableLocationService;
	}

	public static boolean isEnableFacebook() {
		return EnableFacebook;
	}

	public static double getSDKVersion() {
		return SDKVersion;
	}

	public static double getFrameworkVersion() {
		return FrameworkVersion;
	}

	public static int getSchemaDate() {
		return SchemaDate;
	}

	public static String getGooglePlayPublicKey() {
		return GooglePlayPublicKey;
	}

	public static String getGoogleGCM() {
		return GoogleGCM;
	}

	public static String getFbApplicationKey() {
		return FbApplicationKey;
	}

	/**
	 * The field is package-private, so code outside this package can read it only through this
	 * getter.
	 */
	public static boolean isDevelopmentMode() {
		return DevelopmentMode;
	}
}
