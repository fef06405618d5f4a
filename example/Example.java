import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;
import renbedor.LiCore.LiLocationCallback;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.kit.IAP.IAP;
import renbedor.LiCore.Push.LiPushIntentService;
import renbedor.LiCore.Push.LiPushManager;
import standin.PushService;
import standin.RenbedorServer;

/**
 * The SDK used as an app would. The host's part comes first: the server stand-in, and an
 * Activity under Robolectric with the permissions a user grants.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Set by the callbacks and cleared by waitFor, so only one step waits on it at a time.
	 */
	static boolean done;

	/** The app's own class of objects. */
	enum Note implements LiField {
		/**
		 * The constant names are the field names, so the server record holds the upload under
		 * "NoteFile".
		 */
		NoteID, NoteText, NoteFile
	}

	@Test
	public void run() throws Exception {
		RenbedorServer server = RenbedorServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Granted before the SDK starts, as a user would have granted them before the app uses
		// network and location.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

		// LiConfig is read when the SDK starts, so these settings must come before
		// initializeRenbedor.
		LiConfig.ApplicationId = "ExampleApp";
		LiConfig.EnableLocationService = true;
		LiConfig.EnableIAP = true;
		// The app's own table is defined and added to appClasses before initialization, like the
		// SDK's own classes in createDB.
		LiDbObject note = new LiDbObject();
		note.put("LiClassName", "Note");
		note.put(Note.NoteID, LiCoreDBmanager.PRIMARY_KEY, -1);
		note.put(Note.NoteText, LiCoreDBmanager.TEXT, "");
		note.put(Note.NoteFile, LiCoreDBmanager.TEXT, "");
		LiCoreDBBuilder.appClasses.add(note);
		Renbedor.initializeRenbedor(activity, "key", new LiObjRequest.LiCallbackInitialize() {
			public void onCompleteInitialize() {
				done = true;
			}

			// This branch leaves done false, so on failure waitFor runs out its 1000 rounds (about
			// 10 s) and the run goes on.
			public void onFailure(LiErrorHandler e) {
				System.out.println("init failed: " + e.getMessage());
			}
		});
		waitFor();
		User user = Renbedor.getCurrentUser();
		System.out.println("device " + Renbedor.getDeviceUID() + " registered, user " + user.UserID + " named " + user.UserName
				+ (Renbedor.isCurrentUserRegistered() ? " (registered)" : " (anonymous)"));

		// a user account
		LiObjRequest register = new LiObjRequest();
		register.setClassName("User");
		register.setAction(LiRequestConst.RequestAction.REGISTER_USER);
		register.addParametersArrayValue("UserName", "ann");
		register.addParametersArrayValue("UserPassword", "secret");
		register.setCallback(new LiCallback.LiCallbackUser() {
			public void onSuccessfull(LiRequestConst.RequestAction action) {
				System.out.println("registered as " + Renbedor.getRenbedorUserName());
				done = true;
			}

			public void onFailure(LiRequestConst.RequestAction action, LiErrorHandler e) {
				System.out.println("register failed: " + e.getMessage());
				// Failure also sets done, so the run goes on without waiting out the full time.
				done = true;
			}
		});
		register.startASync();
		waitFor();

		// an object of the app's own class, written locally and sent
		LiObjRequest add = new LiObjRequest();
		add.setClassName("Note");
		add.setAction(LiRequestConst.RequestAction.ADD_ACTION);
		add.addParametersArrayValue(Note.NoteText, "hello");
		// startSync returns the response at once, and its newObjID is the record the upload below
		// targets.
		String noteId = add.startSync().newObjID;
		System.out.println("note saved with id " + noteId);

		// a file uploaded into the note's field (to the S3 stand-in)
		java.io.File attachment = java.io.File.createTempFile("note", ".txt");
		java.nio.file.Files.write(attachment.toPath(), "attached".getBytes("UTF-8"));
		LiObjRequest upload = new LiObjRequest();
		upload.setClassName("Note");
		upload.setAction(LiRequestConst.RequestAction.UPLOAD_FILE);
		upload.setRecordID(noteId);
		upload.setFilePath(attachment.getPath());
		upload.setFileFieldName(Note.NoteFile);
		upload.setCallback(new LiRequestConst.RequestCallback() {
			public void onCompleteAction(String className, LiRequestConst.LiObjResponse response) {
				done = true;
			}

			public void onCompleteGet(String className, android.database.Cursor cursor) {
			}

			public void LiException(String className, LiErrorHandler e) {
				System.out.println("upload failed: " + e.getMessage());
				done = true;
			}
		});
		upload.startASync();
		waitFor();
		System.out.println("file uploaded to " + server.records("Note").get(noteId).optString("NoteFile"));

		// the device's location; the device (here Robolectric's LocationManager) gives the fix
		Renbedor.getLocation(new LiLocationCallback() {
			public void getLastBestLocation(LiLocation location) {
				System.out.println("location " + location.getLongitude() + "," + location.getLatitude());
				done = true;
			}

			public void getLastBestUpdatedLocation(LiLocation location, boolean updatedOnServer) {
			}

			public void onFailure(LiErrorHandler e) {
				done = true;
			}
		});
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(34.78);
		fix.setLatitude(32.08);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor();

		// the store: currency given, then a good bought with it
		IAP.GiveVirtualCurrency(50, IAP.LiCurrency.MainCurrency);
		IAP.BuyVirtualGoods(IAP.GetVirtualGoodById("sword"), 1, IAP.LiCurrency.MainCurrency);
		System.out.println("bought a " + IAP.GetVirtualGoodById("sword").VirtualGoodTitle + "; coins left "
				+ IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency) + " of " + IAP.GetAllVirtualCurrency().size() + " currency packs in the store");

		// a session: promotions fetched, the app's start matches one, and the usage is sent at its end
		com.renbedor.Promotion.LiPromotionManager.GetPromotions(new LiRequestConst.RequestCallback.LiCallBackGetPromotion() {
			public void onCompleteGetPromotion() {
				done = true;
			}

			public void onFailure(LiErrorHandler e) {
				done = true;
			}
		});
		waitFor();
		// The callback fires only when a promotion matches; without a match waitFor times out.
		LiSessionManager.SessionStart(activity, new LiPromotionCallback() {
			public void onHasPromotionToDisplay(java.util.List<com.renbedor.Promotion.Promotion> promotions) {
				System.out.println("promotion to show: " + promotions.get(0).PromotionName);
				done = true;
			}
		});
		waitFor();
		LiSessionManager.SessionEnd(activity);
		System.out.println("session ended; usage profile " + Renbedor.getUserUsageProfile());

		// push: the device's push service (a stand-in) registers the app and delivers a message
		LiConfig.GoogleGCM = "4711";
		Renbedor.registerToGCM();
		deviceRuns(activity);
		// the registration id reaches the back-end from a thread of its own
		for (int i = 0; i < 1000 && !server.devices.get(Renbedor.getDeviceUID()).has("DeviceToken"); i++)
			Thread.sleep(10);
		System.out.println("registered for push: " + Renbedor.isRegisterToGCM());
		// Set before the message arrives, so the notification is built with this class.
		new LiPushManager().setNotificationClass(Activity.class, activity.getPackageName());
		android.os.Bundle message = new android.os.Bundle();
		message.putString("alert", "hello from a friend");
		message.putString("badge", "1");
		// the back-end sends to the id the device registered with it
		PushService.send(activity, server.devices.get(Renbedor.getDeviceUID()).getString("DeviceToken"), message);
		// Runs the SDK's service for the message that PushService.send started.
		deviceRuns(activity);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 1.
		System.out.println("notification: " + shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
	}

	/** The device's part: the push service answers what the app started, and the system runs the SDK's service. */
	static void deviceRuns(Activity activity) {
		// Idles first, so pending main-thread work gets to start its services.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every started service, and idles after each one because handling one can start
		// another.
		for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
			if (started.getComponent() == null)
				PushService.handle(activity, started);
			else
				Robolectric.buildIntentService(LiPushIntentService.class, started).create().get().onHandleIntent(started);
	}

	/**
	 * Waits up to 1000 rounds of looper idle plus 10 ms, about 10 s, and never throws on timeout.
	 * done is cleared either way, so a late flag doesn't end the next wait.
	 */
	static void waitFor() throws InterruptedException {
		for (int i = 0; i < 1000 && !done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		done = false;
	}
}
