package renbedor.LiCore;

/**
 * Implemented by the app to hear of the device's location.
 */
public interface LiLocationCallback {
	/** A single fix, from Renbedor.getLocation. */
	void getLastBestLocation(LiLocation location);

	/** A fix of the automatic updates, once it was sent to the server. */
	void getLastBestUpdatedLocation(LiLocation location, boolean updatedOnServer);

	void onFailure(LiErrorHandler e);
}
