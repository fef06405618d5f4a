package renbedor.LiCore.communication;

import android.database.Cursor;
import android.location.Location;

import renbedor.LiCore.ISO8601DateFormat;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.FaceBook.LiFacebookResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 
 * The LiRequestConst class extends LiCoreManager, and define flags, members and
 * hold inner class for the requests
 * 
 */
public class LiRequestConst extends LiCoreManager
{
	protected enum RegisterDevice {
		APP_TOKEN, APP_Device_User_ID, APP_Device_ID
	}
	
	
	public enum QueryKind {
		LOCAL, FULL, LITE, PAGER
	}
	
	
	protected class ActionResponse
	{
		/**
		 * -1 marks that no action kind has been assigned.
		 */
		int ActionKind = -1;
		String actionClass;
		LiJSONObject actionParams;
		LiErrorHandler ActionError;
	}
	
	public static class LiObjResponse
	{
		/**
		 * The list is created for every response, so it is empty but never null, even after the
		 * no-argument constructor.
		 */
		public List<ActionResponse> actionResponseList = new ArrayList<ActionResponse>();
		protected LiObjResponse()
		{}
		/**
		 * Fields not set by a constructor stay null, for example cursor, LiRespData and exception,
		 * except where that constructor assigns them.
		 */
		protected LiObjResponse(String className, RequestAction action, String LiRespMsg, RenbedorResponse LiRespType){
			this.className = className;
			this.action = action;
			this.LiRespType = LiRespType;
			this.LiRespMsg = LiRespMsg;
		}
		public LiField field;
		public String className;
		public RenbedorResponse LiRespType;
		public String LiRespMsg;
		public LiJSONObject LiRespData;
		public ISO8601DateFormat LiRespTime;
		public LiErrorHandler exception;
		public RequestAction action;
		public Cursor cursor;
		public Object addedObject;
		public String newObjID;
		
		protected LiObjResponse(int liRespType, String liRespMsg, LiJSONObject liRespData,
				ISO8601DateFormat liRespTime)
		{
			// fromInt maps the numeric response type to RenbedorResponse. Every int-taking
			// constructor goes through it, while the overloads that take an RenbedorResponse
			// store it directly.
			LiRespType = RenbedorResponse.fromInt(liRespType);
			LiRespMsg = liRespMsg;
			LiRespData = liRespData;
			LiRespTime = liRespTime;
		}
		
		protected LiObjResponse(int liRespType, String liRespMsg, LiJSONObject liRespData,
				LiErrorHandler e)
		{
			LiRespType = RenbedorResponse.fromInt(liRespType);
			LiRespMsg = liRespMsg;
			LiRespData = liRespData;
			exception = e;
		}
		
		protected LiObjResponse(int liRespType, String liRespMsg, LiErrorHandler e)
		{
			LiRespType = RenbedorResponse.fromInt(liRespType);
			LiRespMsg = liRespMsg;
			exception = e;
		}
		
		protected LiObjResponse(RenbedorResponse liRespType, String liRespMsg, Cursor curor)
		{
			LiRespType = liRespType;
			LiRespMsg = liRespMsg;
			cursor = curor;
		}

		protected LiObjResponse(RenbedorResponse liRespType, String liRespMsg, LiErrorHandler e)
		{
			LiRespType = liRespType;
			LiRespMsg = liRespMsg;
			exception = e;
		}

		protected LiObjResponse(int liRespType, String liRespMsg, LiJSONObject liRespData)
		{
			LiRespType = RenbedorResponse.fromInt(liRespType);
			LiRespMsg = liRespMsg;
			LiRespData = liRespData;
		}
		
		protected LiObjResponse(int liRespType, String liRespMsg,
				LiJSONObject liRespData, ISO8601DateFormat liRespTime,
				LiErrorHandler error) {
			LiRespType = RenbedorResponse.fromInt(liRespType);
			LiRespMsg = liRespMsg;
			LiRespData = liRespData;
			LiRespTime = liRespTime;
			exception = error;
		}
	}
	
