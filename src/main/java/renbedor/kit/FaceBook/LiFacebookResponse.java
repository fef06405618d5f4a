/*
 * Callbacks that receive the Facebook login user, an error, or the friend list together with its
 * response.
 */
package renbedor.kit.FaceBook;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiRequestConst;

import com.renbedor.User.User;

import java.util.List;

public interface LiFacebookResponse {
	
	
	public void onFBLoginResponse(User item);
	public void onFBError(LiErrorHandler error);
	
	
	public void onGetFriendsResponse(LiRequestConst.LiObjResponse response, List<LiObjFacebookFriends> friends);
	



}
