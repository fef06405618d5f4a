/*
 * Holds the framework version numbers as constants, plus five mutable device-registration labels
 * exposed through static getters and setters.
 */
package renbedor.LiCore;

public final class LiFrameworkConstants {

	/**
	 * FRAMEWORK_VERSION is a double (2.0), while FRAMEWORK_SERIES is its integer counterpart (2).
	 */
	public static final double FRAMEWORK_VERSION = 2.0;
    public static final int FRAMEWORK_SERIES = 2;
    public static final double SDK_MINIMUM_VERSION = 2;

	/**
	 * Each label defaults to the matching upper-case field name, such as "MODEL". It is a static
	 * field that is not final, so any setter call changes it for the whole process.
	 */
	protected static String DEVICE_REGISTRATION_MODEL = "MODEL";
    protected static String DEVICE_REGISTRATION_BRAND = "BRAND";
    protected static String DEVICE_REGISTRATION_MANUFACTURER = "MANUFACTURER";
    protected static String DEVICE_REGISTRATION_RELEASE = "RELEASE";
    protected static String DEVICE_REGISTRATION_USER = "USER";
	
	public static String getDEVICE_REGISTRATION_MODEL() {
		return DEVICE_REGISTRATION_MODEL;
	}
	/**
	 * Setters accept any value, null included, and do not validate it.
	 */
	public static void setDEVICE_REGISTRATION_MODEL(
			String dEVICE_REGISTRATION_MODEL) {
	    DEVICE_REGISTRATION_MODEL = dEVICE_REGISTRATION_MODEL;
	}
	public static String getDEVICE_REGISTRATION_BRAND() {
		return DEVICE_REGISTRATION_BRAND;
	}
	public static void setDEVICE_REGISTRATION_BRAND(
			String dEVICE_REGISTRATION_BRAND) {
	    DEVICE_REGISTRATION_BRAND = dEVICE_REGISTRATION_BRAND;
	}
	public static String getDEVICE_REGISTRATION_MANUFACTURER() {
		return DEVICE_REGISTRATION_MANUFACTURER;
	}
	public static void setDEVICE_REGISTRATION_MANUFACTURER(
			String dEVICE_REGISTRATION_MANUFACTURER) {
	    DEVICE_REGISTRATION_MANUFACTURER = dEVICE_REGISTRATION_MANUFACTURER;
	}
	public static String getDEVICE_REGISTRATION_RELEASE() {
		return DEVICE_REGISTRATION_RELEASE;
	}
	public static void setDEVICE_REGISTRATION_RELEASE(
			String dEVICE_REGISTRATION_RELEASE) {
	    DEVICE_REGISTRATION_RELEASE = dEVICE_REGISTRATION_RELEASE;
	}

	public static String getDEVICE_REGISTRATION_USER() {
		return DEVICE_REGISTRATION_USER;
	}
	public static void setDEVICE_REGISTRATION_USER(
			String dEVICE_REGISTRATION_USER) {
        DEVICE_REGISTRATION_USER = dEVICE_REGISTRATION_USER;
	}
}