	/**
	 * Just hold the type of the callback we like to get in OnComplete Function
	 * 
	 */
	public static interface RequestCallback
	{
		/**
		 * This callback returns the data queried from the server.
		 * @param ClassName
		 * @param response
		 */
		public void onCompleteGet(String ClassName,Cursor response);
		
		/**
		 * The callback returns an exception in case of failure.
		 * @param ClassName
		 * @param ex
		 */
		public void LiException(String ClassName, LiErrorHandler ex);
		
		/**
		 * Called when the action finished successfully, including the ID of the newly created object.
		 * @param ClassName
		 * @param response
		 */
		public void onCompleteAction(String ClassName, LiObjResponse response);
		
		public interface LiCallBackGetPromotion
		{
			public void onCompleteGetPromotion();
			public void onFailure(LiErrorHandler ex);
		}
		
		public interface GetVirtualGoodInventory
		{
			public void onCompleteGetInventory();
			public void onFailure(LiErrorHandler ex);
		}
		
		public interface GetStoreCallback
		{
			public void onCompleteGetStore();
			public void onFailure(LiErrorHandler exc);
		}
	}
	
	public static interface RegisterDeviceCallback{
		public void onSuccessfullResponse(LiObjResponse response);
		public void onFailureResponse(LiObjResponse response);
	}
	
	/**
	 * an enum to use for the sort order
	 * 
	 */
	public enum SortType {
		ASCESNDING, DESCENDING;
	}
	
	private String TAG = this.getClass().getSimpleName();
	/**
	 * The callback is static, so a single handler set through setConflictCallback applies to all
	 * requests, and the last call wins.
	 */
	private static LiCallback.LiCallbackConflict ConflictCallback;
	protected static final String NULL = "null";
	public static String UserFacebookID = "UserFacebookID";
	/**
	 * This holds the same text as UserFacebookID, so any lookup by either name reaches the same
	 * key.
	 */
	protected static String UserPassword = "UserFacebookID";
	public static String DistanceFromCurrent = "DistanceFromCurrent";
	/**
	 * This is Integer.MIN_VALUE.
	 */
	public static final int INT_MIN = -2147483648;
	/**
	 * This is the same integer converted to float. It is exactly representable because it equals
	 * -2 to the power 31. It is the most negative int, not Float.MIN_VALUE, which is the smallest
	 * positive float.
	 */
	public static final float FLT_MIN = -2147483648;
	Location locationToUpdate;
	/**
	 * DEFINE POS WORKING WITH
	 */
	protected static String POS = "POS";
	/**
	 * TAGS
	 * general
	 * 
	 */
	protected static final String GET_ACTION = "Get", ADD_ACTION = "Add",
			DELETE_ACTION = "Delete",
			UPDATE_ACTION = "Update";
	
	/**
	 * general parser
	 * 
	 */
	protected static final String LOGIN_ACTION = "Login";
	/**
	 * Several action constants share the text "Get" (GET_ACTION, GET_ARRAY_ACTION,
	 * GET_ALL_IN_RADIUS) and "Register" (REGISTER_DEVICE, REGISTER_APP_USER). The text alone
	 * therefore cannot tell these actions apart, and the RequestAction value is what separates
	 * them.
	 */
	protected static final String GET_ARRAY_ACTION = "Get";
	protected static final String REGISTER_DEVICE = "Register";
	
	/**
	 * file
	 * 
	 */
	protected static final String UPLOAD_FILE = "UploadFile";
	protected static final String DOWNLOAD_FILE = "Download File";
	
	/**
	 * users
	 * 
	 */
	protected static final String REGISTER_APP_USER = "Register";
	protected static final String UPDATE_APP_USER_USERNAME = "UpdateUserName";
	protected static final String UPDATE_APP_USER_PASSWORD = "UpdatePassword";
	protected static final String LOGOUT_APP_USER = "Logout";
	
	/**
	 * geo
	 * 
	 */
	protected static final String GET_ALL_IN_RADIUS = "Get";
	protected static final String UPDATE_POSITION = "UpdatePosition";
	
