/*
 * Wraps the Facebook Android SDK for the app. The constructor builds one static Facebook object
 * and an AsyncFacebookRunner, but only when LiConfig enables Facebook and the app key passes a
 * check; it then registers the instance for logout callbacks. getToken either restores a saved
 * session through LiSessionStore or opens the authorize dialog with the permission array, then
 * hands the token and the requested action to a LiFaceBookListener. The static wall-posting
 * helpers all read the shared mFacebook, so a manager must have been built before they are called.
 */
package renbedor.kit.FaceBook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * FacebookManager
 * Manage all the Facebook operations between user and facebook

 */
public class LiFBmanager extends LiCoreManager implements LiInitializerCallbacks.LiCallBackLogout{

	/**
	 * Bound to mFacebook in the constructor and used for the permission-revoke and logout
	 * requests.
	 */
	AsyncFacebookRunner mAsyncRunner;
	 
	/**
	 * Passed to authorize, so callers set it before calling getToken; LiObjFacebookRequest
	 * replaces null with an empty array.
	 */
	protected String[] permission;
	
	private String TAG =LiFBmanager.class.getSimpleName();
	

	/**
	 * Static and shared by every instance; each construction with a valid key replaces it, and all
	 * the static helpers read it.
	 */
	static Facebook mFacebook;
	
	static LiFBmanager mLiFBmanager;
	
