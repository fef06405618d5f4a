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
		for (int i = 0; i < params.length; i += 2)
			request.addParametersArrayValue(params[i], params[i + 1]);
		final AtomicReference<Object> result = new AtomicReference<Object>();
		request.setCallback(new LiCallback.LiCallbackUser() {
			public void onSuccessfull(RequestAction a) {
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

	@Test
	public void registerRenameChangePasswordLogoutLoginAndForgotPassword() throws Exception {
		assertNull(init());
		String anonymous = Renbedor.getRenbedorUserID();

		assertNull(user(RequestAction.REGISTER_USER, "UserName", "ann", "UserPassword", "secret"));
		assertTrue(Renbedor.isCurrentUserRegistered());
		assertEquals("ann", Renbedor.getRenbedorUserName());
		assertEquals(anonymous, Renbedor.getRenbedorUserID());
		assertEquals(LiCryptography.MD5("secret"), server.passwords.get(anonymous));

		assertNull(user(RequestAction.UPDATE_USER_USERNAME, "NewUserName", "anna", "UserPassword", "secret", "_id", anonymous));
		assertEquals("anna", Renbedor.getCurrentUser().UserName);
		assertEquals("anna", server.records("User").get(anonymous).getString("UserName"));

		assertNull(user(RequestAction.UPDATE_USER_PASSWORD, "UserPassword", "secret", "NewUserPassword", "other"));
		assertEquals(LiCryptography.MD5("other"), server.passwords.get(anonymous));

		assertNull(user(RequestAction.LOGOUT_USER));
		assertFalse(Renbedor.isCurrentUserRegistered());
		assertNotEquals(anonymous, Renbedor.getRenbedorUserID());

		assertNull(user(RequestAction.LOGIN_USER, "UserName", "anna", "UserPassword", "other"));
		assertEquals(anonymous, Renbedor.getRenbedorUserID());
		assertEquals("anna", Renbedor.getCurrentUser().UserName);

		assertNull(user(RequestAction.FORGOT_PASSWORD, "UserName", "anna"));
		assertTrue(server.passwordResets.contains(anonymous));
	}

	@Test
	public void aTakenNameAWrongPasswordAndALoginWhileRegisteredAreRefused() throws Exception {
		assertNull(init());
		assertNull(user(RequestAction.REGISTER_USER, "UserName", "ann", "UserPassword", "secret"));
		assertEquals(LiErrorHandler.RenbedorResponse.User_ALREADY_REGISTERED,
				user(RequestAction.LOGIN_USER, "UserName", "ann", "UserPassword", "secret").getErrorType());
		assertNull(user(RequestAction.LOGOUT_USER));
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH,
				user(RequestAction.LOGIN_USER, "UserName", "ann", "UserPassword", "wrong").getErrorType());
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_APP_USER_NAME_EXIST,
				user(RequestAction.REGISTER_USER, "UserName", "ann", "UserPassword", "x").getErrorType());
		assertFalse(Renbedor.isCurrentUserRegistered());
	}
}