	/**
	 * facebook
	 * 
	 */
	protected static final String REGISTER_WITH_FB = "RegisterWithFacebook";
	protected static final String LOGIN_WITH_FB = "LoginWithFacebook";
	protected static final String GET_FACEBOOK_FRIENDS = "GetFacebookFriends";
	
	/**
	 * IAP
	 * 
	 */
	protected static final String INIT_IAP = "InitIAP";
	protected static final String EXTANDED_CLASS = "LiObjTransaction";
	protected static final String DO_LI_OBJ_TRANSACTION = "DoLiObjTransaction";
	/**
	 * Protected Parameters
	 * 
	 */
	protected Object addedObject;	
	/**
	 * Offline handling is on by default.
	 */
	protected boolean enableOffline = true;
	protected void setEnableOffline(boolean val)
	{
		enableOffline = val;
	}
	protected boolean updateLocalyAfterServerUpdate = false;
	/**
	 * POST PARAMETERS
	 * 
	 */
	protected static final String POST_RECORDID = "_id";
	private static final String POST_PARAMETERS_ARRAY = "ParametersArray";

	/**
	 * IAP
	 * 
	 */
	protected static final String POST_IAP_ACTION_DATA = "IapActionData";
	
	/**
	 * users
	 * 
	 */
	public static final String POST_USER_NAME = "UserName";
    public static final String POST_USER_PASS = "UserPassword";	
    public static final String POST_USER_NAME_NEW = "NewUserName";
    public static final String POST_USER_PASS_NEW = "NewUserPassword";
	
	/**
	 * amazon
	 * 
	 */
	protected static final String AWS_DATE = "AWS_DATE";
	protected static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
	protected static final String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";
	protected static final String AWS_SESSION_TOKEN = "AWS_SESSION_TOKEN";
	
	/**
	 * This holds the same text as APP_REQUEST_TIMESTAMP, so both constants name a single field.
	 */
	protected static final String POST_REQUEST_TIME_STAMP="RequestTimeStamp";

	private static final String DEVICE_NAME = "DeviceName";
	protected static final String DEVICE_MODEL = "DeviceModel";
	private static final String DEVICE_SEND_PUSH = "DeviceSendPush";
	protected static final String DEVICE_MULTI_TASKING = "DeviceMultitasking";
	private static final String DEVICE_SYSTEM_VERSION = "DeviceSystemVersion";
	protected static final String DEVICE_POS_LATITUDE = "DeviceLastPosLatitude";
	protected static final String DEVICE_POS_LOGTITUDE = "DeviceLastPosLongitude";

	private static final String DEVICE_PLATFORM = "DevicePlatform";
	private static final String DEVICE_SDK_VERSION = "DeviceSDKVersion";
	private static final String DEVICE_FRAMEWORK_VERSION = "DeviceFrameworkVersion";
	private static final String DEVICE_LANGUAGE = "DeviceLang";
	protected static final String DEVICE_IS_SIMULATOR = "DeviceIsSimulator";
	private static final String DEVICE_UDID = "DeviceUDID";
	private static final String DEVICE_TOKEN = "DeviceToken";
	protected static final String APP_REQUEST_TIMESTAMP="RequestTimeStamp";
	protected static final String APP_REQUEST_TOKEN="RequestToken";
	protected static final String APP_TOKEN_Response="AppToken";
	protected static final String APP_Device_User_ID_Response="AppDeviceUserID";
	
	protected static final String APP_Device_User_Name_Response="AppDeviceUserName";
	
	protected static final String APP_Device_ID_Response="AppDeviceID";
	protected static final String APP_USER_ID = "AppUserID";
	protected static final String APP_USER = "AppUser";
	
	
	/**
	 * The value here is the key text "CREATE_THUMBNAIL", which is distinct from the
	 * CREATE_THUMBNAIL constant below it ("CreateThumbnail").
	 */
	protected static final String BASE_64_STRING = "CREATE_THUMBNAIL";
	protected static final String FILE_TYPE = "FileType";
	
