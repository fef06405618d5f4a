package renbedor.kit.FaceBook;

import android.app.Activity;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;

import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;

/**
 * 
 * Request that first obtains a Facebook token and then sends it
 * with the request to the server.
 *
 */
public class LiObjFacebookRequest extends LiObjRequest  implements LiFaceBookListener{

	
	String ClassName="";
	private Activity mActivity;
	
	


/**
 * Start from Kit ask for facebook Token
 * @param permission - Array of permissions to request from the user
 */
public void startFaceBookRequest(String[] permission) {
		
		// The inherited context is cast to Activity, so this overload works only when the request
		// was made from an Activity.
		startFaceBookRequest(permission, (Activity)cont);
		
	}

/**
 * Start from Kit asking for facebook Token
 * @param permission - Array of permissions to request from the user
 * @param act - the activity used for the Facebook authorization
 */
public void startFaceBookRequest(String[] permission, Activity act) {
		

		
		// Without a connection the callback gets a communication error and no token is asked for.
		if(!isOnline)
		{
			if(kFBcallBack!=null)
				kFBcallBack.onFBError(new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\n"+"User operation require Internet Connection"));
			
			return;
			
		}
		
		mActivity=act;
		
		

		
		// A null permission list becomes an empty array, so authorization asks for no extra
		// permissions.
		if(permission!=null)
			fbManager.permission=permission;
		else
			fbManager.permission=new String[0];
		
		// This request is the listener, so a received token comes back to OnTokenReceived.
		fbManager.getToken(Action, this, mActivity);


	}
/**
 * Adds the received Facebook token to the request and starts it
 * for Facebook login and Facebook friends requests
 */
public void OnTokenReceived(String Token,LiRequestConst.RequestAction action) {
	// Only login and friends requests send the token to the server; any other action drops it.
	switch (action) {
	case LOGIN_WITH_FB:
	case GET_FACEBOOK_FRIENDS:
			try {
					// The token must be added before startASync, because the request is sent with
					// its current parameters.
					addParametersArrayValue("FacebookAccessToken", Token);
					startASync();
				} catch (LiErrorHandler e) {
					
					e.printStackTrace();
				}
		
		break;
	default:
		break;
	}
	
}

/**
 * Facebook errors, dialog errors and cancellations are ignored here, so the request is never
 * started and no callback is told.
 */
@Override
public void onFacebookError(FacebookError e) {

	
}

@Override
public void onError(DialogError e) {

	
}

@Override
public void onCancel() {

	
}

	
}
