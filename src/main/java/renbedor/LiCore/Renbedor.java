package renbedor.LiCore;

import android.content.Context;
import android.content.Intent;

import renbedor.LiCore.Push.LiPushManager;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.FaceBook.LiFBmanager;
import renbedor.kit.IAP.IAP;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import java.util.UUID;

/**
 * This class is you main API to the Renbedor LiCore. Use this class with static methods to communicate with Renbedor server.
 * Never instantiate this class!!!
 */
public final class Renbedor extends LiCoreManager {	


	public enum SpendProfile {
        None,
        Zombie,
        Tourist,
        TaxPayer,
        Rockefeller
    }
	
	public enum UsageProfile {
        None,
        Hippie,
        Private,
        Serganet,
        General
    }
	
	
	/**
	 * Gets user spend profile.
	 * 
	 * @return the user spend profile
	 */

    public static SpendProfile getUserSpendProfile()
    {
        // The stored int is used as an ordinal, so the enum constants must stay in this order; a
        // value outside 0..4 throws ArrayIndexOutOfBoundsException.
        return SpendProfile.values()[userProfileData.ProfileDataSpendProfile];
    }

    /**
     * Gets user usage profile.
     * 
     * @return the user usage profile
     */
    public static UsageProfile getUserUsageProfile()
    {
        // Same ordinal rule as the spend profile: reordering UsageProfile changes what stored
        // values mean, and values outside 0..4 throw.
        return UsageProfile.values()[userProfileData.ProfileDataUseProfile];
    }
        

	
	/**
	 * Get Device UDID that identify the device.
	 * 
	 * @return return the device udid.
	 */
	
	public static String getDeviceUID(){
		return LiCore.deviceUID;
	}
	
	
	
	/**
	 * Register to action conflicts.
	 * 
	 * @param observer the callback to trigger when an action conflict occurred
	 */
	
	public static void registerActionObserver(LiCallback.LiCallbackConflict observer) {
		LiObjRequest.setConflictCallback(observer);
	}
	
	/**
     * Gets application id.
     * 
     * @return the application id
     */
	public static String getApplicationID(){
		return LiConfig.getApplicationId();
	}
	

	
	
	
	/**
	 * Kept private so the callback is set only through initializeRenbedor.
	 */
	private static void setFinishedInitializeCallBack(LiObjRequest.LiCallbackInitialize callBack) {
		LiCore.LiInitCallBack = callBack;
	}

	/**
	 * Loads the current user and returns the current user object.
	 * 
	 * @return the current user object
	 */
	
	public static User getCurrentUser() {
		
		// loadCurrentUser is called before currentUser is returned; the returned value is whatever
		// currentUser holds when the call returns.
		LiObjRequest.loadCurrentUser(getRenbedorUserID());
		return currentUser;
	}

	/**
	 * Gets Renbedor user id.
	 *
	 * @return the Renbedor user ID
	 */
	
	public static String getRenbedorUserID(){
		// String.valueOf turns the numeric UserID into text; this throws if currentUser is null.
		return String.valueOf(LiCore.currentUser.UserID);
	}
	
	
	public static String getRenbedorUserName(){
		return LiCore.currentUser.UserName;
	}