	protected static final String CREATE_THUMBNAIL="CreateThumbnail";
	/**
	 * TAG - WORK WITH TAGS!
	 * 
	 */
	protected static final String TAG_RESONSE_TYPE = "RenbedorResponseType";
	protected static final String TAG_RESONSE_MSG = "RenbedorResponseMessage";
	protected static final String TAG_RESONSE_DATA = "RenbedorResponseData";
	protected static final String TAG_APP_URL_STRING = "AppUrlString";
	protected static final String TAG_APP_SERVER_POS = "AppServerPos";
	protected static final String TAG_APP_USER_ARRAY = "AppUsersArray";
	protected static final String TAG_SENDER_APP_USER_ID = "SenderAppUserID";

	/**
	 * This is a static map shared by every request instance in the process, keyed by a string.
	 */
	protected static HashMap<String,LiObjRequestInner> asyncRequest = new HashMap<String,LiObjRequestInner>();
	
	/**
	 * DEFINE REQUEST ACTION
	 * 
	 */
	public enum RequestAction {
		NONE, //Indicates that no action needs to be peroformed.
		RETURN_TO_ONTLINE, //Indicates that the application switches to online mode.
		GET_ARRAY, //Indicates that the action is to get an array of objects from the server.
		GET_ACTION, //Indicates that the action is to get a specific object from the server.
		GET_ARRAY_IN_RADIUS, //Indicates that the action is to get an array of objects from the server, defined within a predefined radius.
		ADD_ACTION, //Indicates that the action is to add a new object to the server.
		DELETE_ACTION, //Indicates that the action is to delete an existing object on the server.
		UPDATE_ACTION, //Indicates that the action is to update an existing object on the server.
		UPLOAD_FILE, //Indicates that the action is to upload a file to the server.
		REGISTER_DEVICE, //Indicates that the action is to register the device to Renbedor's server.
		REGISTER_USER, //Indicates that the action is to register a new Renbedor user to the server.
		UPDATE_USER_USERNAME, //Indicates that the action is to update an existing Renbedor user's user name.
		UPDATE_USER_PASSWORD, //Indicates that the action is to update an existing Renbedor user's password.
		LOGOUT_USER, //Indicates that the action is to log an existing Renbedor user out of the application.
		FORGOT_PASSWORD, //Indicates that the action is to reset an existing Renbedor user's password and send a temporary password to the users e-mail address.
		UPDATE_DEVICE, //Indicates that the action is to update device information.
		LOGIN_USER, //Indicates that the action is to attempt to log in an existing Renbedor user to the application.
		UPDATE_POSITION, //Indicates that the action is to update the current position of the user on the server.
		LOGIN_WITH_FB, //Indicates that the action is to attempt to log in with a new or existing Facebook user.
		GET_FACEBOOK_FRIENDS, //Indicates that the action is to get a list of all of the Facebook friends of a certain user.
		GET_PROFILE_SETTING, //Indicates that the action is to attempt to get a "bring format" object, which can be customized in the Renbedor Control Panel.
		GET_PROFILE_DATA, //Indicates that the action is to get information from an existing Facebook account's "Profile" account of the currently logged-in Renbedor user for a profile object.
		UPDATE_PROFILE_DATA, //Indicates that the action is to get information from an existing Facebook account and merge this information with the "Profile" account of the currently logged-in Renbedor user for a profile object.
		DO_IAP_ACTION, 
		ADD_IAP_ACTION,
		UPDATE_IAP_ACTION,
		GET_STORE,
		GET_PROMOTION,
		GET_INVENTORY,
		UPDATE_INVENTORY,
		UPDATE_VIRTUAL_GOOD_DATA, SEND_PUSH, GET_AMAZON_CREDENTIAL, SEND_ANALYTICS,
	}
	
	
	/**
	 * members,
	 * Action Type, CallBack to be executed in onComplete etc.
	 * 
	 */
	protected RequestAction Action = RequestAction.NONE;
	
	protected Cursor cursor;
	
	/**
	 * -1 marks that no get request id has been set.
	 */
	protected int getRequestID = -1;
	
	protected LiObjResponse serverResponse;
	protected LiObjResponse localResponse;
	
