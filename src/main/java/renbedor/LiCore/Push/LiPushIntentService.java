/*
 * Processes C2DM registration and message intents on the IntentService worker thread and turns
 * incoming messages into status-bar notifications. runIntentInService must run first: it stores
 * the push manager and context in static fields, acquires a shared partial wake lock and starts
 * the service. onHandleIntent then dispatches on the intent action and releases the lock in its
 * finally block, so each start pairs one acquire with one release. handleMessage copies the alert,
 * badge, sound and tag extras into the manager's static state, and createNotification reads them
 * back to build and post the notification.
 */
package renbedor.LiCore.Push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;

public final class  LiPushIntentService extends IntentService
{
	 static String TAG = "GCM SERVICE";	 
	 /**
	  * Created once under LOCK and shared by every start; because it is reference-counted, it
	  * stays held until each acquire has had its release.
	  */
	 private static PowerManager.WakeLock  sWakeLock;
	 public LiPushIntentService()
	{
		super("GCM SERVICE");		
	}
	 /**
	  * The class object is the monitor guarding creation and release of the wake lock.
	  */
	 private static final Object LOCK = LiPushIntentService.class;
	 /**
	  * Overwritten on each runIntentInService call and read later by handleMessage and
	  * createNotification, so the most recent caller's manager and context are the ones used.
	  */
	 static LiPushManager   mPushManager; 
	 static Context   mContext;
	 public static void runIntentInService(Context context, Intent intent, LiPushManager    pushManager) {
	        synchronized (LOCK) {
	        	mPushManager = pushManager;
	        	mContext = context;
	            if (sWakeLock == null) {
	                PowerManager pm = (PowerManager)context.
	                        getSystemService(Context.POWER_SERVICE);
	                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
	                        "my_wakelock");
	            }
	        }
	        // Acquired before startService so the device stays awake until onHandleIntent releases
	        // it.
	        sWakeLock.acquire();
	        // Route the intent to this service
	        intent.setClassName(context, LiPushIntentService.class.getName());
	        context.startService(intent);
	    }


	 /**
	  * Actions other than registration or receive are ignored but still release the wake lock; a
	  * null action throws NullPointerException, which escapes the catch, but finally still
	  * releases.
	  */
	 public final void onHandleIntent(Intent intent) {
	        try {
	            String action = intent.getAction();
	            if (action.equals(LiPushManagerInner.PUSH_REGISTRATION)) {
	               handleRegistration(intent);
	            } else if (action.equals(LiPushManagerInner.PUSH_RECEIVE)) {
	                handleMessage(intent);
	            }
	        } catch (LiErrorHandler e) {
				// Handling failures are only printed; the intent is not retried.
				e.printStackTrace();
			} finally {
	            // Wakelock is reference-counted.
	            synchronized (LOCK) {
	                sWakeLock.release();
	            }
	        }
	  }
		

	  /**
	   * Checks extras in priority order: an error wins over unregistered, which wins over a
	   * registration ID, and with none of them nothing happens. An error value matching none of
	   * the PUSH_* constants gets only the generic log line.
	   */
	  public static void handleRegistration(final Intent intent) throws LiErrorHandler {

		    String registrationId = intent.getStringExtra("registration_id");
		    if (intent.getStringExtra("error") != null) {
		        // Registration failed
		    	String error = intent.getStringExtra("error");
		        LiLogger.LogInfo(TAG,"registration failed "+error);
		        if(error.equals(LiPushManagerInner.PUSH_SERVICE_NOT_AVAILABLE))
		        	LiLogger.LogInfo(TAG,"SERVICE_NOT_AVAILABLE");
		        else if(error.equals(LiPushManagerInner.PUSH_ACCOUNT_MISSING))
		        	LiLogger.LogInfo(TAG,"ACCOUNT_MISSING");
		        else if(error.equals(LiPushManagerInner.PUSH_AUTHENTICATION_FAILED))
		        	LiLogger.LogInfo(TAG,"AUTHENTICATION_FAILED");
		        else if(error.equals(LiPushManagerInner.PUSH_TOO_MANY_REGISTRATIONS))
		        	LiLogger.LogInfo(TAG,"TOO_MANY_REGISTRATIONS");
		        else if(error.equals(LiPushManagerInner.PUSH_INVALID_SENDER))
		        	LiLogger.LogInfo(TAG,"INVALID_SENDER");
		        else if(error.equals(LiPushManagerInner.PUSH_PHONE_REGISTRATION_ERROR))
		        	LiLogger.LogInfo(TAG,"PHONE_REGISTRATION_ERROR");
		        	
		    } else if (intent.getStringExtra("unregistered") != null) {
		        // Unregistered: clear the stored registration ID
		        LiPushManager.SaveRegistrationIdAndSend("");
		        
		    } else if (registrationId != null) {
		        // Save the new registration ID and send it
		    	
		        LiPushManager.SaveRegistrationIdAndSend(registrationId);
		    }
		}

	  /**
	   * The alert is always overwritten, even with null when the extra is missing. Badge, sound
	   * and tag change only when present (sound and tag also non-empty), so older values carry
	   * over: a message with badge 3 followed by one without a badge still shows (3).
	   */
	  public static void handleMessage(final Intent intent) {
		  LiLogger.LogInfo(TAG, "Message Receiver called");
		 mPushManager.setAlert(intent.getStringExtra("alert"));
		 
		 if(intent.hasExtra("badge")){
			 mPushManager.setBadge(intent.getStringExtra("badge"));
		     
		 }
		 if(intent.hasExtra("sound"))
		 {
			 if(!intent.getStringExtra("sound").equals("")){
				 // setRingtone also clears the default-sound flag, so every later notification
				 // uses this sound until setDefaultRingtone(true) is called.
				 mPushManager.setRingtone(intent.getStringExtra("sound"));
				 
			 }
		 }
		 
		 if(intent.hasExtra("tag"))
		 {
			 if(!intent.getStringExtra("tag").equals(""))
			 {
				 mPushManager.setTag(intent.getStringExtra("tag"));
				
			 }
		 }
		 
		 LiLogger.LogInfo(TAG, "data = "+mPushManager.getAlert());
		 // The alert becomes the notification body, replacing any bar text the app set earlier.
		 mPushManager.setNotificationBarText(mPushManager.getAlert());
 
		 createNotification(mContext, mPushManager.getNotificationClass());
		 
	  }
	  
	  /**
	   * NotificationIntent is the activity opened on tap; it comes from getNotificationClass and
	   * is passed straight to the Intent constructor.
	   */
	  private static void createNotification(Context context,Class<?> NotificationIntent) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new Notification(
					mPushManager.getIcon(),
					mPushManager.getStatusBarText(), System.currentTimeMillis());

			
			// A custom sound is looked up as a raw resource of the package that received the push.
			if(mPushManager.isDefaultSound())
			{
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			else
			{
				//set the custom sound 
				notification.sound = Uri.parse("android.resource://"+mPushManager.getPackageName()+"/raw/"+mPushManager.getRingtone());
			}
		      
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults	|= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			// check if vibreate in manifist and act acourdingly
			if(LiPushManager.HasVibreatePermission(context))
			{
				
		  	// Reached only when VIBRATE is granted; without it the notification neither vibrates
		  	// by default nor uses the custom pattern.
		  	if(mPushManager.isDefaultVibration())
			 	{
			   		notification.defaults |= Notification.DEFAULT_VIBRATE;
			   		
			 	}
			 	else
			 	{ 
			 	     
			 		notification.vibrate = mPushManager.getViberation();
			     
			 	}
			}
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					//Setup Intent
					Intent notificationIntent = new Intent(context, NotificationIntent);
					// A random action makes each Intent distinct, so PendingIntent.getActivity
					// creates a new PendingIntent instead of returning one that carries an older
					// message's extras.
					notificationIntent.setAction(""+Math.random());
					notificationIntent.putExtra("alert", mPushManager.getAlert());
					notificationIntent.putExtra("tag", mPushManager.getTag());
			//	provide an unique action value 
					
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_ONE_SHOT);
					

			// Change the Notification Text and Message title
					
			if(!mPushManager.getBadge().equals("") && !mPushManager.getBadge().equalsIgnoreCase("0") && !mPushManager.getBadge().equalsIgnoreCase(""))
			{

						// A badge other than empty or "0" is appended to the title, e.g. title
						// "Message" with badge "3" gives "Message(3)". The badge number also
						// becomes the notification ID, so a later message with the same badge
						// replaces this one, and a non-numeric badge makes parseInt throw
						// NumberFormatException.
						notification.setLatestEventInfo(
								context,
								mPushManager.getMessageTitleText()+"("+mPushManager.getBadge()+")",
								mPushManager.getNotificationBarText(),
								contentIntent); 
						
						notificationManager.notify(Integer.parseInt(mPushManager.getBadge()), notification);

			}
					
			else
			{
						notification.setLatestEventInfo(context, mPushManager.getMessageTitleText(),
								mPushManager.getNotificationBarText(), contentIntent);
						// a random id, so a badge-less notification doesn't replace the previous one
						notificationManager.notify((int) (Math.random() * Integer.MAX_VALUE), notification);
					
			}
		
		}
	  

}
