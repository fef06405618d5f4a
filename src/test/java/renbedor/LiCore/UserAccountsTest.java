package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst.RequestAction;

@RunWith(RobolectricTestRunner.class)
public class UserAccountsTest extends SdkTestBase {

	/** Runs a user action as an app does; returns the error, or null on success. */
	private LiErrorHandler user(RequestAction action, String... params) throws Exception {
		LiObjRequest request = new LiObjRequest();
		request.setClassName("User");
		request.setAction(action);
		// Params come in name and value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < params.length; i += 2)
			request.addParametersArrayValue(params[i], params[i + 1]);
		final AtomicReference<Object> result = new AtomicReference<Object>();
		request.setCallback(new LiCallback.LiCallbackUser() {
			public void onSuccessfull(RequestAction a) {
				// The action is stored on success, so the wait ends on either callback.
				result.set(a);
			}

			public void onFailure(RequestAction a, LiErrorHandler e) {
				result.set(e);
			}
		});
		request.startASync();
		await(() -> result.get() != null);
		return result.get() instanceof LiErrorHandler ? (LiErrorHandler) result.get() : null;
	}

	/** A new device's user registers as ann; returns the user's id. */
	private String registered() throws Exception {
		assertNull(init());
		// The id is read before registering, so callers can check that registering kept it.
		String id = Renbedor.getRenbedorUserID();
		assertNull(user(RequestAction.REGISTER_USER, "UserName", "ann", "UserPassword", "secret"));
		return id;
	}

	@Test
	public void registeringKeepsTheDevicesUserAndItsId() throws Exception {
		String anonymous = registered();
		assertTrue(Renbedor.isCurrentUserRegistered());
		assertEquals("ann", Renbedor.getRenbedorUserName());
		assertEquals(anonymous, Renbedor.getRenbedorUserID());
		// The server is expected to hold the MD5 of the password, not the password itself.
		assertEquals(LiCryptography.MD5("secret"), server.passwords.get(anonymous));
	}

	@Test
	public void aRegisteredUserIsRenamed() throws Exception {
		String id = registered();
		// A rename carries the current password and the record id along with the new name.
		assertNull(user(RequestAction.UPDATE_USER_USERNAME, "NewUserName", "anna", "UserPassword", "secret", "_id", id));
		assertEquals("anna", Renbedor.getCurrentUser().UserName);
		assertEquals("anna", server.records("User").get(id).getString("UserName"));
	}

	@Test
	public void aRegisteredUserChangesThePassword() throws Exception {
		String id = registered();
		// The old password goes with the new one.
		assertNull(user(RequestAction.UPDATE_USER_PASSWORD, "UserPassword", "secret", "NewUserPassword", "other"));
		assertEquals(LiCryptography.MD5("other"), server.passwords.get(id));
	}

	@Test
	public void loggingOutGivesANewAnonymousUserAndLoggingInBringsBackTheRegisteredOne() throws Exception {
		String id = registered();
		assertNull(user(RequestAction.LOGOUT_USER));
		assertFalse(Renbedor.isCurrentUserRegistered());
		// Logging out is expected to give a fresh anonymous id. Logging in as ann below must bring
		// the first id back.
		assertNotEquals(id, Renbedor.getRenbedorUserID());

		assertNull(user(RequestAction.LOGIN_USER, "UserName", "ann", "UserPassword", "secret"));
		assertEquals(id, Renbedor.getRenbedorUserID());
		assertEquals("ann", Renbedor.getCurrentUser().UserName);
	}

	@Test
	public void aForgottenPasswordIsResetAtTheServer() throws Exception {
		String id = registered();
		assertNull(user(RequestAction.FORGOT_PASSWORD, "UserName", "ann"));
		// The reset is recorded at the server under the user's id.
		assertTrue(server.passwordResets.contains(id));
	}

	@Test
	public void aTakenOrEmptyNameAWrongPasswordAndALoginOrRegisterWhileRegisteredAreRefused() throws Exception {
		// The order matters. Login and register are refused while registered. After logout, ann
		// still exists at the server, so the wrong password and the taken name are refused for
		// those reasons. The empty name is refused as not valid.
		registered();
		assertEquals(LiErrorHandler.RenbedorResponse.User_ALREADY_REGISTERED,
				user(RequestAction.LOGIN_USER, "UserName", "ann", "UserPassword", "secret").getErrorType());
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_APP_USER_IS_ALREADY_REGISTERED,
				user(RequestAction.REGISTER_USER, "UserName", "bob", "UserPassword", "x").getErrorType());
		assertNull(user(RequestAction.LOGOUT_USER));
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH,
				user(RequestAction.LOGIN_USER, "UserName", "ann", "UserPassword", "wrong").getErrorType());
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_APP_USER_NAME_EXIST,
				user(RequestAction.REGISTER_USER, "UserName", "ann", "UserPassword", "x").getErrorType());
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_APP_USER_NAME_NOT_VALID,
				user(RequestAction.REGISTER_USER, "UserName", "", "UserPassword", "x").getErrorType());
		// None of the refused calls left the anonymous user registered.
		assertFalse(Renbedor.isCurrentUserRegistered());
	}
}