	public LiFBmanager() {

		if (LiConfig.isEnableFacebook()){
			String fbID=LiConfig.getFbApplicationKey();
			// Rejects a null or empty key and any key holding '<' or '>', so "<app id>" is refused
			// while "12345" is accepted.
			if(fbID!=null && !fbID.equals("") && !fbID.contains("<") && !fbID.contains(">")){
				mFacebook = new Facebook(fbID);
				
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);
				// Registers this instance so that onLogout runs when the user logs out.
				addLiCallBackLogout(this);

				mLiFBmanager=this;
			}else{
				LiLogger.LogInfo(TAG,"To Use Facebook, Please enable Facebook in LiConfig.EnableFacebook");
			}
		}
		
	}
	
	/**
	 * After token will be received response will be sent to @LiFaceBookListener 
	 * @param action the Enum which is sent to @LiFaceBookListener with the message
	 * @param listener @LiFaceBookListener
	 * 
	 */
	protected void getToken(final LiRequestConst.RequestAction action,final LiFaceBookListener listener)
	{
		// Uses the shared cont as the context, so it must be an Activity whenever the authorize
		// dialog has to open.
		getToken(action, listener, cont);
	}
	

	/**
	 * After token will be received response will be sent to @LiFaceBookListener 
	 * @param action the Enum which is sent to @LiFaceBookListener with the message
	 * @param listener @LiFaceBookListener
	 * @param cont the current activity which is logged in to Facebook
	 * 
	 */
	protected void getToken(final LiRequestConst.RequestAction action,final LiFaceBookListener listener,final Context cont)
	{
		//Check if Facebook was initialize
		if(mFacebook==null)
		{
			// With no SDK object, a non-null listener gets a FacebookError and the method returns;
			// a null listener gets nothing.
			if(listener!=null){
				listener.onFacebookError((new FacebookError("Facebook Object Not Initialized. Missing AppID")));
			}
			
			return;
			
		}
		
		// A valid restored session skips the dialog, and the token is handed over at once in the
		// else branch.
		boolean isValid=LiSessionStore.restore(mFacebook, cont);		
		if(!isValid){
			mFacebook.authorize((Activity)cont, permission, new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					String access_token = mFacebook.getAccessToken();
					
					// Stores the new session so the next getToken can restore it without showing a
					// dialog.
					LiSessionStore.save(mFacebook, cont,values);
					// The listener must be non-null on this path, because only the uninitialized
					// case checks it.
					listener.OnTokenReceived(access_token,action);
					
				}

				public void onFacebookError(FacebookError error) {
					listener.onFacebookError(error);

				}

				public void onError(DialogError e) {
					listener.onError(e);

				}

				public void onCancel() {
					
					listener.onCancel();
				}
			});
		}else{
			listener.OnTokenReceived(mFacebook.getAccessToken(),action);
		}
		
	}

	/**
	 * Handle the Activity result and inform Facebook
	 * @param requestCode the from activity configuration
	 * @param resultCode the from activity configuration
	 * @param data the from activity configuration
	 * 
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Building a manager fills mFacebook only when Facebook is enabled and the key is valid.
		if(mFacebook==null){
			new LiFBmanager();
		}
		 mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	private static void logOutFromFaceBook() {
		// Only onComplete clears the stored session; the failure callbacks do nothing, so the
		// session stays stored when logout fails.
		fbManager.mAsyncRunner.logout(cont, new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {

			}

			@Override
			public void onIOException(IOException e, Object state) {

			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {

			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {

			}

			@Override
			public void onComplete(String response, Object state) {
				LiSessionStore.clear(cont);

			}
		});

	}

	
	/**
	 * Sends DELETE to /me/permissions and forwards each callback unchanged to the caller's
	 * listener, which must be non-null.
	 */
	public void revokePermission(final AsyncFacebookRunner.RequestListener listener){
		 String method = "DELETE";

		 Bundle params = new Bundle();
		 
		 mAsyncRunner.request("/me/permissions", params, method, new AsyncFacebookRunner.RequestListener() {
			
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				listener.onMalformedURLException(e, state);
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
				listener.onIOException(e, state);
				
				
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				listener.onFileNotFoundException(e, state);
				
				
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				listener.onFacebookError(e, state);
			}
			
			@Override
			public void onComplete(String response, Object state) {
				listener.onComplete(response, state);
				
			}
		}, null);
	}
	



	/**
	 * Opens the SDK "feed" dialog without parameters, and its outcome goes straight to the given
	 * listener.
	 */
	public static void PostOnUserWall(final Context context,final Facebook.DialogListener lidialogListener){
		mFacebook.dialog(context, "feed", lidialogListener);
	}
	
	
	/**
	 * Blocks until both Graph requests return, because it uses the synchronous request calls.
	 */
	public static void PostOnUserWall(final Context context,final Bundle params,final Facebook.DialogListener lidialogListener){
		
		
			try{
				String response = mFacebook.request("me");
				response=mFacebook.request("me/feed",
						params, "POST");
				
				// A reply with an "error" key goes to onFacebookError with the raw reply as its
				// message; otherwise onComplete gets a Bundle whose "result" is the raw reply. Any
				// exception, such as a network or JSON failure, reaches onFacebookError with its
				// message.
				LiJSONObject jObj=new LiJSONObject(response);
				if(lidialogListener!=null){
					if(jObj.has("error")){
						Bundle b = new Bundle();
						b.putString("result", response);
						lidialogListener.onFacebookError(new FacebookError(response));
					}else{
						Bundle b = new Bundle();
						b.putString("result", response);
						lidialogListener.onComplete(b);
					}
				}
			}catch(Exception ex){
				if(lidialogListener!=null){
					lidialogListener.onFacebookError(new FacebookError(ex.getMessage()));
				}
			}
		
	    
	}
	
	
	/**
	 * Null parameters become an empty Bundle so that the "to" target can be added; a Bundle passed
	 * in is changed in place.
	 */
	public static void PostOnFriendsWallWithDialog(Context context,String FBUserID,Bundle parameters,final Facebook.DialogListener lidialogListener){
		if(parameters==null){
			parameters=new Bundle();
		}
		parameters.putString("to", FBUserID);
		 mFacebook.dialog(context, "feed", parameters, lidialogListener);
		
	}
	
	
	
	public static void PostOnFriendsWall(Activity activity,String userID,Bundle parameters,final Facebook.DialogListener lidialogListener){
		
		
		try{
			mFacebook.mAuthActivity=activity;
			// A null userID posts to "me/feed"; otherwise userID "42" posts to "42/feed".
			String response = mFacebook.request((userID==null)?"me"+"/feed":userID+"/feed",parameters, "POST");
			
			LiJSONObject jObj=new LiJSONObject(response);
			if(lidialogListener!=null){
				if(jObj.has("error")){
					Bundle b = new Bundle();
					b.putString("result", response);
					lidialogListener.onFacebookError(new FacebookError(response));
				}else{
					Bundle b = new Bundle();
					b.putString("result", response);
					lidialogListener.onComplete(b);
				}
			}
		}catch(Exception ex){
			if(lidialogListener!=null){
				lidialogListener.onFacebookError(new FacebookError(ex.getMessage()));
			}
		}
	
    
}

	@Override
	public void onLogout(LiRequestConst.RequestAction action) {
		// Acts only on LOGOUT_USER for users registered with Facebook. If logout throws, the clear
		// step is skipped and the session stays stored.
		if(currentUser.UserIsRegisteredFacebook && action==LiRequestConst.RequestAction.LOGOUT_USER){
		
			try {
				mFacebook.logout(cont);
				LiLogger.LogInfo(TAG, "Token Deleted");
				LiSessionStore.clear(cont);
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns null when no manager has been built with a valid key.
	 */
	public static Facebook GetFacebook(){
		return mFacebook;
	}


	 
}
