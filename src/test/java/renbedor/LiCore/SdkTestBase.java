package renbedor.LiCore;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.renbedor.RenbedorManager.LiConfig;

import renbedor.LiCore.communication.LiObjRequest;
import standin.RenbedorServer;

/** Starts the server stand-in and builds the Activity that hosts the SDK in each test. */
public abstract class SdkTestBase {

	protected RenbedorServer server;
	protected Activity activity;

	@Before
	public void startHost() throws Exception {
		// The application id is set before anything reads it in init.
		LiConfig.ApplicationId = "TestApp";
		// the file cache is one per process, as each test's app is: a new one for each test
		java.lang.reflect.Field cacher = LiFileCacher.class.getDeclaredField("mLiFileCacher");
		// The field is private and static, so it is cleared by reflection on the class with a null
		// target.
		cacher.setAccessible(true);
		cacher.set(null, null);
		LiFileCacher.fileHash.clear();
		server = RenbedorServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Without these two grants the SDK would run under fewer permissions than the app it
		// stands for.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
	}

	@After
	public void stopSdk() throws InterruptedException {
		// each test is a new app in one process: its background tasks end before the next one starts
		java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		// onDestroy runs only after the background tasks are done, so none of them can see a
		// torn-down SDK.
		Renbedor.onDestroy();
	}

	/** Sets the SDK's connection state, as its connectivity receiver does, without a broadcast. */
	protected static void setOnline(boolean online) {
		// No broadcast is sent here, so no looper has to run for the state to change.
		LiCore.isOnline(online);
	}

	/** Sends the connectivity broadcast that the SDK's receiver hears when the connection is lost or returns. */
	protected void connectivity(boolean online) throws InterruptedException {
		activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
		// A condition that is always true still idles the main looper once, so the receiver has
		// run before this returns.
		await(() -> true);
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10,000 ms. The looper is idled before the first check and after each 10
		// ms sleep, so main-thread callbacks can make the condition true.
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** How many rows a local query gives. */
	protected static int count(String sql, String... args) {
		android.database.Cursor c = LiObjRequest.GetRawSQL(sql, args);
		int n = c.getCount();
		// The cursor is closed here, so callers get only the number.
		c.close();
		return n;
	}

	/** Registers the current user as ann, as an app does. */
	protected static void registerAnn() throws LiErrorHandler {
		LiObjRequest register = new LiObjRequest();
		register.setClassName("User");
		register.setAction(renbedor.LiCore.communication.LiRequestConst.RequestAction.REGISTER_USER);
		register.addParametersArrayValue("UserName", "ann");
		register.addParametersArrayValue("UserPassword", "secret");
		// The synchronous start lets a failure surface as a thrown LiErrorHandler.
		register.startSync();
	}

	/** Initializes the SDK and waits for its callback; returns the error, if any. */
	protected LiErrorHandler init() throws Exception {
		final AtomicReference<Object> done = new AtomicReference<Object>();
		Renbedor.initializeRenbedor(activity, "key", new LiObjRequest.LiCallbackInitialize() {
			public void onCompleteInitialize() {
				// Success is stored as Boolean.TRUE so that both outcomes are non-null and end the
				// wait.
				done.set(Boolean.TRUE);
			}

			public void onFailure(LiErrorHandler e) {
				done.set(e);
			}
		});
		await(() -> done.get() != null);
		return done.get() instanceof LiErrorHandler ? (LiErrorHandler) done.get() : null;
	}
}
