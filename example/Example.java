import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;
import standin.RenbedorServer;

/**
 * The SDK used as an app would. The host's part comes first: the server stand-in, and an
 * Activity under Robolectric with the permissions a user grants.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	static boolean done;

	@Test
	public void run() throws Exception {
		RenbedorServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

		LiConfig.ApplicationId = "ExampleApp";
		Renbedor.initializeRenbedor(activity, "key", new LiObjRequest.LiCallbackInitialize() {
			public void onCompleteInitialize() {
				done = true;
			}

			public void onFailure(LiErrorHandler e) {
				System.out.println("init failed: " + e.getMessage());
			}
		});
		waitFor();
		User user = Renbedor.getCurrentUser();
		System.out.println("device " + Renbedor.getDeviceUID() + " registered, user " + user.UserID + " named " + user.UserName
				+ (Renbedor.isCurrentUserRegistered() ? " (registered)" : " (anonymous)"));
	}

	static void waitFor() throws InterruptedException {
		for (int i = 0; i < 1000 && !done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		done = false;
	}
}
