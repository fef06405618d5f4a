package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.renbedor.RenbedorManager.LiConfig;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends SdkTestBase {

	/**
	 * Each callback is recorded as text, so both order and values can be asserted.
	 */
	static class Fixes implements LiLocationCallback {
		final List<String> heard = new ArrayList<String>();

		public void getLastBestLocation(LiLocation location) {
			// Longitude comes first, then latitude.
			heard.add("fix " + location.getLongitude() + "," + location.getLatitude());
		}

		public void getLastBestUpdatedLocation(LiLocation location, boolean updatedOnServer) {
			heard.add("sent " + location.getLongitude() + "," + location.getLatitude() + " " + updatedOnServer);
		}

		public void onFailure(LiErrorHandler e) {
			heard.add("failed " + e.getErrorType());
		}
	}

	private void fix(double lng, double lat) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lng);
		location.setLatitude(lat);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	@Test
	public void withoutPermissionLocationStaysOffThenFixesReachTheCallbackAndTheServer() throws Exception {
		// EnableLocationService is static; the finally block turns it off again for the tests that
		// follow.
		LiConfig.EnableLocationService = true;
		try {
			shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			assertNull(init());
			Fixes fixes = new Fixes();
			Renbedor.getLocation(fixes);
			fix(34.5, 31.25);
			// Idling the main looper runs any pending delivery, so an empty list means nothing was
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, fixes.heard.size());

			// The SDK is restarted after the grant, so the second init starts with the permission.
			Renbedor.onDestroy();
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			assertNull(init());
			Renbedor.getLocation(fixes);
			fix(34.5, 31.25);
			await(() -> fixes.heard.size() == 1);
			assertEquals("fix 34.5,31.25", fixes.heard.get(0));

			Renbedor.setLocatoinCallback(fixes);
			Renbedor.startAutomaticLocationUpdate();
			fix(35.0, 32.0);
			await(() -> fixes.heard.size() == 2);
			assertEquals("sent 35.0,32.0 true", fixes.heard.get(1));
			// The location is stored as [longitude, latitude]; 35.0 and 32.0 print as 35 and 32.
			assertEquals("[35,32]", server.records("User").get(Renbedor.getRenbedorUserID()).get("UserLocation").toString());
			// a single update taken meanwhile leaves the automatic updates running
			Renbedor.updateLocation();
			fix(35.5, 32.5);
			// contains rather than an index, since the single update may add its own entry.
			await(() -> fixes.heard.contains("sent 35.5,32.5 true"));
			fix(36.0, 33.0);
			await(() -> fixes.heard.contains("sent 36.0,33.0 true"));
			// Stopped so that updates don't run on into later tests.
			Renbedor.stopAutomaticLocationUpdate();
		} finally {
			LiConfig.EnableLocationService = false;
		}
	}
}
