/*
 * Holds the push configuration as static fields shared by all manager instances, and implements
 * C2DM registration, unregistration and registration-result handling on top of LiCoreManager,
 * whose static cont and sharedPrefrences it uses. Each constructor records the newest object in
 * instance, which the notification builder reads for settings and package name. Incoming push data
 * arrives either through the intent kept by the Intent constructor, read with getAlertFromIntent
 * and getTagFromIntent, or through the setters that LiPushIntentService calls before building a
 * notification.
 */
package renbedor.LiCore.Push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

class  LiPushManagerInner  extends LiCoreManager {
	private static String TAG= "PUSH_MANAGER";
	
	/**
	 * Intent actions that LiPushIntentService dispatches on.
	 */
	protected static final String PUSH_REGISTRATION =  "com.google.android.c2dm.intent.REGISTRATION";
	protected static final String PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"; 
	/** Service intents must name their package since Android 5. */
	protected static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	/**
	 * Values of the error extra in a registration result; each is only logged.
	 */
	protected static final String PUSH_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	protected static final String PUSH_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	protected static final String PUSH_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	protected static final String PUSH_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	protected static final String PUSH_INVALID_SENDER = "INVALID_SENDER";
	protected static final String PUSH_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	
	/**
	 * Extra keys of an incoming push intent, reused as extra keys of the intent opened from the
	 * notification.
	 */
	protected static final String userAlert = "alert";
	protected static final String userSound = "sound";
	protected static final String userBadge = "badge";
	
	protected static final String userTag = "tag";
	
	/**
	 * Both flags start true; the custom ringtone and vibration setters turn them off, and only
	 * setDefaultRingtone or setDefaultViberation turn them back on.
	 */
	protected static boolean defaultVibration = true;
	
	protected static boolean defaultRingtone = true;
	
	
	
	
	/**
	 * Null until setViberation is called; read only when defaultVibration is false.
	 */
	protected static long[] viberation;
	protected static String Ringtone = "";
	
	/**
	 * Badge, tag and alert of the latest message; each keeps its value until overwritten.
	 */
	protected static String badge = "";
	protected static String tag = "";	
	protected static String alert = "";
	
	// Notification settings
	protected static  String  statusBarText = "Message received";
	/**
	 * Private, but replaced through setNotificationBarText, which LiPushIntentService calls with
	 * each alert.
	 */
	private static  String  notificationBarText = "New Message received";
	protected static  String  messageTitleText= "Message";
	protected static int  icon = 0;
	
	
	
	protected static Class<?> notificationClass = null;
	
	protected Intent intent;
	
	/**
	 * The most recently constructed manager; each constructor overwrites it.
	 */
	protected static LiPushManagerInner instance;
	/**
	 * Per instance, set only by setNotificationClass and used to build the custom sound URI.
	 */
	protected String packageName;
	protected LiPushManagerInner()
	{
		instance = this;
	}
	
	protected LiPushManagerInner(Intent intent)
	{
		instance = this;
		
		this.intent  = intent;
		
	}
	
	protected static void SaveRegistrationIdAndSend(String registrationId)
	{
        LiLogger.LogInfo("GCM", "Saving registration ID to shared prefrences");
        LiLogger.LogInfo("GCM",registrationId);
		LiCoreManager.SaveRegistrationIdAndSend(registrationId);
		
	}
	
    /**
     * Needs the Intent constructor, since intent is null otherwise; returns null when the alert
     * extra is absent.
     */
    protected String  getAlertFromIntent() 
	{    	
    	return this.intent.getExtras().getString(LiPushManagerInner.userAlert);		
	}
	
	/**
	 * Parses the tag extra as JSON text, so malformed text throws LiJSONException.
	 */
	protected LiJSONObject getTagFromIntent() throws LiJSONException
	{
		return new LiJSONObject(this.intent.getExtras().getString(LiPushManagerInner.userTag));	
	}
		
	
	protected static void  RegisterToGCM(String googleAppID)
	{
		// Rejects an empty sender ID or one containing < or >, e.g. "<id>", and returns after
		// logging without contacting the service.
		if(googleAppID.equals("") || googleAppID.contains("<") || googleAppID.contains(">"))
		{
			LiLogger.LogInfo(TAG, "Invalid Sender ID");
			return;
		}
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // The app extra is a broadcast PendingIntent that lets the push service identify this
        // package.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(LiPushManagerInner.cont, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", googleAppID);
        registrationIntent.setPackage(PUSH_SERVICE_PACKAGE);
        LiPushManagerInner.cont.startService(registrationIntent);
		
	}
	
