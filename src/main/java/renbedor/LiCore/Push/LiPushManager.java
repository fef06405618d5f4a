/*
 * Exposes the push settings to apps: most methods write the static fields declared in
 * LiPushManagerInner or forward to its static helpers, so every instance shares one configuration.
 * Apps set the title, icon, sound, vibration and tap activity here before notifications are built.
 */
package renbedor.LiCore.Push;

import android.content.Context;
import android.content.Intent;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

public final class LiPushManager extends LiPushManagerInner {


	public LiPushManager()
	{
		super();
	}

	public LiPushManager(Intent intent)
	{
		super(intent);		
	}
	
	/**
	 * Logs the ID and hands it to LiCoreManager for storage and sending; an empty string is passed
	 * when the device unregisters.
	 */
	public static void SaveRegistrationIdAndSend(String registrationId)
	{
        LiLogger.LogInfo("GCM", "Saving registration ID to shared prefrences");
        LiLogger.LogInfo("GCM",registrationId);
		LiCoreManager.SaveRegistrationIdAndSend(registrationId);
	}
	
	@Override
	public String getAlertFromIntent() {
		
		return super.getAlertFromIntent();
	}
	
	@Override
	public LiJSONObject getTagFromIntent() throws LiJSONException {
		return super.getTagFromIntent();
	}
	
	public static void RegisterToGCM(String googleAppID)
	{
		LiPushManagerInner.RegisterToGCM(googleAppID);
	}
	
	public static void UnRegisterToGCM(){
		LiPushManagerInner.UnRegisterToGCM();
	}
	
	public void setAlert(String msg)
	{
		LiPushManagerInner.alert = msg;
		
	}
	
	public void setMessageTitleText(String text)
	{
		LiPushManagerInner.messageTitleText  = text;
		
	}
	
	public void setIcon(int value)
	{
		LiPushManagerInner.icon = value;
		
	}
	
	@Override
	public void setNotificationBarText(String text)
	{
		super.setNotificationBarText(text);
		
	}
	
	public void setDefaultRingtone(boolean kValue)
	{
		LiPushManagerInner.defaultRingtone = kValue;
	}
	
	/**
	 * Choosing a named ringtone turns off the default sound; the name is looked up among the raw
	 * resources of the package given to setNotificationClass.
	 */
	public void setRingtone(String name)
	{
		setDefaultRingtone(false);
		LiPushManagerInner.Ringtone  = name ;
	}
	
	
	
	public void setDefaultViberation(boolean kValue)
	{
		LiPushManagerInner.defaultVibration = kValue;		
	}
	
	
	/**
	 * A custom pattern turns off default vibration and is used only when the VIBRATE permission is
	 * granted.
	 */
	public void setViberation(long[] pattern)
	{
		setDefaultViberation(false);
		LiPushManagerInner.viberation = pattern;		
	}
	
	public void setStatusBarText(String text)
	{
		LiPushManagerInner.statusBarText = text;
		
	}
	
	public void setBadge(String badge)
	{
		LiPushManagerInner.badge = badge;
		
	}
	
	/**
	 * The activity class is static but packageName belongs to this instance, so the sound URI uses
	 * the package of whichever manager object builds the notification.
	 */
	public void setNotificationClass(Class<?> notificationActivity, String packageName)
	{
		LiPushManagerInner.notificationClass = notificationActivity;
		this.packageName = packageName;
	}
	
	@Override
	protected Class<?> getNotificationClass()
	{
		if(LiPushManagerInner.notificationClass!=null)
			return LiPushManagerInner.notificationClass;
		else
			return null;		
	}
	
	public void setTag(String ntag)
	{
		LiPushManagerInner.tag = ntag;
	}
	
	public static void HandleRegistration(Context context, Intent intent) throws LiErrorHandler
	{
		LiPushManagerInner.HandleRegistration(context, intent);
	}
}
