package renbedor.kit.FaceBook;

import renbedor.LiCore.communication.LiRequestConst;

import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;

/**
 * Receives the Facebook token together with the requested action,
 * or the error or cancellation when no token could be obtained.
 *
 */
interface LiFaceBookListener {

	/**
	 * When token received from Facebook the response will return to this method
	 * @param token the received token
	 * @param action the action which user implemented
	 */
	public void OnTokenReceived(String token , LiRequestConst.RequestAction action);

	/**
	 * Called when Facebook returns an error instead of a token.
	 */
	public void onFacebookError(FacebookError e);

	/**
	 * Called when the authorization dialog itself fails.
	 */
	public void onError(DialogError e);

	/**
	 * Called when the user cancels the authorization dialog.
	 */
	public void onCancel();
}