	/**
	 * This method initialize Renbedor's core for various tasks.
	 * When already initialized, a new session id is generated and stored before initializing again.
	 *
	 * @param context        the Context used for database operation and SharedPreferences.
	 * @param applicationKey the application key passed to the core initialization.
	 * @param callBack       a callback for the User Initialization result.
	 */
	public static void initializeRenbedor(Context context, String applicationKey, LiObjRequest.LiCallbackInitialize callBack) throws LiErrorHandler {
		// The callback is stored before initialization starts, so it is in place whichever branch
		// runs.
		setFinishedInitializeCallBack(callBack);
		
		// A failure from initializeLiCore reaches the caller, on first initialization as on
		// re-initialization.
		if(!isInitialized()){
			try {
				LiCore.initializeLiCore(context, applicationKey);
				
			} catch (LiErrorHandler e) {
				throw e;
			}
		}else{
			// A fresh random session id is persisted before re-initializing, so the repeated
			// initialization runs under a new session.
			mSessionUdid = UUID.randomUUID().toString();
			// The id is written under the session key in the configured preferences file, so it
			// remains after the process restarts.
			sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), mSessionUdid, LiRequestConst.getPrefsName());
			LiCore.initializeLiCore(context, applicationKey);
		}
	}



    public static void getLocation(LiLocationCallback manager){
       // getInstance may return null, in which case this call and the other location methods do
       // nothing and report nothing.
       LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.getSingleLocation(manager);
    }

    public static void startAutomaticLocationUpdate(){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.startAutomaticUpdates();

    }
    public static void stopAutomaticLocationUpdate(){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.stopAutomaticUpdates();

    }
    public static void updateLocation(){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.updateSingleLocation();
    }

    public static void EnableGps(){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.setEnableGps();
    }
    public static void EnableNetwork(){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.setEnableNetwork();
    }

    public static void DisableGps(){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.setDisableGps();
    }
    public static void DisableNetwork(){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.setDisableNetwork();
    }
    public static void setLocatoinCallback(LiLocationCallback manager){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.setListener(manager);

    }
    public static void setMinimumDistance(float distance){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.setmMinDistance(distance);
    }

    public static void setMinimumTime(long millis){
        LiGeoManager current = LiGeoManager.getInstance();
        if(current!=null)
            current.setmMinTimeUpdate(millis);
    }




    /**
     * Is initialized boolean.
     *
     * @return true if Renbedor's core is initialized.
     */
	public static boolean isInitialized(){
		return LiCore.isInitialized;
	}
	
	/**
	 * Returns if the application is registered to GCM servers with the device register id. <b>(Required for GCM)</b>
	 * 
	 * @return if registered, and ready to receive push messages.
	 */
	public static boolean isRegisterToGCM(){
		return LiCore.getLiCore().isRegisteredToGCM();
	}
	
	
	
	/**
	 * This method engage the {@link LiPushManager} to register your application to GCM
	 * with the configured GCM sender id.
	 */
	public static void registerToGCM(){
		 // Uses the sender id from LiConfig; registration depends on that value being configured.
		 LiPushManager.RegisterToGCM(LiConfig.getGoogleGCM());
	}
	
	/**
	 * This method engage the {@link LiPushManager} to unregister to GCM .
	 */
	public static void unRegisterFromGCM(){
		LiPushManager.UnRegisterToGCM();
	}
	
	/**
	 * This method unbinds the in-app billing service.
	 */
	public static void unBindBillingService()
    {        
        IAP.unBindBillingService();        
    }
	
	
	
	/**
	 * Call this method when one of your Activity has came to foreground.
	 */
	public static void onResume(Context activity){
		LiCore.onResume(activity);
	}
	
	/**
	 * Call this method in the onPause() of your Activity.
	 */
	public static void onPause(){
		LiCore.onPause();
	}
	
	/**
	 * Call this method in the onStop() of your Activity.
	 */
	public static void onStop(){
		LiCore.onStop();
	}
	
	/**
	 * Call this method in the onDestroy() of your Activity.
	 */
	public static void onDestroy(){
		LiCore.onDestroy();
	}
	/**
	  * Call this method in the onStart() of your Activity.
	  */
	public static void onStart(Context context){
		LiCore.onStart(context);
	}
	
	
	/**
	 * Forwards the activity result to the Facebook manager.
	 * Call this method from the onActivityResult of your Activity.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		LiFBmanager.onActivityResult(requestCode, resultCode, data);
	}



    /**
     * return if current user is registered to application even if he is registered to facebook.
     * @return true if the current user is registered or registered through facebook
     */
	public static boolean isCurrentUserRegistered(){
		// True if either flag is set, so a user registered only through Facebook counts as
		// registered.
		return (LiCore.currentUser.UserIsRegistered || LiCore.currentUser.UserIsRegisteredFacebook);
	}
	
}