	/**
	 * setRequestValues replaces this list with the caller's list rather than copying it, so later
	 * changes the caller makes to that list show up in the request.
	 */
	private List<NameValuePair> requestValues = new ArrayList<NameValuePair>();
	
	protected static String DbGetClassName = "DbGetClassName";
	protected static String DbGetParameters = "DbGetParameters";
	protected static String DbFKList = "DbFKList";
	protected static String DbGetKind = "DbGetKind";
	protected static String DbGetLastUpdate = "DbGetLastUpdate";
	protected LiFacebookResponse kFBcallBack;
	protected Object kCallBack;
	protected List<String> ids;
	
	/**
	 * This is false unless a subclass marks the request as one that writes data.
	 */
	protected boolean WriteAction = false;
	
	/**
	 * Requests default to FULL queries unless setGet chooses another kind.
	 */
	protected QueryKind queryKind = QueryKind.FULL;
	
	protected LiQuery query = null;
	
	/**
	 * This starts as an empty string, not null, so getStringParametersArray returns "" until it is
	 * set.
	 */
	private String paramatersArrayString = "";
	protected String getParamsArraySQL;
	protected LiJSONObject parametersArrayList;
	protected void setAction(RequestAction action)
	{
		Action = action;
	}
	
	protected static String getInitIap(){
		return INIT_IAP;
	}
	protected static String getDoLiObjTransaction(){
		return DO_LI_OBJ_TRANSACTION;
	}
	
	protected String getStringParametersArray(){
		return paramatersArrayString;
	}
	
	protected void setStringParametersArray(String params){
		paramatersArrayString = params;
	}
	
	protected void setGet(QueryKind type){
		queryKind = type;
	}
	
	protected final String LiRespType = "LiRespType";
	protected final String LiRespMsg = "LiRespMsg";
	protected final String LiRespData = "LiRespData";
	protected final String LiActionResp = "ActionResp";
	protected final String LiRespTime = "LiRespTime";
	
	/**
	 * This key marks date objects in JSON and is reached through getDatetag.
	 */
	private final static String DateTag = "$date";
	public final static String IDTag = "$oid"; 
	/**
	 * This key wraps a value in increaseOrDecrease to request an increment. A negative val gives a
	 * decrement.
	 */
	public final static String INCTag = "$inc";
	
	protected final String ActionRespID = "ActionRespID";
	protected final String ActionRespType = "ActionRespType";
	protected final String ActionRespMsg = "ActionRespMsg";
	protected final String ActionRespData = "ActionRespData";
	
	/**
	 * This holds the same text as POST_RECORDID.
	 */
	public final static String RenbedorID = "_id"; 
	

	
	
	/**
	 * This is false unless the request is marked as part of a batch.
	 */
	protected boolean batch = false;
	
	protected String kClassName = "";
	
	protected void setClassName(String className)
	{
		kClassName = className;
	}
	
	/**
	 * "0" is the default until setRecordID supplies the object to update or delete.
	 */
	protected String RecordID = "0";
	public String requestID;
	protected String filePath;	
	protected LiField LifieldName;
	
	/**
	 * set the recordId to update or delete
	 * 
	 * @param objectId
	 *            the id
	 * 
	 */
	protected void setRecordID(final String objectId)
	{
		RecordID = objectId;
	}
	
	/**
	 * set the query to request. All other LiQuery ovveriding methods use this
	 * method
	 * 
	 * @param query
	 *            the liQuery to use in the get*
	 * 
	 */
	protected void setQueryToRequest(final LiQuery query)
	{
		this.query = query;
	}
	/**
	 * This starts empty until setSignedData is called.
	 */
	private String SignedData = "";
	protected String fieldName;
	private static final String SP_UNIQUE_DEVICE_ID = "DEVICE_ID";
	private final static String SP_IS_TABLET = "isTablet";
	private final static String SP_LOCALIZED_LANG = "localizedLang";
	
	private static final String SP_RENBEDOR_USER_ID = "RENBEDOR_USER_ID";
	protected static final String SP_FACEBOOK_ID = "FACEBOOK_ID";
	protected static final String SP_FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
	
