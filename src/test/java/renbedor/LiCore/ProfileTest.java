package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renbedor.LiCore.promotion.sessions.ProfileData;

/**
 * The test class runs on Robolectric, so the SDK gets an Android Activity, preferences and looper
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SdkTestBase {

	@Test
	public void theServersProfileIsFetchedAtRegistrationAndUpdatesAreSent() throws Exception {
		// the server knows the device's profile before it registers
		String udid = "device-1";
		// The test relies on the SDK taking its device id from this preference, so that the
		// server's entry for device-1 below is the one it finds.
		activity.getSharedPreferences("openudid_prefs", 0).edit().putString("openudid", udid).commit();
		server.devices.put(udid, new JSONObject().put("DeviceUser", "u1"));
		server.records("User").put("u1", new JSONObject().put("_id", new JSONObject().put("$oid", "u1"))
				.put("UT", new JSONObject().put("$date", 1)).put("UserName", "u"));
		server.profiles.put("u1", new JSONObject().put("ProfileDataSpendProfile", 3).put("ProfileDataUseProfile", 2));

		assertNull(init());
		assertEquals("u1", Renbedor.getRenbedorUserID());
		// The ordinals are expected to equal the numbers the server holds: 3 for spend and 2 for
		// use.
		assertEquals(3, Renbedor.getUserSpendProfile().ordinal());
		assertEquals(2, Renbedor.getUserUsageProfile().ordinal());

		LiCoreManager.userProfileData.ProfileDataUseCount = 5;
		// an average that prints with an exponent
		LiCoreManager.userProfileData.ProfileDataSpendAvg = 0.0001f;
		// This sends the changed fields for the current user, u1.
		ProfileData.updateProfile();
		assertEquals(5, server.profiles.get("u1").getInt("ProfileDataUseCount"));
		// 0.0001f prints as 1.0E-4, and the server is expected to hold exactly 0, since the delta
		// is 0.
		assertEquals(0, server.profiles.get("u1").getDouble("ProfileDataSpendAvg"), 0);
	}
}
