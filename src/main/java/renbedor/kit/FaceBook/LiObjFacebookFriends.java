package renbedor.kit.FaceBook;

import com.renbedor.User.User;

/**
 * Facebook Friends holds FB Name, FB ID and FB Image
 *
 */
public class LiObjFacebookFriends {

	public String mFacebookID;
	public String mFacebookName;
	public String mFacebookImage;
	
	/**
	 * Stays null until some caller fills it in; the constructor does not set it.
	 */
	public User user;

	/**
	 * The name comes first in the arguments, before the ID, unlike the field order.
	 */
	public LiObjFacebookFriends(String facebookName, String facebookId,	String facebookImage){
		mFacebookID=facebookId;
		mFacebookName=facebookName;
		mFacebookImage=facebookImage;
	}

}