	private static final String SP_DEVICE_DID_REGISTERED = "DEVICE_DID_REGISTERED";
	private static final String SP_IS_NOT_FIRST_REGISTATION = "NOT_FIRST_REGISTATION";
	private static final String SP_FIRST_SESSION_FOR_DAY = "SP_FIRST_SESSION_FOR_DAY";
	
	private static final String SP_SESSION_DAY = "SP_SESSION_DAY";
	protected static final String SP_SESSION_START = "SP_SESSION_START";
	private static final String SP_SESSION_END = "SP_SESSION_END";
	private static final String SP_SESSION_UDID = "SP_SESSION_UDID";
	private static final String SP_SESSION_PAUSE_SUM = "SP_PAUSE_SUM";
	private static final String SP_GAME_PAUSE_SUM = "SP_GAME_PAUSE_SUM";
	private static final String SP_USER_MAIN_CURRENCY = "SP_USER_MAIN_CURRENCY";
	private static final String SP_USER_SECONDRY_CURRENCY = "SP_USER_SECONDRY_CURRENCY";
	private static final String SP_RENBEDOR_USER_NAME = "UserName";
	
	
    protected static final String RENBEDOR_USER_NAME = "UserName";
    protected static final String RENBEDOR_AUTH = "RENBEDOR_AUTH";
	
	
	
	protected static final String PUSH_REGISTRATION_ID = "PUSH_REGISTRATION_ID";
	protected static final String PUSH_NOTIFICATION_CLASS = "PUSH_NOTIFICATION_CLASS";
	
	private static final String PREFS_NAME = "RenbedorPrefFile";
	private static final String USER_PROFILE_PREFS = "UserProfilePrefFile";
	
