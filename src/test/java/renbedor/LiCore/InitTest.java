package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renbedor.User.User;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestBase {

	@Test
	public void firstInitRegistersTheDeviceAndASecondUsesTheStoredRegistration() throws Exception {
		assertNull(init());
		assertEquals(1, server.devices.size());
		String userId = Renbedor.getRenbedorUserID();
		assertTrue(server.records("User").containsKey(userId));
		User user = Renbedor.getCurrentUser();
		assertEquals(userId, user.UserID);
		assertEquals(server.records("User").get(userId).getString("UserName"), user.UserName);
		assertFalse(Renbedor.isCurrentUserRegistered());
		assertTrue(Renbedor.isInitialized());
		assertNotNull(Renbedor.getDeviceUID());

		// A new user's spend profile is the first ordinal.
		assertEquals(0, Renbedor.getUserSpendProfile().ordinal());

		Renbedor.onDestroy();
		// Counted after onDestroy, so only the restart's requests are compared.
		int requests = server.requests;
		// the app's onResume starts the SDK again through LiManager
		Renbedor.onResume(activity);
		// Waiting for isProcessing to end as well makes the request count complete.
		await(() -> Renbedor.isInitialized() && !LiCore.isProcessing);
		// Still one device, so the restart did not register again.
		assertEquals(1, server.devices.size());
		assertEquals(userId, Renbedor.getRenbedorUserID());
		assertEquals(userId, Renbedor.getCurrentUser().UserID);
		// only the profile settings are asked for again
		assertEquals(requests + 1, server.requests);
	}

	@Test
	public void aRefusedDeviceLeavesTheSdkUninitialized() throws Exception {
		// A refused registration must leave no device on the server and the SDK uninitialized.
		server.refuse = 30;
		Renbedor.initializeRenbedor(activity, "key", null);
		// isInitialized is false before processing too, so wait for processing to end first.
		await(() -> !LiCore.isProcessing);
		assertFalse(Renbedor.isInitialized());
		assertTrue(server.devices.isEmpty());
	}
}
