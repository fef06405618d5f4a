/*
 * Starts and tracks the SDK's one-time initialization. initializeLiCore stores the context and app
 * key, then, unless a run is already in progress, startInit launches an AsyncTask. Its background
 * step loads configuration, creates a session id, loads the profile and locale, opens the reader
 * and writer databases, then registers the device and initializes the store. Device registration
 * and store setup each report to doWhenFinished, which loads inventory and push registration only
 * after both have reported. Shared static state lives in the inherited manager, and onDestroy
 * closes the databases and clears the singleton so a later onResume can rerun initialization.
 */
package renbedor.LiCore;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import renbedor.LiCore.Udid.OpenUDID_manager;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.FaceBook.LiFBmanager;
import renbedor.kit.IAP.LiIAPmanagerInterface;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.User.User;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Each instance keeps its own count of finished tasks; the static manager field holds the current
 * instance.
 */
final  class LiCore extends LiCoreManager implements IFinishedTherad {

	private static final String TAG = "LiCore: ";
	/** Runs the SDK initialization work in the background */
	static class HttpReqAsync extends AsyncTask<Object, Integer, String> {
		
		// the instance that started this run, which onDestroy may clear from manager meanwhile
		private final LiCore core = manager;

		/**
		 * Private, but startInit in the enclosing class can still construct it; each new instance
		 * captures manager at that moment into core.
		 */
		private HttpReqAsync() {};
		/**
		 * Builds a second instance and executes that one, so the instance startInit made serves
		 * only as the launcher; the executed task's core is whatever manager is at the time of
		 * this call.
		 */
		public void httpReqAsync() {
			HttpReqAsync async = new HttpReqAsync();
			async.execute(new Object[] { "" });
		}

		protected void onPreExecute() {
		}

