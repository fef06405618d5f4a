package renbedor.kit.FaceBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.SdkTestBase;
import renbedor.LiCore.communication.LiRequestConst;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends SdkTestBase {

	/**
	 * This starts one request and blocks until any callback fills result, so the caller gets a
	 * User, a friends list or an error and casts it.
	 */
	private Object facebook(LiRequestConst.RequestAction action) throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		LiObjFacebookRequest request = new LiObjFacebookRequest();
		request.setClassName("User");
		request.setAction(action);
		request.setFaceBookCallback(new LiFacebookResponse() {
			public void onFBLoginResponse(User item) {
				result.set(item);
			}

			public void onFBError(LiErrorHandler error) {
				result.set(error);
			}

			public void onGetFriendsResponse(LiRequestConst.LiObjResponse response, List<LiObjFacebookFriends> friends) {
				result.set(friends);
			}
		});
		request.startFaceBookRequest(new String[] { "email" }, activity);
		await(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void loginWithFacebookFindsFriendsAndPostsOnTheWall() throws Exception {
		// These config fields are static; the finally block turns EnableFacebook back off for
		// later tests.
		LiConfig.EnableFacebook = true;
		LiConfig.FbApplicationKey = "4242";
		try {
			assertNull(init());
			// bob, who has a UserFacebookID and a UT, is the one friend the friends request must
			// return.
			server.records("User").put("bob1", new JSONObject().put("_id", new JSONObject().put("$oid", "bob1"))
					.put("UT", new JSONObject().put("$date", 1)).put("UserName", "bob").put("UserFacebookID", "777"));

			User user = (User) facebook(LiRequestConst.RequestAction.LOGIN_WITH_FB);
			assertTrue(user.UserIsRegisteredFacebook);
			assertTrue(Renbedor.isCurrentUserRegistered());

			@SuppressWarnings("unchecked")
			List<LiObjFacebookFriends> friends = (List<LiObjFacebookFriends>) facebook(LiRequestConst.RequestAction.GET_FACEBOOK_FRIENDS);
			assertEquals(1, friends.size());
			assertEquals("bob", friends.get(0).user.UserName);

			final AtomicReference<Bundle> posted = new AtomicReference<Bundle>();
			Bundle post = new Bundle();
			post.putString("message", "hi");
			LiFBmanager.PostOnUserWall(activity, post, new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					posted.set(values);
				}

				public void onFacebookError(FacebookError e) {
				}

				public void onError(DialogError e) {
				}

				public void onCancel() {
				}
			});
			// posted is checked without waiting, so the wall post must complete before
			// PostOnUserWall returns.
			assertNotNull(posted.get());
		} finally {
			LiConfig.EnableFacebook = false;
		}
	}
}
