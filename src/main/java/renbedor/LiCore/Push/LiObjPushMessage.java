/*
 * Builds an outgoing push message on the device and sends it as an asynchronous SEND_PUSH request
 * under the class name kClassName. Callers fill in the alert text, sound, badge, tag object and
 * recipient user IDs through the setters and the chainable add methods. They then call sendAsync,
 * which serializes everything with getParametersArray and hands the JSON to a LiObjRequest. The
 * application ID and sender user ID are read when the JSON is built, not when fields are set.
 */
package renbedor.LiCore.Push;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import java.util.Iterator;
import java.util.List;

public final   class LiObjPushMessage {
	/**
	 * Keys written into the request JSON by getParametersArray; MsgContent carries the alert text
	 * and MsgUsers the recipient array.
	 */
	protected static final String MSG_ALERT_TAG = "MsgContent";
	protected static final String MSG_SOUND_TAG = "MsgSound";
	protected static final String	MSG_BADGE_TAG =	"MsgBadge";
	protected static final String 	MSG_TAG = "MsgTag";
	protected static final String 	MSG_APP = "MsgApp";
	protected static final String 	MSG_FROM_DEVICE =	"MsgFromDevice";
	protected static final String 	MSG_SENDER = "MsgSender";
	protected static final String 	MSG_USERS = "MsgUsers";
	/**
	 * User IDs collected by the add methods in insertion order; duplicates are kept.
	 */
	private LiJSONArray AppUserRecipientList;

	
	public String mMSG;
	public String mSound;
	public int mBadge = 0;
	public LiJSONObject mTag;

	
	public static String kClassName = "PUSH";
	
/**
 * Starts with empty text and sound, badge 0 and an empty tag, so getParametersArray writes no
 * nulls unless a setter stores one.
 */
public LiObjPushMessage()
{
	super();	
	mMSG ="";
	mBadge = 0;
	mSound = "";
	mTag = new LiJSONObject();
	AppUserRecipientList = new LiJSONArray();
	
}

	public String getMSG() {
		return mMSG;
	}

	public void setMSG(String msg) {
		this.mMSG = msg;
	}

	public String getSound() {
		return mSound;
	}

	public void setSound(String mSound) {
		this.mSound = mSound;
	}

	public int getBadge() {
		return mBadge;
	}

	public void setBadge(int mBadge) {
		this.mBadge = mBadge;
	}

	public LiJSONObject getTag() {
		return mTag;
	}

	/**
	 * Replaces the whole tag object, so tags added earlier through addTag are dropped; storing
	 * null here makes a later addTag throw NullPointerException.
	 */
	public void setTag(LiJSONObject mtag) {
		this.mTag = mtag;
	}

	public void addTag(String key, String value) throws  LiJSONException {
		
		this.mTag.put(key, value);
		
	}
	
	/**
	 * Returns this so calls chain, e.g. addReceipientUserIDList("a").addReceipientUserIDList("b")
	 * leaves recipients ["a","b"].
	 */
	public LiObjPushMessage addReceipientUserIDList(String userID)
	{
		this.AppUserRecipientList.put(userID);
		return this;
	}
	
	/**
	 * Appends each user's UserID in list order; a null list throws, and a null entry fails on its
	 * field access.
	 */
	public LiObjPushMessage addReceipients(List<User> users)
	{
		Iterator<User> iter = users.iterator();
		while(iter.hasNext())
		{
			this.AppUserRecipientList.put(iter.next().UserID);
		}
		
		
		return this;
		
	}
	
	/**
	 * Any LiJSONException from a put is rethrown as a LiErrorHandler with RESPONSE_ERROR, so
	 * callers handle one exception type; MsgFromDevice is always true.
	 */
	public LiJSONObject getParametersArray() throws LiErrorHandler {
		LiJSONObject json= new LiJSONObject();
		
		try {
			
			json.put(LiObjPushMessage.MSG_ALERT_TAG, this.getMSG());
			json.put(LiObjPushMessage.MSG_SOUND_TAG, this.getSound());
			json.put(LiObjPushMessage.MSG_BADGE_TAG, this.getBadge());
				
			json.put(LiObjPushMessage.MSG_TAG, this.getTag());
			json.put(LiObjPushMessage.MSG_APP, LiConfig.getApplicationId());
			json.put(LiObjPushMessage.MSG_FROM_DEVICE, true);
			json.put(LiObjPushMessage.MSG_SENDER, Renbedor.getRenbedorUserID());

			json.put(LiObjPushMessage.MSG_USERS, this.AppUserRecipientList);
			
			return json;
			
			
		} catch (LiJSONException e) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage());
		}
		
	}
	
	/**
	 * Parameters are built before the request starts; if that fails, a non-null callback gets
	 * onFailure and nothing is sent.
	 */
	public void sendAsync(LiCallbackPush liCallbackPush)
	{
		 LiObjRequest request = new LiObjRequest();
		 request.setAction(LiRequestConst.RequestAction.SEND_PUSH);
		 request.setClassName(kClassName);			 
		 request.setCallback(liCallbackPush);
		
		
		 try {

			request.setParametersArrayValue(this.getParametersArray());
		} catch (LiErrorHandler e) {

			if(liCallbackPush != null)
				liCallbackPush.onFailure(e);
			
			return;
		}
		 request.startASync();
		 
		 
	}
	
	
}