		/**
		 * Runs on a worker thread. Steps are strictly sequential: each Thread here is invoked with
		 * run(), which executes the Runnable on this same worker thread instead of starting a new
		 * one. A configuration failure is reported through LiInitCallBack.onFailure but does not
		 * stop the remaining steps.
		 */
		protected String doInBackground(Object... urls) {
			// Refreshes the shared isOnline flag first; RegisterNewUdid later refuses to register
			// while it is false.
			isOnline();
			try {
				core.LoaderAndConfig();
			} catch (LiErrorHandler e) {
				if (LiInitCallBack != null){
					LiInitCallBack.onFailure(e);
				}
			}
			// A fresh session id is created and persisted on every initialization run, whether or
			// not configuration loaded.
			mSessionUdid = UUID.randomUUID().toString();
			sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(),
					mSessionUdid, LiRequestConst.getPrefsName());

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Profile and locale/tablet data are loaded before the databases are created.
					userProfileData = LoadUserProfileLocaly();
					LoadLocalizedAndIsTablet();

				}
			};
			Thread tLoadProfile = new Thread(runnable);
			tLoadProfile.run();

			// Load FBmanager
			fbManager =  new LiFBmanager();
			// Create Database
			LiLogger.LogInfo(TAG+"initialize LiCore SqliteDB", "Initialize DB");

			// Creation must precede the two open calls, since they use the datasourceWriter and
			// datasourceReader instances CreateDB assigns.
			core.CreateDB();
			core.openDBWritable();	
			core.openDBreadable();
			dbInitialized = true;

			Runnable runnableIAP = new Runnable() {
				@Override
				public void run() {
				// Load IAP - In App Payment (renbedor billing)
					if (LiConfig.isEnableIAP()) {
					// Counts toward doWhenFinished only when IAP is enabled; with IAP off the
					// counter gets at most one report, from device registration.
					LiIAPmanagerInterface.InitStore();
					core.doWhenFinished();
					}
				}
			};
			
			Runnable runnableDevice = new Runnable() {
				@Override
				public void run() {
					
				// Load Device data
				try {
					// doWhenFinished is reached only if createUDIDAndRegister returns without
					// throwing; on LiErrorHandler only a warning is logged.
					createUDIDAndRegister();
					core.doWhenFinished();
				} catch (LiErrorHandler e1) {
					LiLogger.LogWarning(TAG, "Error generating UDID");
				}
				LiLogger.Log("INITIALIZE","************************      Renbedor SERVICE UP      ************************");
				}
			};
			
			
			Runnable runnableProfileSetting = new Runnable() {
				@Override
				public void run() {
					GetProfileSettings();	
				}
			};
			Thread tgetProfileSettings = new Thread(runnableProfileSetting);
			tgetProfileSettings.run();
			
			try {
				
				// tLoadProfile was run inline, so its work is already complete by this point.
				if (tLoadProfile.isAlive()) {	
					tLoadProfile.join();
				}

				Thread tRegDevice = new Thread(runnableDevice);
				Thread tLoadIAP = new Thread(runnableIAP);
				// Device registration runs before store initialization, so with IAP enabled the
				// second doWhenFinished call, the one that triggers inventory and push loading,
				// comes from the store runnable.
				tRegDevice.run();
				tLoadIAP.run();
			} catch (InterruptedException e) {			
				LiLogger.LogWarning(TAG, "Error InterruptedException " + e.getMessage());
			}
			
			
			return "";
		}

		/**
		 * Runs on the main thread after doInBackground. The completion callback fires only if
		 * isRegistered is true at this moment; the stored-registration branch of
		 * createUDIDAndRegister sets it directly. isProcessing is cleared in every case so a later
		 * initializeLiCore can start a new run.
		 */
		protected void onPostExecute(String result) {
			if (isRegistered) {
				if ( LiInitCallBack != null){

					LiInitCallBack.onCompleteInitialize();
				}
			}
			isProcessing = false;
			LiFileCacher.CahcePromotion(true);	
			LiFileCacher.CahceIAP(true);
	}
}
	
	/**
	 * Read from shared preferences in initializeLiCore; when false, doWhenFinished also fetches
	 * the user's inventory.
	 */
	static boolean NotFirstRegister = true ;
	/**
	 * Singleton set by getLiCore and cleared by onDestroy.
	 */
	public static LiCore manager = null;
	/**
	 * Counts doWhenFinished calls on this instance; the follow-up work runs only when it equals
	 * exactly 2, so a third call does nothing.
	 */
	private int counterFinishedTThreadTasks = 0 ;
	
	/**
	 * Stores the user in the shared currentUser only once a LiCore exists; otherwise returns false
	 * and leaves currentUser unchanged.
	 */
	public static boolean setCurrentUser(User currentUser) {
		
		if(manager == null) {
			return false;
		}
		else {
			LiCoreManager.currentUser = currentUser;
			return true;
		}
	}
	
	public LiCore() {
		if (cont == null) {
			return;
		}
	}
	
	public static Context getContext() {
	    return cont;
	}
	
	
	/**
	 * Returns the LiCore singleton, creating it if needed
	 */
	protected static LiCore getLiCore() {
		// The first call after startup or after onDestroy builds a new instance; later calls
		// return the same one.
		if (manager == null) {
			manager = new LiCore();
			LiLogger.Log("INITIALIZE","************************         Created LiCore        ************************");
		}
		return manager;
	}
	

	/**
	 * The one method that initializes the whole system.
	 * Can fire a CallBack interface
	 * @param context
	 * @throws LiErrorHandler
	 * 
	 */
	protected static void initializeLiCore(Context context, String AppKey) throws LiErrorHandler {
		// The context must be set before getLiCore and startInit, because isOnline and the whole
		// background run read cont.
		cont = context;
		manager = getLiCore();
		RENBEDOR_APPLICATION_KEY = AppKey;
		// Read saved once registration status
		NotFirstRegister = sharedPrefrences.getBoolValueFromSharedPref(LiRequestConst.isNotFirstRegistration());
		
		/** Checks if current API level is 8 or later and enables StrictMode **/
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// FROYO is API level 8; below that StrictMode is not turned on.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO) {
			LiUtility.turnOnStrictMode();
			Log.d(TAG, "Strict Mode On");
		} else {
			Log.d(TAG, "Strict Mode Off");
		}
		
		// The IAP instance is created on every call, even when a run is already in progress.
		LiIAPmanagerInterface.CreateInstance();
		// isProcessing stays true from startInit until onPostExecute or onDestroy, so repeated
		// initialize calls in that window do not start a second background run.
		if (!isProcessing){
			startInit();
		}
	}
	

	/**
	 * Loads the configuration and starts the location service
	 */
	protected void LoaderAndConfig() throws LiErrorHandler {
	
		// Version mismatches below only log warnings; initialization continues.
		LiLogger.LogDebug(TAG+" LoaderAndConfig", "LOADING CONFIGURATION FILE");
		//Detect SDK Version
			if (LiFrameworkConstants.SDK_MINIMUM_VERSION > LiConfig.getSDKVersion()) {
				LiLogger.LogWarning(TAG+"Warning", "SDK Version is not updated");

			}
			//Detect Framework Version
			if (LiFrameworkConstants.FRAMEWORK_VERSION > LiConfig.getFrameworkVersion()) {
				LiLogger.LogWarning(TAG+"Warning", "Framework is not updated");

			}
			if (LiConfig.isEnableRenbedorDebug()) {
				RENBEDOR_DEBUG=true;
				LiLogger.LogDebug(TAG+" Renbedor Debug", "Debug mode: ON ");
		} else
			LiLogger.Log(TAG+"Renbedor Debug", "Debug mode: OFF ");

			
			// Reads LiConfig's DevelopmentMode by reflection; getBoolean(null) works only for a
			// static field. A missing class or field, or an inaccessible one, is ignored and
			// development mode keeps its previous value.
			try {
				
				Class[] cArg = new Class[0]; 
				Object[] oArg = new Object[0]; 
				Class<?> c = Class.forName("com.renbedor.RenbedorManager.LiConfig");
				Field field = c.getDeclaredField("DevelopmentMode");
				field.setAccessible(true);
				setDevelopmentMode(field.getBoolean(null));
				
				Method m = c.getDeclaredMethod("isDevelopmentMode", cArg);
				m.invoke(c, oArg);
				
				
			} catch (NoSuchFieldException e) {
				// Ignore
			} catch (ClassNotFoundException e) {
				// Ignore
			} catch (IllegalArgumentException e) {
				// Ignore
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}


			LiLogger.LogDebug("Renbedor Development Mode", Boolean.toString(isDevelopmentMode()));
			
		// Registration
		LiLogger.LogDebug(TAG+ "INITIALIZE", "REGISTRATING DEVICE");
			
		//Start GeoManager
		if (LiConfig.isEnableLocationService()) {
			LiLogger.LogInfo(TAG+ "INITIALIZE", "************************      STARTING LOCATION      ************************");
			// Only a missing location permission is tolerated; any other LiErrorHandler propagates
			// to doInBackground, which reports it through onFailure and skips the internet
			// permission check below.
			try {
				@SuppressWarnings("unused")
				LiGeoManager g = new LiGeoManager(null);
			} catch (LiErrorHandler error) {
				if (error.getErrorType() == LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION){
					LiLogger.LogWarning("LiCore: GeoManager", "Geo Manager Not Started");

				} else {
					throw error;
				}
			}
		} else {
			LiLogger.LogInfo(TAG+"INITIALIZE", "Location Services not available");
		}

		LiLogger.LogInfo(TAG+" INITIALIZE", "************************      STARTING SERVICE      ************************");

		
		/** check internet permissions **/
		if (cont.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED){
			// Only ever set to true here; without the permission the flag keeps its prior value.
			setAllowInternetConnection(true);
		}
		
	}
	
	/**
	 * Return The renbedor user ID register into the DB
	 * @return the userID(String);
	 */
	protected String getRenbedorUserID () {
		// Empty string, not null, when no user is set.
		if (currentUser != null) { 
			return currentUser.getUserID();
		}
		return "";	
	}
	
	/**
	 * Sets the renbedor user ID during the login process
	 * @param RenbedorUserID
	 */
	protected void setRenbedorUserID(String RenbedorUserID) {
		
		// Unlike setRenbedorUserName, this does not check for a null currentUser.
		currentUser.UserID = RenbedorUserID;
	}
	
	/**
	 * Sets the renbedor user name 
	 * @param RenbedorUserName
	 */
	protected void setRenbedorUserName(String RenbedorUserName) {
		
		// The name is stored only if a user exists; the context check afterwards only logs a
		// warning.
		if (currentUser != null){
			currentUser.UserName = RenbedorUserName;
		}
		
		if (cont == null){
			LiLogger.LogWarning("LiCore: Renbedor service wasn't initialized", "use: SDKmanager.initialize(this)");
			return;
		}
	}
	

	
	/**
	 * Starting the processes
	 * @throws LiErrorHandler 
	 */
	public static void startInit() throws LiErrorHandler {
		// Set before launching so initializeLiCore will not start a second run; onPostExecute
		// clears it.
		isProcessing = true;	
		LiLogger.LogDebug(TAG, "Start Init");
		HttpReqAsync initializeDBandRegister = new HttpReqAsync();
		
		initializeDBandRegister.httpReqAsync();
	}
	
	/** 
	 * Load IAP inventory, Load Push notification ID
	 */
	public synchronized void doWhenFinished() {
		// synchronized keeps the increment and the comparison together when reports come from
		// different threads. Example: the device report makes 1, the store report makes 2 and
		// triggers the block; with IAP disabled only 1 is reached and neither inventory nor push
		// registration runs.
		counterFinishedTThreadTasks++;
		if (counterFinishedTThreadTasks==2)	{
		///Load virtual inventory
			if (LiConfig.isEnableIAP()) {
				LiLogger.Log(TAG, "load VG Inventory");
				try {
					if(!NotFirstRegister) {
						LiIAPmanagerInterface.GetCurrentUserInventory();
					}
				} catch (LiErrorHandler e) {	
					LiLogger.Log(TAG, e.getMessage());
				}
			}
			/// Push Notification
			C2DM_ID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
		
			/// register to GCM when push is enabled and no token is stored
			if (LiConfig.isEnablePush() == true && C2DM_ID == null){
					// Invoked with run(), so GCM registration happens on the calling thread before
					// doWhenFinished returns.
					new Thread(new Runnable(){
	
						@Override
						public void run() {
							LiLogger.LogInfo(TAG, "registerToGCM");
							Renbedor.registerToGCM();
	
						}
					}).run();
			} else {
				LiLogger.LogInfo(TAG, "not Running register To GCM");
			}
		}
	}
	
	/** Create UDID and  Register to Renbedor */
	static void createUDIDAndRegister() throws LiErrorHandler{
		// A stored UDID plus the registered flag means the device was registered before, so no
		// network registration is done.
		String udid = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpUniqueDeviceId());
		didregister = sharedPrefrences.getBoolValueFromSharedPref(LiRequestConst.getSpDeviceDidRegistered());

		CheckFirstSessionOfADay();// set global value
		
		if (udid != null && didregister) {
			
			lodaing = true;
			String userID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpRenbedorUserId());
					
			LiLogger.LogDebug("LiCore: createUDIDAndRegister - Users ID", userID);
			// Load current user async
			LiObjRequest.loadCurrentUser(userID);
			
			// Registered and initialized are set immediately while the user loads asynchronously.
			isRegistered = true;
			deviceUID  = udid;
			isInitialized = true;
			
		} else if (inEmulator) {
			// In an emulator a random UUID is used and stored under the same key, replacing any
			// stored id that never completed registration.
			deviceUID = udid = UUID.randomUUID().toString();
			sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(), udid);
			RegisterNewUdid(udid);
		} else {
			// Otherwise the id arrives through OpenUDID_manager's callback, which stores it and
			// then registers.
			OpenUDID_manager.sync(cont, new OpenUDID_manager.RenbedorUdid() {
				@Override
				public void onReceivedUDID(String udid) {
					deviceUID = udid;
					sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(), udid);
					RegisterNewUdid(udid);
				}
			});
		}
	}
	
	/** Registers the device with the given UDID */
	private synchronized static void RegisterNewUdid(String udid) {
		// register only when online
		if (isOnline && deviceUID != null) {
			// Requires the isOnline flag from doInBackground's isOnline() call and a deviceUID
			// already assigned by the caller; otherwise only a retry warning is logged.
			// isRegistered is cleared before RegisterDevice, and a failure there is logged, not
			// rethrown.
			try {
				LiLogger.LogDebug("LiCore: ", "Registrating Device with UDID " + udid);
				isRegistered = false;
				RegisterDevice(false, true);
			} catch (LiErrorHandler e) {
				LiLogger.LogWarning("LiCore: ", "Device couldn't be registered; " + e.getMessage());
			}
		} else {
			LiLogger.LogWarning("LiCore: ", "Can't Register Device, Please retry udid " + deviceUID);
		}
	}	

	
	protected static void onPause() {
		Log.w(TAG, "Renbedor Paused");
	}
	
	public static void onStop() {
		Log.w(TAG, "Renbedor Stopped");
		
	}
	
	protected static void onDestroy() {
		Log.w(TAG, "Renbedor Destroy");
		// Each data source is checked separately, but both branches call the same static close.
		if (datasourceWriter != null && datasourceWriter.isOpen()) {
			LiCoreDBmanager.close();
		}
		if (datasourceReader != null && datasourceReader.isOpen()) {
			LiCoreDBmanager.close();
		}
		isProcessing = false;
		isInitialized = false;
		// Clearing the singleton makes the next getLiCore create a fresh instance, with its task
		// counter back at 0.
		manager = null;
		
	}
	
	protected static void onStart(final Context cont) {
		Log.w(TAG, "Renbedor Start");
		
	}
	
	protected static void onResume(Context cont) {
		Log.w(TAG, "Renbedor Resumed");
	
		//Monitor the Session
		if (!isRenbedorServiceInitialized()) {
			try {
				LiManager.initialize(cont, LiInitCallBack);
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}
		}
	
	}

	/** Set Device Locale settings */
	static void LoadLocalizedAndIsTablet (){
		// Stores the locale's language code, such as "en", not the full locale.
		localized = cont.getResources().getConfiguration().locale.getLanguage();
		setDeviceSize();
		// A device counts as a tablet only when both checks agree: an xlarge screen at one of the
		// listed densities and no phone radio.
		if (LiCore.isTabletDevice() == true && LiCore.isTablet() == true){
			isTablet = true;
		} else{
			isTablet = false;
		}
		// Both values are saved to shared preferences in one map write; a JSON failure is only
		// logged.
		LiJSONObject map = new LiJSONObject();
		try {
			map.put(LiRequestConst.getSpIsTablet(), isTablet);
			map.put(LiRequestConst.getSpLocalizedLang(), localized);
			sharedPrefrences.putMapValueToSharedPref(map);
		} catch (LiJSONException e) {
			LiLogger.LogError("LiCore: "+" createUDIDAndRegister",	"Failed puting map the shared prefrences");
		}

	}
	
	
	/** Get device type: true when the device has no phone radio */
	public static boolean isTablet() {
		// The local manager shadows the static LiCore singleton field inside this method.
		TelephonyManager manager = (TelephonyManager)cont.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {	
			return false; 
			}
		}
	
	/** Get Device Size */
	public static boolean isTabletDevice() {
		// The screen size class is taken from the layout bits under SCREENLAYOUT_SIZE_MASK.
		boolean device_large = ((cont.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		if (device_large) {
			// cont must be an Activity here, because the cast is needed for its window manager;
			// this is reached only on xlarge screens. DENSITY_DEFAULT equals DENSITY_MEDIUM (160),
			// so the accepted densities are 160, 240 and 320; a 213 dpi xlarge screen returns
			// false.
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) cont).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) { return true; }
		}
		return false;
	}
	
	public static void isOnline(boolean online) {
		isOnline = online;
	}
	
	/** Check if Device online */
	public static Boolean isOnline() {
		// Returns null, not false, when no context is set, and leaves the shared flag untouched.
		if (cont == null){
			LiLogger.LogWarning("LiCore: Renbedor service wasn't initialized", "use: SDKmanager.initialize(this)");
			return null;
		}
		
		if (cont.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED){
			ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// A network that is still connecting also counts as online.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				isOnline(true);
				LiLogger.LogInfo(TAG, "DEVICE IS ONLINE");
				
				return true;
			}
		} else {
			// Without the network state permission the device is assumed online
			isOnline(true);
			LiLogger.LogInfo(TAG, "DEVICE IS ONLINE");
			return true;
		}
		// Reached only when the permission is granted and no active network is connected or
		// connecting.
		LiLogger.LogInfo(TAG, "DEVICE IS OFFLINE");
		isOnline(false);
		return false;
	}
	
	/**
	 * Returns the last value stored by isOnline(), without checking the network again.
	 */
	public static boolean getIsOnline(){
		return isOnline;
	}
	
	protected void setDeviceUID(String UDID) {
		deviceUID = UDID;
	}
	
	/**
	 * Are we running during development?
	 * @return
	 */
	public static boolean isDevelopmentMode() {
		return isDevelopmentMode;
	}
	

	/**
	 * Sets if we are running in development mode. 
	 * @param developmentMode
	 */
	protected static void setDevelopmentMode(boolean developmentMode) {
		LiCore.isDevelopmentMode = developmentMode;
	}
	
	/**
	 * To get the context of the activity that is currently running
	 * @return the saved context (cont)
	 */
	protected static Context getRenbedorContext () {
		return cont;
	}
	
	/**
	 * Has the Renbedor service been initialized
	 * @return
	 */
	public static boolean isRenbedorServiceInitialized() {
		return isInitialized;
	}
	
	/**
	 * Is internet access allowed
	 * @return
	 */
	public static boolean isAllowInternetConnection() {
		return allowInternetConnection;
	}
	
	/**
	 * Sets if we allow internet connection 
	 * @param allowInternetConnection
	 */
	protected static void setAllowInternetConnection(boolean allowInternetConnection) {
		LiCore.allowInternetConnection = allowInternetConnection;
	}
	
	/**
	 * Has the device been registered with Renbedor
	 * @return
	 */
	public static boolean isRegistered() {
		return isRegistered;
	}

	/**
	 * Sets if the device has been registered to Renbedor or not
	 * @param isRegistered
	 */
	protected static void setRegistered(boolean isRegistered) {
		LiCore.isRegistered = isRegistered;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Creates the reader and writer database managers
	 */
	public void CreateDB (){
		 // Reader and writer are separate managers over the same context; openDBWritable and
		 // openDBreadable must be called afterwards, as doInBackground does, because they
		 // dereference these fields without null checks.
		 datasourceReader = new LiCoreDBmanager(cont);
		 datasourceWriter = new LiCoreDBmanager(cont);
		 LiCoreDBmanager.close();
	}
	
	public void openDBWritable(){
		 datasourceWriter.openWritable();
	}
	public void openDBreadable(){
		 datasourceReader.openReadable();
	}
	
	public void CloseDBReader(LiCoreDBmanager reader){
		LiCoreDBmanager.close();
	}
	


}