	protected void increaseOrDecrease(String key, float val){
		try {
			// Each call replaces incrementedFields' entry for key with a fresh object holding the
			// single INCTag entry, so calling twice for the same key keeps only the last val, and
			// the two values are not summed. incrementedFields must already be assigned through
			// setIncrementedFields, because this method does not create it. A JSON error is only
			// printed and the field is left unchanged.
			incrementedFields.put(key, new LiJSONObject().put(INCTag, val));
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * add request id to gets/actions
	 * 
	 * @param reqID
	 *            the id
	 * 
	 */
	protected void setRequestID(final String reqID)
	{
		requestID = reqID;
	}
	
	/**
	 * the path of the file to add to the request
	 * 
	 * @param filePath
	 *            the file path
	 * 
	 */
	protected void setFilePath(final String filePath)
	{
		this.filePath = filePath;
	}
	
	/**
	 * the file field name in the class
	 * 
	 * @param fieldName
	 *            the field name which will be the file
	 * 
	 */
	protected void setFileFieldName(final String fieldName)
	{
		this.fieldName = fieldName;
	}
	
	/**
	 * the file field name in the class
	 * 
	 * @param fieldName
	 *            the field name which will be the file
	 * 
	 */
	protected void setFileFieldName(final LiField fieldName)
	{
		this.LifieldName = fieldName;
		// The LiField and its string form are kept together so that fieldName always matches
		// LifieldName after this call. A null argument fails on toString after LifieldName has
		// already been set to null.
		this.fieldName = fieldName.toString();
	}
	
	/**
	 * the fields to increment or decrement
	 * 
	 * @param incremented
	 *            the incremented fields
	 * 
	 */
	protected void setIncrementedFields(final LiJSONObject incremented)
	{
		// This replaces the whole object, so any entries added earlier through increaseOrDecrease
		// are dropped.
		incrementedFields = incremented;
	}
	/**
	 * the data received from parsing a json string to object
	 * 
	 * @param incremented
	 *            the received data
	 * 
	 */
	protected void setReceivedObject(final LiJSONObject incremented)
	{
		receivedFields = incremented;
	}
	
	
	protected LiJSONObject incrementedFields;
	protected LiJSONObject receivedFields;
	
	/**
	 * Get  parameters array
	 * 
	 */
	protected LiJSONObject getParametersArray(){
		return parametersArrayList;
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(LiField key, int val) throws LiErrorHandler {
		addParametersArrayValue(key.toString(), val);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(String key, int val) throws LiErrorHandler {
		try {
			// parametersArrayList is never created in this class, so every addParametersArrayValue
			// overload expects a subclass or caller to have assigned it first. A JSON failure is
			// rethrown as a LiErrorHandler of type RESPONSE_ERROR whose message is "Json Object
			// error" followed by the library message.
			parametersArrayList.put(key, val);
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
		}
	}
	
	protected void setParametersArrayValue(LiJSONObject obj) throws LiErrorHandler {
		// putAll merges into the existing parametersArrayList, so that object must already exist;
		// keys present in both are overwritten by the values in obj.
		parametersArrayList.putAll(obj);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(LiField key, renbedor.LiCore.LiLocation val) throws LiErrorHandler {
		addParametersArrayValue(key.toString(), val);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(String key, renbedor.LiCore.LiLocation val) throws LiErrorHandler {
		try {
			// A location is stored as a two-element array in longitude, latitude order, not
			// latitude first. For example, a point at latitude 32.1 and longitude 34.8 is sent as
			// [34.8, 32.1]. Swapping the two puts calls would silently move every stored position.
			LiJSONArray jarray = new LiJSONArray();
			jarray.put(val.getLongitude());
			jarray.put(val.getLatitude());
			parametersArrayList.put(key, jarray);
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
		}
	}

	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(LiField key, Object val) throws LiErrorHandler {
		addParametersArrayValue(key.toString(), val);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(String key, Object val) throws LiErrorHandler {
		try {
			parametersArrayList.put(key, val);
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
		}
	}

	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(LiField key, double val) throws LiErrorHandler {
		addParametersArrayValue(key.toString(), val);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(String key, double val) throws LiErrorHandler {
		try {
			parametersArrayList.put(key, val);
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
		}
	}


	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(LiField key, Boolean val) throws LiErrorHandler {
		addParametersArrayValue(key.toString(), val);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(String key, Boolean val) throws LiErrorHandler {
		try {
			parametersArrayList.put(key, val);
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
		}
	}


	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(LiField key, String val) throws LiErrorHandler {
		addParametersArrayValue(key.toString(), val);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(String key, String val) throws LiErrorHandler {
		try {
			parametersArrayList.put(key, val);
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
		}
	}


	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(LiField key, float val) throws LiErrorHandler {
		addParametersArrayValue(key.toString(), val);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(String key, float val) throws LiErrorHandler {
		try {
			parametersArrayList.put(key, val);
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
		}
	}


	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(LiField key, Date val) throws LiErrorHandler {
		addParametersArrayValue(key.toString(), val);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(String key, Date val) throws LiErrorHandler {
		try {
			// Dates are not stored as plain strings; they are stored as the object produced by
			// ISO8601DateFormat.getDateObject, so date values keep one shape whichever overload
			// adds them.
			parametersArrayList.put(key, new ISO8601DateFormat(val).getDateObject());
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
		}
	}


	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(LiField key, GregorianCalendar val) throws LiErrorHandler {
		addParametersArrayValue(key.toString(), val);
	}
	
	/**
	 * Add values to  parameters array
	 * 
	 */
	protected void addParametersArrayValue(String key, GregorianCalendar val) throws LiErrorHandler {
		try {
			// A calendar is reduced to its Date through getTime and then stored exactly like the
			// Date overload, so the calendar's own time zone setting does not travel with the
			// value.
			parametersArrayList.put(key, new ISO8601DateFormat(val.getTime()).getDateObject());
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Json Object error" + ex.getMessage());
		}
	}
	
	
	
	protected static final String BATCH = "batch";
	
	/**
	 * Texts of messages to be displayed or used
	 * 
	 */
	protected static final String MSG_ADD_OFFLINE = "Item was successfully ADDED to mobile DB";
	protected static final String MSG_UPDATE_OFFLINE = "Item was successfully UPDATED in mobile DB";
	protected static final String MSG_DELETE_OFFLINE = "Item was successfully DELETED from mobile DB";
	protected static final String MSG_UPDATE_INVENTORY = "Inventory updated";
	
	
	
	protected static String PERMISSION_INTERNET = "android.permission.INTERNET";
	protected static String PERMISSION_NETWORKSTATE = "android.permission.ACCESS_NETWORK_STATE";
	protected static String PERMISSION_ACCOUNTS = "android.permission.GET_ACCOUNTS";
	protected static String PERMISSION_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
	
	protected String getSignedData(){
		return SignedData;
	}
	
	protected void setSignedData(String signedData){
		SignedData = signedData;
	}
	
	protected List<NameValuePair> getRequestValues() {
		return requestValues;
	}
	
	protected void setRequestValues(List<NameValuePair> requestValues){
		this.requestValues = requestValues;
	}
	
	public static String getDeviceToken() {
		return DEVICE_TOKEN;
	}
	public static String getPrefsName() {
		return PREFS_NAME;
	}
	public static String getSpDeviceDidRegistered() {
		return SP_DEVICE_DID_REGISTERED;
	}
	/**
	 * Despite the "is" prefix, this returns the preference key name, not a boolean.
	 */
	public static String isNotFirstRegistration() {
		return SP_IS_NOT_FIRST_REGISTATION;
	}
	public static String getSpUniqueDeviceId() {
		return SP_UNIQUE_DEVICE_ID;
	}
	public static String getSpUserMainCurrency() {
		return SP_USER_MAIN_CURRENCY;
	}
	public static String getSpUserSecondryCurrency() {
		return SP_USER_SECONDRY_CURRENCY;
	}
	public static String getSpRenbedorUserId() {
		return SP_RENBEDOR_USER_ID;
	}
	public static String getSpRenbedorUserName() {
		return SP_RENBEDOR_USER_NAME;
	}
	
	public static void setConflictCallback(LiCallback.LiCallbackConflict conflictCallback) {
		// This is a static setter, so the callback replaces any handler set by any other instance.
		ConflictCallback = conflictCallback;
	}
	
	public static LiCallback.LiCallbackConflict getConflictCallback(){
		return ConflictCallback;
	}
	public static String getDatetag() {
		return DateTag;
	}
	public static String getSpSessionUdid() {
		return SP_SESSION_UDID;
	}
	public static String getSpSessionDay() {
		return SP_SESSION_DAY;
	}
	public static String getSpFirstSessionForDay() {
		return SP_FIRST_SESSION_FOR_DAY;
	}
	public static String getSpIsTablet() {
		return SP_IS_TABLET;
	}
	public static String getSpLocalizedLang() {
		return SP_LOCALIZED_LANG;
	}
	public static String getDeviceName() {
		return DEVICE_NAME;
	}
	public static String getDeviceUdid() {
		return DEVICE_UDID;
	}
	public static String getDeviceSendPush() {
		return DEVICE_SEND_PUSH;
	}
	public static String getDeviceSystemVersion() {
		return DEVICE_SYSTEM_VERSION;
	}
	public static String getDevicePlatform() {
		return DEVICE_PLATFORM;
	}
	public static String getDeviceSdkVersion() {
		return DEVICE_SDK_VERSION;
	}
	public static String getDeviceFrameworkVersion() {
		return DEVICE_FRAMEWORK_VERSION;
	}
	public static String getDeviceLanguage() {
		return DEVICE_LANGUAGE;
	}
	public static String getUserProfilePrefs() {
		return USER_PROFILE_PREFS;
	}
	
	public static String getSpSessionEnd() {
		return SP_SESSION_END;
	}
	
	public static String getSpSessionStart() {
		return SP_SESSION_START;
	}
	
	
	public static String getSpSessionPauseSum() {
		return SP_SESSION_PAUSE_SUM;
	}
	
	
	public static String getSpGamePauseSum() {
		return SP_GAME_PAUSE_SUM;
	}
	
	public static String getPostParametersArrayTag(){
		return POST_PARAMETERS_ARRAY;
	}
}