	protected static void UnRegisterToGCM(){
		// The stored device token is cleared before the unregister request goes out, so it is
		// empty even if the service never replies.
		sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getDeviceToken(), "");
		 Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		 unregIntent.putExtra("app", PendingIntent.getBroadcast(cont, 0, new Intent(), 0));
		 unregIntent.setPackage(PUSH_SERVICE_PACKAGE);
		 LiPushManagerInner.cont.startService(unregIntent);		
		}	
	
	protected String getPackageName()
	{
		return this.packageName;
	}
	
	protected String getUserAlert(){
		return LiPushManagerInner.userAlert;
	}
	
    protected String getUserSound()
   {
	   return LiPushManagerInner.userSound ;
   }
    
	protected   String getUserBadge(){
		return LiPushManagerInner.userBadge;
	}
	
	protected   String getAlert() {
		return LiPushManagerInner.alert;
	}
	
	
	


	public void setAlert(String msg)
	{
		LiPushManagerInner.alert = msg;
		
	}



	protected   String getMessageTitleText() {
		return LiPushManagerInner.messageTitleText;
	}
	
	public void setMessageTitleText(String text)
	{
		LiPushManagerInner.messageTitleText  = text;
		
	}
	
	protected int getIcon() {
		return LiPushManagerInner.icon;
	}
	
	public void setIcon(int value)
	{
		LiPushManagerInner.icon = value;
		
	}
	
	
	
	
	protected boolean  isDefaultVibration()
	{
		return LiPushManagerInner.defaultVibration;
	}
	
		
	protected long[] getViberation() {
		return LiPushManagerInner.viberation;
	}
	
	protected boolean isDefaultSound(){
		return LiPushManagerInner.defaultRingtone ;
	}
	

	protected   String getStatusBarText() {
		return LiPushManagerInner.statusBarText;
	}
	
	protected   String getNotificationBarText() {
		return LiPushManagerInner.notificationBarText;
	}
	
	public void setNotificationBarText(String text)
	{
		LiPushManagerInner.notificationBarText = text;		
	}
	
	
	
	public void setDefaultRingtone(boolean kValue)
	{
		LiPushManagerInner.defaultRingtone = kValue;
	}

	public void setRingtone(String name)
	{
		this.setDefaultRingtone(false);
		LiPushManagerInner.Ringtone  = name ;
	}
	
	
	protected   String getRingtone() {
		return Ringtone;
	}
	
	
	/// set the defualt to teh provided value
	protected void setDefaultViberation(boolean kValue)
	{
		LiPushManagerInner.defaultVibration = kValue;		
	}
			
	protected void setViberation(long[] pattern)
	{
		this.setDefaultViberation(false);
		LiPushManagerInner.viberation = pattern;		
	}
	
	
	protected void setStatusBarText(String text)
	{
		LiPushManagerInner.statusBarText = text;
		
	}
	
	protected   String getBadge() {
		
		return LiPushManagerInner.badge;
	}
	
	protected void setBadge(String badge)
	{
		LiPushManagerInner.badge = badge;
		
	}

	protected void setNotificationClass(Class<?> notificationActivity, String packageName  )
	{
		LiPushManagerInner.notificationClass = notificationActivity;
		this.packageName = packageName;
	}
	
	protected Class<?> getNotificationClass()
	{
		if(LiPushManagerInner.notificationClass!=null)
			return LiPushManagerInner.notificationClass;
		else
			return null;		
	}
	
	
	
	
	protected   String getTag() {
		return LiPushManagerInner.tag;
	}
	
	
	protected void setTag(String ntag)
	{
		LiPushManagerInner.tag = ntag;
	}
	
	
	
	

	
	/**
	 * Reads every setting through instance, so a manager must have been constructed first; the
	 * permission check uses cont while everything else uses the context argument.
	 */
	private static void  CreateNotification(Context context,Class<?> NotificationIntent) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(
				instance.getIcon(),
				instance.getStatusBarText(), System.currentTimeMillis());

		
		if(instance.isDefaultSound())
		{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		else
		{
			//set the custom sound 
			notification.sound = Uri.parse("android.resource://"+instance.packageName+"/raw/"+Ringtone);
		}
	      
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults	|= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		// check if vibreate in manifist and act acourdingly
		if (HasVibreatePermission(cont)) {
						
	  	if(instance.isDefaultVibration())
		 	{
		   		notification.defaults |= Notification.DEFAULT_VIBRATE;
		   		
		 	}
		 	else
		 	{ 
		 	     
		 		notification.vibrate = instance.getViberation();
		     
		 	}
		}
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				//Setup Intent
				Intent notificationIntent = new Intent(context, NotificationIntent);
				// A random action keeps PendingIntent.getActivity from matching, and reusing, an
				// earlier intent with stale extras.
				notificationIntent.setAction(new StringBuilder().append(Math.random()).toString());
				notificationIntent.putExtra(instance.getUserAlert(), instance.getAlert());
				notificationIntent.putExtra(LiPushManagerInner.userTag, instance.getTag());
		//	provide an unique action value 
				
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_ONE_SHOT);
				

		// Change the Notification Text and Message title
				
		if(!instance.getBadge().equals("") && !instance.getBadge().equalsIgnoreCase("0") && !instance.getBadge().equalsIgnoreCase(""))
		{

					// A notification with a badge takes the static badge string as its ID, as
					// LiPushIntentService.createNotification does.
					notification.setLatestEventInfo(
							context,
							instance.getMessageTitleText()+"("+instance.getBadge()+")",
							instance.getNotificationBarText(),
							contentIntent); 
					
					notificationManager.notify(Integer.parseInt(badge), notification);

		}
				
		else
		{
					notification.setLatestEventInfo(context, instance.getMessageTitleText(),
							instance.getNotificationBarText(), contentIntent);
					notificationManager.notify((int)Math.random(),notification);
				
		}
	
	}
	
	
	
		/**
		 * True only when the VIBRATE permission is granted to the calling process or to this app.
		 */
		protected static boolean HasVibreatePermission(Context context)
		{
			if (context.checkCallingOrSelfPermission(
					"android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
				  return true;
				} else {
					 return false;
				}
		}
		
		
	
	    /**
	     * Uses the same priority as LiPushIntentService.handleRegistration: error, then
	     * unregistered, then registration_id; error values outside the PUSH_* constants get only
	     * the generic log line.
	     */
	    protected static void HandleRegistration(Context context,final Intent intent) throws LiErrorHandler {

		    String registrationId = intent.getStringExtra("registration_id");
		    if (intent.getStringExtra("error") != null) {
		        // Registration failed
		    	LiLogger.LogInfo(TAG,"registration failed");
		    	String error = intent.getStringExtra("error");
		        
		        
		        if(error.equals(PUSH_SERVICE_NOT_AVAILABLE))
		        	LiLogger.LogInfo(TAG,"SERVICE_NOT_AVAILABLE");
		        else if(error.equals(PUSH_ACCOUNT_MISSING))
		        	LiLogger.LogInfo(TAG,"ACCOUNT_MISSING");
		        else if(error.equals(PUSH_AUTHENTICATION_FAILED))
		        	LiLogger.LogInfo(TAG,"AUTHENTICATION_FAILED");
		        else if(error.equals(PUSH_TOO_MANY_REGISTRATIONS))
		        	LiLogger.LogInfo(TAG,"TOO_MANY_REGISTRATIONS");
		        else if(error.equals(PUSH_INVALID_SENDER))
		        	LiLogger.LogInfo(TAG,"INVALID_SENDER");
		        else if(error.equals(PUSH_PHONE_REGISTRATION_ERROR))
		        	LiLogger.LogInfo(TAG,"PHONE_REGISTRATION_ERROR");
		        	
		    } else if (intent.getStringExtra("unregistered") != null) {
		        // Unregistered: clear the stored registration ID
		        LiPushManagerInner.SaveRegistrationIdAndSend("");
		        
		    } else if (registrationId != null) {
		        // Save the new registration ID and send it
		    	
		        LiPushManagerInner.SaveRegistrationIdAndSend(registrationId);
		    }
		}
		
		
}
