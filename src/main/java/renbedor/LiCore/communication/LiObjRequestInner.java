/*
 * Builds, signs, sends and interprets one request to the backend web services, and mirrors its
 * effects into the local database. A caller sets the action, class name and parameters, then calls
 * startSync or startASync. StartRequest turns parametersArrayList into form values and the string
 * that gets signed; makeConnection hashes that string into headers and posts to the address from
 * buildURL; postResponse and parseResponse route the reply to per-action parsers that update
 * database rows, shared preferences and the current user. Offline or local queries skip the
 * network and read or queue rows locally. The asynchronous path runs the same steps on an
 * AsyncTask and reports through a callback whose type depends on the action.
 */
package renbedor.LiCore.communication;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.ISO8601DateFormat;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiJson;
import renbedor.LiCore.LiLocation;
import renbedor.LiCore.LiLocationCallback;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.Push.LiCallbackPush;
import renbedor.LiCore.Push.LiObjPushMessage;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.promotion.sessions.ProfileDataData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBInsert;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.FaceBook.LiFacebookResponse;
import renbedor.kit.FaceBook.LiObjFacebookFriends;
import renbedor.kit.IAP.LiIAPmanagerInterface;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;
import com.renbedor.User.UserData;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class LiObjRequestInner extends LiRequestConst {

	/**
	 * Static and shared by every instance, but the constructor replaces it each time it runs, so
	 * every request uses the client built by the most recent construction.
	 */
	protected static HttpClient				httpClient	= null;

	private boolean							isFBAction	= false;
	/**
	 * Maps a requestID to the server ids listed in a get reply; parseGetsResponse adds the entry
	 * and DeleteUnlistedIds removes it.
	 */
	public static Map<String, ArrayList<String>>		IdsMap		= new HashMap<String, ArrayList<String>>();

	/**
	 * Generated S3 object name: generateUploadFileAmazonName sets it and doUpload uses it in the
	 * object key, so both must run on the same instance in that order.
	 */
	private String							fileName;

	/**
	 * Passed through to the paged local query in doGetLocaly when queryKind is PAGER.
	 */
	private Boolean							Pager		= true;
	/**
	 * Filled by parseFBResponse for GET_FACEBOOK_FRIENDS and handed to the Facebook callback in
	 * onPostExecute.
	 */
	public List<LiObjFacebookFriends>	friendsList;
	/**
	 * Row id returned by addFileToAction before an upload; postResponse deletes that row once
	 * UPLOAD_FILE succeeds.
	 */
	private long							actionID;

	private static String								TAG			= LiObjRequestInner.class.getSimpleName();

	/**
	 * The object must implement the callback type that onPostExecute casts to for the current
	 * action, for example RequestCallback for GET_ARRAY or LiCallback.LiCallbackUser for
	 * LOGIN_USER; a mismatched type makes that cast fail.
	 */
	public void setCallback(Object callback) {
		kCallBack = callback;
	}

	/**
	 * kFBcallBack receives the results of LOGIN_WITH_FB and GET_FACEBOOK_FRIENDS, and also of
	 * REGISTER_DEVICE and UPDATE_POSITION after their location callback has run.
	 */
	public void setFaceBookCallback(LiFacebookResponse callback) {
		kFBcallBack = callback;
	}

	/**
	 * Starts with empty parameters, an empty string payload and no form values, a fresh response
	 * holder and a FULL query kind, so a caller only has to set the action, class and parameters
	 * before starting.
	 */
	public LiObjRequestInner() {
		parametersArrayList = new LiJSONObject();
		setStringParametersArray("");
		setRequestValues(new ArrayList<NameValuePair>());
		// Concatenates the current epoch milliseconds and a random long, which may carry a minus
		// sign; the result keys IdsMap and the reset of queued action rows for this request.
		requestID = String.valueOf(new Date().getTime()) + String.valueOf(new Random().nextLong());
		ids = new ArrayList<String>();
		serverResponse = new LiObjResponse();
		queryKind = QueryKind.FULL;

		// The pool allows at most 100 connections and waits up to 60000 ms for a free one; the
		// scheme registry accepts plain http on port 80 and TLS on port 443.
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 100);
		ConnManagerParams.setTimeout(params, 60000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		httpClient = new DefaultHttpClient(cm, params);
	}

	/**
	 * Picks the service file from kClassName and the method from Action. Example: class IAP with
	 * DO_IAP_ACTION in sandbox gives the sandbox base, then serverVersion, then
	 * IapWebService.asmx/DoIapAction. Development mode uses the test base with no version segment.
	 * Actions outside the switch keep the preset address: the test ObjectWebService or
	 * UserWebService in development, the test ObjectWebService for other classes otherwise, and
	 * null for User outside development.
	 */
	protected String buildURL() {
		String enviorment;
		String classStr = "Object";
		if (kClassName.equals("User")) {
			classStr = "UserWebService.asmx";
		} else if (kClassName.equals("IAP")
				|| kClassName.equals("VirtualGood")
				|| kClassName.equals("IapAction")
				|| kClassName.equals("GET_STORE")) {
			classStr = "IapWebService.asmx";
		} else if (kClassName.equals("ProfileData") || kClassName.equals("ProfileSettings") || kClassName.equals("Promotion")) {
			classStr = "PromotionWebService.asmx";
		} else if (kClassName.equals("aws")) {
			classStr = "FilesWebService.asmx";
		} else if (kClassName.equals("AnAction")) {
			classStr = "AnalyticsWebService.asmx";
		} else if (kClassName.equals(LiObjPushMessage.kClassName)) {
			classStr = "PushWebService.asmx";
		} else {
			classStr = "ObjectWebService.asmx";
		}

		// The sandbox flag in LiConfig chooses between the sandbox and live bases, each followed
		// by the server version path segment.
		if (LiConfig.isSandbox()) {
			enviorment = "https://sandbox.renbedor.com/" + serverVersion + "/";
		} else {
			enviorment = "https://live.renbedor.com/" + serverVersion + "/";
		}

		if (isDevelopmentMode) {
			enviorment = "https://test.renbedor.com/";
		}

		String URL = null;
		if (isDevelopmentMode) {
			if (!kClassName.equals("User")) {
				URL = "https://test.renbedor.com/ObjectWebService.asmx";
			} else {
				URL = "https://test.renbedor.com/UserWebService.asmx";
			}
		} else if (!kClassName.equals("User")) {
			URL = "https://test.renbedor.com/ObjectWebService.asmx";
		}

		switch (Action) {

		case RETURN_TO_ONTLINE:
			URL = enviorment + classStr + "/UpdateDatabase";
			break;
		case GET_ARRAY:
		case GET_ACTION:
		case GET_ARRAY_IN_RADIUS:
			URL = enviorment + classStr + "/GetData";
			break;
		case ADD_ACTION:
		case DELETE_ACTION:
		case UPDATE_ACTION:
		case UPLOAD_FILE:
			// Marks the request as a write; startConnection reads this to reset the request's
			// queued action rows when the post fails, so buildURL has to run before
			// startConnection.
			WriteAction = true;
			URL = enviorment + classStr + "/UpdateDatabase";

			break;
		case REGISTER_DEVICE:
			URL = enviorment + classStr + "/RegisterDevice";
			break;
		case REGISTER_USER:
			URL = enviorment + classStr + "/RegisterUser";
			break;
		case UPDATE_USER_USERNAME:
			URL = enviorment + classStr + "/ChangeUserName";
			break;
		case UPDATE_USER_PASSWORD:
			URL = enviorment + classStr + "/ChangeUserPassword";
			break;
		case LOGOUT_USER:
			URL = enviorment + classStr + "/LogoutUser";
			break;
		case FORGOT_PASSWORD:
			URL = enviorment + classStr + "/ForgotPassword";
			break;
		case UPDATE_DEVICE:
			URL = enviorment + classStr + "/UpdateDevice";
			break;
		case LOGIN_USER:
			URL = enviorment + classStr + "/LoginUser";
			break;
		case UPDATE_POSITION:
			URL = enviorment + classStr + "/UpdateDatabase";
			break;
		case LOGIN_WITH_FB:
			URL = enviorment + classStr + "/LoginUserFacebook";
			break;
		case GET_FACEBOOK_FRIENDS:
			URL = enviorment + classStr + "/FindFriendsFacebook";
			break;
		case GET_PROFILE_SETTING:
			URL = enviorment + classStr + "/GetProfileSettings";
			break;
		case GET_PROFILE_DATA:
			URL = enviorment + classStr + "/GetProfileData";
			break;
		case UPDATE_PROFILE_DATA:
			URL = enviorment + classStr + "/UpdateProfileData";
			break;
		case DO_IAP_ACTION:
			URL = enviorment + classStr + "/DoIapAction";
			break;
		case GET_STORE:
			URL = enviorment + classStr + "/GetStore";
			break;
		case GET_PROMOTION:
			URL = enviorment + classStr + "/GetPromotion";
			break;
		case GET_INVENTORY:
			URL = enviorment + classStr + "/GetInventory";
			break;
		case UPDATE_VIRTUAL_GOOD_DATA:
			URL = enviorment + classStr + "/SaveForCurrentUser";
			break;
		case SEND_PUSH:
			URL = enviorment + classStr + "/SendMessage";
			break;
		case GET_AMAZON_CREDENTIAL:
			URL = enviorment + classStr + "/GetAmazonCredentials";
			break;
		case SEND_ANALYTICS:
			URL = enviorment + classStr + "/UpdateAnalytics";
			break;
		default:
			break;
		}
		return URL;
	}

	/**
	 * Runs the whole request on the calling thread: StartRequest fills the form values, then
	 * makeConnection posts and parses the reply. Offline it does not throw but returns
	 * serverResponse marked COMMUNICATION_ERROR with no data. An error from either step is stored
	 * on serverResponse.exception before being rethrown.
	 */
	public LiObjResponse startSync() throws LiErrorHandler {
		try {
			StartRequest();
			if (isOnline) {
				makeConnection();
			} else {
				serverResponse.action = Action;
				serverResponse.className = kClassName;
				serverResponse.LiRespType = RenbedorResponse.COMMUNICATION_ERROR;
				serverResponse.LiRespMsg = "No internet Connection";
				serverResponse.exception = new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR);
				serverResponse.LiRespData = null;
			}
		} catch (LiErrorHandler error) {
			serverResponse.exception = error;
			throw error;
		}
		return serverResponse;
	}

	/**
	 * Answers without the network. GET_ARRAY, GET_ACTION and GET_ARRAY_IN_RADIUS replace
	 * serverResponse with a success that holds the cursor from doGetLocaly; ADD_IAP_ACTION and
	 * UPDATE_IAP_ACTION go through StartRequest, which writes them locally. Any other action
	 * returns serverResponse with only its action set.
	 */
	public LiObjResponse doRequestLocaly() throws LiErrorHandler {
		{
			if (serverResponse == null)
				serverResponse = new LiObjResponse();
			serverResponse.action = Action;

			switch (Action) {
			case GET_ARRAY:
			case GET_ACTION:
				doGetLocaly(kClassName, false);
				serverResponse = new LiObjResponse(RenbedorResponse.RESPONSE_SUCCESSFUL, "Successful", cursor);
				break;
			case GET_ARRAY_IN_RADIUS:
				doGetLocaly(kClassName, false);
				serverResponse = new LiObjResponse(RenbedorResponse.RESPONSE_SUCCESSFUL, "Successful", cursor);
				break;
			case ADD_IAP_ACTION:
			{
				serverResponse = StartRequest();
			}
				break;
			case UPDATE_IAP_ACTION:
			{
				serverResponse = StartRequest();
			}
				break;
			}
			return serverResponse;
		}
	}

	/**
	 * Builds the WHERE text from the query filters, takes the ordering and geo filter, and queries
	 * the local table for the class into the shared cursor field. With no query the WHERE text
	 * stays empty and no ordering or geo filter applies. The PAGER branch reads the page and page
	 * size from query, so a paged request needs a query. The cursor is moved to its first row
	 * before callers read it.
	 */
	private void doGetLocaly(String kClassName, boolean isOnline) {

		String LiWhere = "";
		LiFilters filter = null;
		LiOrderBy orderBy = null;
		LiGeoFilter geoFilter = null;
		if (query != null) {
			filter = query.Lifilters;
			orderBy = query.getOrderBy();
			geoFilter = query.getGeoFilter();
			if (filter != null) {
				LiWhere = filter.toString();
			}
		}
		if (queryKind != null && queryKind.compareTo(QueryKind.PAGER) == 0)
			cursor = datasourceReader.getArrayByClassAndParamsArray(kClassName, LiWhere, orderBy, geoFilter, Pager, query.getPage(), query.getRecsPerPage());
		else
			cursor = datasourceReader.getArrayByClassAndParamsArray(kClassName, LiWhere, orderBy, geoFilter);

		cursor.moveToFirst();
		LiLogger.LogInfo(TAG, "Cursor row Count " + String.valueOf(cursor.getCount()));
	}

	/**
	 * The offline-aware builder is used only when offline support is on in the configuration and
	 * also enabled on this request; otherwise a single-record payload is built here.
	 */
	public List<NameValuePair> BuildWriteRequest() throws LiErrorHandler, LiJSONException {

		if (LiConfig.isSupportOffline() && enableOffline) {

			return LiRequestBuilder.BuildWriteRequest(this);
		}
		return buildWriteRequestDisableOffline();
	}

	/**
	 * Wraps the current parameters in one action record with action id -1, the class name, a date
	 * object whose value is 0, the online flag and a kind. DELETE and UPDATE first copy RecordID
	 * into parametersArrayList under the id column, changing the caller's parameters; any action
	 * other than ADD and DELETE is sent with the update kind. The array text is also stored as the
	 * string payload that makeConnection hashes, so the body and the ContentMD5 header describe
	 * the same data.
	 */
	private List<NameValuePair> buildWriteRequestDisableOffline() throws LiJSONException {
		List<NameValuePair> list = new ArrayList<>();
		LiJSONObject json = new LiJSONObject();
		json.put(LiCoreDBBuilder.COL_ACTION_ID, -1);
		json.put(LiCoreDBBuilder.COL_CLASS_NAME, kClassName);
		json.put(LiCoreDBBuilder.COL_LOCAL_DATE, new LiJSONObject().put(getDatetag(), 0));
		json.put(LiCoreDBBuilder.COL_IS_ONLINE, isOnline);
		if (Action == RequestAction.ADD_ACTION) {
			json.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, getParametersArray());
			json.put(LiCoreDBBuilder.COL_KIND, LiCoreDBmanager.ACTION_ADD);
		} else if (Action == RequestAction.DELETE_ACTION) {
			parametersArrayList.put(LiCoreDBBuilder.COL_ID, RecordID);
			json.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, getParametersArray());
			json.put(LiCoreDBBuilder.COL_KIND, LiCoreDBmanager.ACTION_DELETE);
		} else {
			if (Action == RequestAction.UPDATE_ACTION)
				parametersArrayList.put(LiCoreDBBuilder.COL_ID, RecordID);
			json.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, getParametersArray());
			json.put(LiCoreDBBuilder.COL_KIND, LiCoreDBmanager.ACTION_UPDATE);
		}
		list.add(new BasicNameValuePair("batch", Boolean.toString(batch)));
		LiJSONArray paramsArray = new LiJSONArray().put(json);
		list.add(new BasicNameValuePair(getPostParametersArrayTag(), paramsArray.toString()));
		setStringParametersArray(paramsArray.toString());
		return list;
	}

	/**
	 * Prepares the form values for the current action and, for writes, records the change locally
	 * first. Most branches return localResponse, which the async path copies into serverResponse.
	 * A LiJSONException from any branch becomes a RESPONSE_ERROR LiErrorHandler that is stored on
	 * localResponse and thrown. User operations throw COMMUNICATION_ERROR at once when offline.
	 */
	private LiObjResponse StartRequest() throws LiErrorHandler {
		try {
			switch (Action) {
			case GET_ARRAY:
			case GET_ACTION:
			case GET_ARRAY_IN_RADIUS:
			case GET_PROFILE_SETTING:
			case GET_PROFILE_DATA:
				// Local-only queries and offline calls add no form values; their data then comes
				// from the local database.
				if (queryKind != QueryKind.LOCAL && isOnline)
					setRequestValues(LiRequestBuilder.BuildGetRequest(this));
				return localResponse;
			// UPDATE_ACTION validates its fields and then falls through to the shared write path
			// below.
			case UPDATE_ACTION:
				LiRequestBuilder.validateUpdateActionFields(this);
			case ADD_ACTION:
			case DELETE_ACTION:
			case UPDATE_POSITION:
				// With offline support the write is stored locally before sending; without it, the
				// flag tells the async task to apply the change locally only after the server call
				// returns.
				if (LiConfig.isSupportOffline() && enableOffline)
					LiRequestBuilder.doWriteRequestOnLocal(this, true);
				else
					updateLocalyAfterServerUpdate = true;
				if (isOnline)
					setRequestValues(BuildWriteRequest());
				return localResponse;
			case UPDATE_PROFILE_DATA:
				// Profile data updates always use the single-record payload, even when offline
				// support is on, and are built whether or not the device is online.
				setRequestValues(buildWriteRequestDisableOffline());
				return localResponse;

			case UPLOAD_FILE:
				// Uploads build nothing here; HandleUploadFile does the work from the async task.
				localResponse = serverResponse;
				return localResponse;
			case REGISTER_DEVICE: {
				// Sends the device parameters together with a default user's fields, stripped of
				// id, balances and registration flags, plus the foreign key list for the get.
				LiJSONObject DbGet = new LiJSONObject();
				LiJSONObject parameres = new LiJSONObject();
				parameres.put("Device", parametersArrayList);
				LiJSONObject userJson = new User().dictionaryRepresentation(false);
				userJson = removeUserFieldsFromRequest(userJson);
				parameres.put("User", userJson);

				DbGet.put(DbGetParameters, parameres);
				DbGet.put(DbFKList, LiRequestBuilder.GetForeignKeysForGetRequest(this));
				setStringParametersArray(DbGet.toString());
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
				return localResponse;
			}
			case REGISTER_USER: {
				if (!isOnline) {
					throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
				}
				// tempUser is a default user with its server-owned fields removed; the request's
				// own copy of those fields is removed too before the loop below compares the keys
				// the two share.
				hashPassword();
				LiJSONObject tempUser = new User().dictionaryRepresentation(false);
				tempUser = removeUserFieldsFromRequest(tempUser);
				Iterator<String> keys = tempUser.keys();
				removeUserFieldsFromRequest();
				// Only send the fields that differ from a default user
				while (keys.hasNext()) {
					String key = keys.next();
					if (!parametersArrayList.has(key))
						continue;
					// Arrays and objects are compared by their JSON text and scalars by equals;
					// for example a key holding 5 in both is dropped, while 7 against a default of
					// 5 is kept and sent.
					if (tempUser.get(key) instanceof LiJSONArray) {
						if (tempUser.getJSONArray(key).toString().equals(parametersArrayList.getJSONArray(key).toString()))
							parametersArrayList.remove(key);
					} else if (tempUser.get(key) instanceof LiJSONObject) {
						if (tempUser.getJSONObject(key).toString().equals(parametersArrayList.getJSONObject(key).toString()))
							parametersArrayList.remove(key);
					} else if (tempUser.get(key).equals(parametersArrayList.get(key)))
						parametersArrayList.remove(key);
				}
				// The current user's id is added after the pruning so it is always part of the
				// body.
				parametersArrayList.put("_id", currentUser.UserID);
				LiJSONObject DbGet = new LiJSONObject();
				DbGet.put(DbGetParameters, parametersArrayList);
				DbGet.put(DbFKList, LiRequestBuilder.GetForeignKeysForGetRequest(this));
				setStringParametersArray(DbGet.toString());
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
				return localResponse;
			}
			case UPDATE_USER_USERNAME:
				if (!isOnline) {
					throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
				}
				// A username change strips server-owned fields and hashes any password, then falls
				// through to FORGOT_PASSWORD, which sends the remaining parameters as a plain JSON
				// object.
				removeUserFieldsFromRequest();
				hashPassword();
			case FORGOT_PASSWORD:
				if (!isOnline) {
					throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
				}
				setStringParametersArray(parametersArrayList.toString());
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
				break;
			case UPDATE_USER_PASSWORD:
				if (!isOnline) {
					throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
				}
				hashPassword();
				// A password change sends the current UserName and UserID alongside the hashed old
				// and new passwords.
				parametersArrayList.put("UserName", LiCoreManager.currentUser.UserName);
				parametersArrayList.put("_id", currentUser.UserID);
				removeUserFieldsFromRequest();
				setStringParametersArray(parametersArrayList.toString());
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
				break;
			case LOGOUT_USER: {
				if (!isOnline) {
					throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
				}
				LiJSONObject DbGet = new LiJSONObject();
				LiJSONObject parameres = new LiJSONObject();
				parameres.put("_id", currentUser.UserID);
				// Logout sends the user id, the device information and a stripped default user
				// inside the parameters wrapper, together with the foreign key list.
				parameres.put("Device", AddDeviceInformationToRequest());
				LiJSONObject user = new User().dictionaryRepresentation(false);
				user = removeUserFieldsFromRequest(user);
				parameres.put("User", user);

				DbGet.put(DbGetParameters, parameres);
				DbGet.put(DbFKList, LiRequestBuilder.GetForeignKeysForGetRequest(this));
				setStringParametersArray(DbGet.toString());
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));

				// For Facebook-registered users the logout listeners are told before the request
				// is sent; postResponse notifies the listeners again after any successful logout
				// reply.
				if (isOnline && currentUser.UserIsRegisteredFacebook) {
					if (mLogoutCallBackLists != null) {
						Iterator<LiInitializerCallbacks.LiCallBackLogout> iter = mLogoutCallBackLists.iterator();
						while (iter.hasNext()) {
							(iter.next()).onLogout(Action);
						}
					}
				}

			}
				break;
			case UPDATE_DEVICE:
				setStringParametersArray(parametersArrayList.toString());
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
				break;
			case LOGIN_USER:
				if (!isOnline) {
					throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
				}
				// Login is only allowed from an anonymous user; a user already registered by
				// password or Facebook gets User_ALREADY_REGISTERED and must log out first.
				if (!LiCoreManager.currentUser.UserIsRegistered && !LiCoreManager.currentUser.UserIsRegisteredFacebook) {
					hashPassword();

					parametersArrayList.put("_id", currentUser.UserID);
					removeUserFieldsFromRequest();
					LiJSONObject DbGet = new LiJSONObject();
					LiJSONObject parameres = new LiJSONObject();
					parameres.put("Device", AddDeviceInformationToRequest());
					parameres.put("User", parametersArrayList);

					DbGet.put(DbGetParameters, parameres);
					DbGet.put(DbFKList, LiRequestBuilder.GetForeignKeysForGetRequest(this));
					setStringParametersArray(DbGet.toString());
					getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
				} else
					throw new LiErrorHandler(RenbedorResponse.User_ALREADY_REGISTERED, "Can't Login, User Is Already Registered. Logout First.");
				break;
			case LOGIN_WITH_FB: {
				if (!isOnline) {
					throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
				}
				LiJSONObject DbGet = new LiJSONObject();
				LiJSONObject parameres = new LiJSONObject();
				parameres.put("Device", AddDeviceInformationToRequest());
				// Facebook login hashes nothing: the caller's Facebook parameters go as the User
				// object with the current id added.
				parametersArrayList.put("_id", currentUser.UserID);
				parameres.put("User", parametersArrayList);

				DbGet.put(DbGetParameters, parameres);
				DbGet.put(DbFKList, LiRequestBuilder.GetForeignKeysForGetRequest(this));
				setStringParametersArray(DbGet.toString());
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
			}
				break;
			case GET_FACEBOOK_FRIENDS: {
				if (!isOnline) {
					throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "No Interent connection.\nUser operation require Internet Connection");
				}
				isFBAction = true;
				// The friend lookup sends the caller's parameters plus the current user id as a
				// plain JSON object.
				parametersArrayList.put("_id", currentUser.UserID);
				setStringParametersArray(parametersArrayList.toString());
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
			}
				break;
			case DO_IAP_ACTION: {
				// The IAP body reuses whatever string payload the caller set and adds the signed
				// purchase data as a second form field; only the first is covered by the
				// ContentMD5 hash.
				getRequestValues().add(new BasicNameValuePair(LiRequestConst.getPostParametersArrayTag(), getStringParametersArray()));
				getRequestValues().add(new BasicNameValuePair("IapActionData", getSignedData()));
				return localResponse;
			}
			case GET_STORE:
			case GET_PROMOTION:
			case GET_INVENTORY: {
				// Store, promotion and inventory fetches always answer with a fresh successful
				// localResponse; the form values are built only when online.
				if (isOnline)
					setRequestValues(LiRequestBuilder.BuildGetInitStoreRequest(this));
				localResponse = new LiObjResponse();
				localResponse.LiRespType = RenbedorResponse.RESPONSE_SUCCESSFUL;
				return localResponse;
			}
			case ADD_IAP_ACTION:
			case UPDATE_IAP_ACTION:
			case UPDATE_INVENTORY:
			case UPDATE_VIRTUAL_GOOD_DATA:
				// IAP writes, inventory and virtual good updates are always stored locally first,
				// whatever the offline settings, and are then built for sending when online.
				LiRequestBuilder.doWriteRequestOnLocal(this, true);
				if (isOnline)
					setRequestValues(BuildWriteRequest());
				return localResponse;
			case SEND_PUSH: {
				// Push bodies are the raw parameter object, and the same text is kept as the
				// string payload for signing.
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), parametersArrayList.toString()));
				setStringParametersArray(parametersArrayList.toString());
			}
				break;
			case GET_AMAZON_CREDENTIAL: {
				// The credential request adds no parameters of its own; it posts whatever string
				// payload is set.
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
			}
				break;
			case SEND_ANALYTICS: {
				setStringParametersArray(getStringParametersArray().toString());
				getRequestValues().add(new BasicNameValuePair(getPostParametersArrayTag(), getStringParametersArray()));
			}
				break;
			default:
				break;
			}
			return localResponse;
		} catch (LiJSONException e) {
			// If no localResponse exists yet a new error response is made; otherwise only its
			// exception is replaced and its other state is kept.
			if (localResponse == null)
				localResponse = new LiObjResponse(RenbedorResponse.toInt(RenbedorResponse.RESPONSE_ERROR), "Failed to acquire Database writer " + e.getMessage(),
						new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed to acquire Database writer ", e));
			else
				localResponse.exception = new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed to acquire Database writer ", e);
			throw localResponse.exception;
		}
	}

	/**
	 * Removes the id, both currency balances and both registration flags from the given object and
	 * returns that same object, so these values are never part of a request body built from it.
	 */
	private LiJSONObject removeUserFieldsFromRequest(LiJSONObject jObj) {

		jObj.remove(UserData.LiFieldUser.UserID);

		jObj.remove(UserData.LiFieldUser.UserMainCurrencyBalance);

		jObj.remove(UserData.LiFieldUser.UserSecondaryCurrencyBalance);

		jObj.remove(UserData.LiFieldUser.UserIsRegistered);

		jObj.remove(UserData.LiFieldUser.UserIsRegisteredFacebook);
		return jObj;
	}

	/**
	 * Applies the same stripping to parametersArrayList, replacing the field with the result.
	 */
	private void removeUserFieldsFromRequest() {
		parametersArrayList = removeUserFieldsFromRequest(parametersArrayList);
	}

	/**
	 * Replaces NewUserPassword and UserPassword, when present, by their MD5 text; absent keys are
	 * left alone. Each call hashes the current value again, so it must run only once per request.
	 * Hashing or JSON failures become RESPONSE_ERROR.
	 */
	private void hashPassword() throws LiErrorHandler {
		try {
			String password = "";
			if (parametersArrayList.has("NewUserPassword")) {
				password = (String) parametersArrayList.remove("NewUserPassword");
				password = LiCryptography.MD5(password);
				parametersArrayList.put("NewUserPassword", password);
			}
			if (parametersArrayList.has("UserPassword")) {
				password = (String) parametersArrayList.remove("UserPassword");
				password = LiCryptography.MD5(password);
				parametersArrayList.put("UserPassword", password);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "failed crypting password");
		} catch (LiJSONException e) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "failed crypting password");
		}

	}

	/**
	 * Signs and posts the prepared request. ContentMD5 is the MD5 of the string payload, and
	 * Authorization is the SHA1 of that MD5, the timestamp, the device id and the application id
	 * concatenated in that order. The form values, not the hashed string, make up the UTF-8 body.
	 * Hashing and encoding failures become INVALID_RESPONSE_VALUES.
	 */
	public void makeConnection() throws LiErrorHandler {
		HttpPost post = null;
		String autorization, MD5result;
		String TimeStamp = LiUtility.convertDateToString(new Date());
		try {
			MD5result = LiCryptography.MD5(getStringParametersArray());
			autorization = LiCryptography.HashSHA1(MD5result + TimeStamp + Renbedor.getDeviceUID() + Renbedor.getApplicationID());
			// buildURL also sets WriteAction, which startConnection reads, so the address must be
			// built before sending.
			post = addHeaderToRequest(buildURL(), TimeStamp, MD5result, autorization);

		} catch (InvalidKeyException e1) {
			throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "invalid Key Exception", e1);
		} catch (NoSuchAlgorithmException e1) {
			throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "No Such Algorithm Exception", e1);
		} catch (UnsupportedEncodingException e1) {
			throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Unsupported Encoding Exception", e1);
		}
		try {
			LiLogger.LogDebug(TAG + " Request params", getRequestValues().toString());
			post.setEntity(new UrlEncodedFormEntity(getRequestValues(), "UTF-8"));
			startConnection(post);
		} catch (UnsupportedEncodingException e) {
			throw new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Unsupported Encoding Exception", e);
		}
	}

	/**
	 * Adds identity and signature headers plus five profile headers read from userProfileData,
	 * which therefore has to be loaded before any request is made. Spend profile, use profile,
	 * gender and age are sent as their string forms; country is sent as stored. The identity
	 * headers are logged only when the debug flag in LiConfig is on.
	 */
	protected HttpPost addHeaderToRequest(String uri, String TimeStamp, String MD5result, String autorization) {
		HttpPost post = new HttpPost(uri);
		post.addHeader("AppDeviceID", Renbedor.getDeviceUID());
		post.addHeader("RequestDate", TimeStamp);
		post.addHeader("Authorization", autorization);
		post.addHeader("ContentMD5", MD5result);
		post.addHeader("AppID", Renbedor.getApplicationID());
		post.addHeader("SP", String.valueOf(userProfileData.ProfileDataSpendProfile));
		post.addHeader("UP", String.valueOf(userProfileData.ProfileDataUseProfile));
		post.addHeader("GE", String.valueOf(userProfileData.ProfileDataGender));
		post.addHeader("CO", userProfileData.ProfileDataCountry);
		post.addHeader("AG", String.valueOf(userProfileData.ProfileDataAge));

		if (LiConfig.isEnableRenbedorDebug()) {
			LiLogger.LogDebug("Headers: AppDeviceID ", Renbedor.getDeviceUID());
			LiLogger.LogDebug("Headers: RequestDate ", TimeStamp);
			LiLogger.LogDebug("Headers: Authorization ", autorization);
			LiLogger.LogDebug("Headers: ContentMD5 ", MD5result);
			LiLogger.LogDebug("Headers: AppID ", Renbedor.getApplicationID());
		}
		return post;
	}

	/**
	 * Executes the post, reads the body as text and passes it through LiJson.removeXMLfromResult
	 * before postResponse parses it as JSON. Offline it sends nothing, resets this request's
	 * queued actions and lets postResponse run on a null result. Protocol, IO and JSON failures
	 * reset queued actions only for writes and map to RESPONSE_ERROR, COMMUNICATION_ERROR and
	 * INPUT_VALUES_ERROR respectively.
	 */
	protected void startConnection(HttpPost post) throws LiErrorHandler {
		final HttpContext httpContext = new BasicHttpContext();
		String result = null;
		final int TIMEOUT_TOLERANCE = 5000;
		HttpResponse response = null;
		try {
			LiLogger.LogDebug(TAG, "Start " + Action.name() + " Request");
			if (isOnline) {
				response = httpClient.execute(post, httpContext);
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);
				result = LiJson.removeXMLfromResult(result);
			} else {
				resetActionRequestID();
			}
			postResponse(result, post, isOnline);
		} catch (ClientProtocolException e) {
			if (WriteAction) {
				resetActionRequestID();
			}
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Protocol Exception", e);
		} catch (IOException e) {
			if (WriteAction) {
				resetActionRequestID();
			}
			throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Server Unavailable", e);
		} catch (LiJSONException e) {
			if (WriteAction) {
				resetActionRequestID();
			}
			throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Unable to parse Json Response", e);
		}

	}

	/**
	 * Calls resetRequestID for this requestID on the IapAction table for DO_IAP_ACTION and on the
	 * action table otherwise, then logs the count it returned.
	 */
	private void resetActionRequestID() {
		int count;
		if (Action == RequestAction.DO_IAP_ACTION) {
			count = datasourceWriter.resetRequestID(requestID, "IapAction");
		} else {
			count = datasourceWriter.resetRequestID(requestID, LiCoreDBBuilder.TABLE_ACTION);

		}
		LiLogger.LogWarning(TAG + " AMOUNT OF RESETED ACTION ID", String.valueOf(count));
	}

	/**
	 * Parses the first element of the JSON array reply into the common envelope, then runs the
	 * per-action handler only when the envelope reports success; any other type throws
	 * serverResponse.exception. A reply that is not a JSON array throws RESPONSE_ERROR carrying
	 * the raw text. Offline, result is null and serverResponse is kept as it was, and gets are
	 * answered by doGetLocaly.
	 */
	private void postResponse(String result, HttpPost post, boolean isOnline) throws LiErrorHandler, LiJSONException {

		LiJSONObject jObject = null;
		if (result != null) {
			LiLogger.LogDebug(TAG + " postResponse result of Action:" + Action.name(), " className: " + kClassName + " " + result);
			try {
				final LiJSONArray jsonArray = new LiJSONArray(result);
				jObject = jsonArray.getJSONObject(0);
			} catch (LiJSONException e) {
				throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed Parsing Servers Response. Resonse =  " + result);
			}
		}
		if (isOnline)
			serverResponse = parseResponse(jObject);
		if (serverResponse.LiRespType.compareTo(RenbedorResponse.RESPONSE_SUCCESSFUL) == 0) {
			switch (Action) {
			case RETURN_TO_ONTLINE:
				// Replays after reconnecting hand any collected action responses to the registered
				// conflict callback.
				parseActionResponse(jObject);
				if (getConflictCallback() != null && !serverResponse.actionResponseList.isEmpty())
					getConflictCallback().onReceivedConflict(serverResponse.actionResponseList);
				break;
			case GET_ARRAY:
			case GET_ACTION:
				if (isOnline)
					parseGetsResponse(jObject);
				else
					doGetLocaly(kClassName, false);
				break;
			case GET_ARRAY_IN_RADIUS:
				if (isOnline)
					parseGetsResponse(jObject);
				else
					doGetLocaly(kClassName, false);
				break;
			case ADD_ACTION:
			case DELETE_ACTION:
			case UPDATE_ACTION:
			case UPDATE_PROFILE_DATA: {
				if (isOnline) {
					parseActionResponse(jObject);
					// A single-record write that failed on the server throws its own error to the
					// caller instead of returning the envelope's success.
					if (serverResponse.actionResponseList.size() == 1 && serverResponse.actionResponseList.get(0).ActionError != null)
						throw serverResponse.actionResponseList.get(0).ActionError;
				}
			}
				break;
			case UPLOAD_FILE:
				// The action row created for the upload is removed once the server confirms the
				// write.
				datasourceWriter.deleteAction(String.valueOf(actionID));
				break;
			case REGISTER_DEVICE:
				if (isOnline) {
					if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
						// The reply carries User and ProfileData; the user's _id.$oid string
						// becomes newObjID, the username is saved to preferences and
						// parseUserResponse stores both and reloads the current user.
						LiJSONObject jUser = serverResponse.LiRespData.getJSONObject("User");
						LiJSONObject jProfile = serverResponse.LiRespData.getJSONObject("ProfileData");
						serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
						sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(), jUser.getString(UserData.LiFieldUser.UserName.toString()));
						parseUserResponse(jUser, jProfile);
						jUser = null;
					}
				} else
					throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
				break;

			case REGISTER_USER:
				if (isOnline) {
					if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
						LiJSONObject jUser = serverResponse.LiRespData.getJSONObject("User");
						LiJSONObject jProfile = serverResponse.LiRespData.getJSONObject("ProfileData");
						serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
						sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(), jUser.getString(UserData.LiFieldUser.UserName));
						parseUserResponse(jUser, jProfile);
						LiEventManager.checkEvent(LiEventManager.EventActions.USER_REGISTER);
					}
				} else
					throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
				break;
			case UPDATE_USER_USERNAME:
				if (isOnline) {
					if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
						// The new name is taken from the request's NewUserName, written into
						// LiRespData and the preferences, and the current user is rebuilt from
						// that data with no profile object.
						sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(), parametersArrayList.getString("NewUserName"));
						serverResponse.LiRespData.put(UserData.LiFieldUser.UserName.toString(), parametersArrayList.getString("NewUserName"));
						serverResponse.newObjID = currentUser.UserID;
						parseUserResponse(serverResponse.LiRespData, null);
					}
				} else
					throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
				break;
			case LOGOUT_USER:
				if (isOnline) {
					if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
						LiJSONObject jUser = serverResponse.LiRespData.getJSONObject("User");
						LiJSONObject jProfile = serverResponse.LiRespData.getJSONObject("ProfileData");
						serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
						// After logout the device token is removed and the profile preferences are
						// cleared, and the id and name of the user the server returned replace the
						// stored ones before the listeners and the logout event run.
						sharedPrefrences.removeFromSharedPref(LiRequestConst.getDeviceToken());
						sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(), jUser.getString(UserData.LiFieldUser.UserName.toString()));
						LiLogger.LogInfo(TAG + " LOGOUT", serverResponse.newObjID);
						sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserId(), serverResponse.newObjID);
						sharedPrefrences.clearValueToSharedPref(getUserProfilePrefs());
						parseUserResponse(jUser, jProfile);
						if (mLogoutCallBackLists != null) {
							Iterator<LiInitializerCallbacks.LiCallBackLogout> iter = mLogoutCallBackLists.iterator();
							while (iter.hasNext()) {
								(iter.next()).onLogout(Action);
							}
						}
						LiEventManager.checkEvent(LiEventManager.EventActions.USER_LOG_OUT);
					}
				} else
					throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);

				break;
			case LOGIN_USER:
			case LOGIN_WITH_FB:
				if (isOnline) {
					if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
						LiJSONObject jUser = serverResponse.LiRespData.getJSONObject("User");
						LiJSONObject jProfile = serverResponse.LiRespData.getJSONObject("ProfileData");
						serverResponse.newObjID = jUser.getJSONObject("_id").getString("$oid");
						// Login clears cached profile preferences before storing the new user's id
						// and name; Facebook logins also store FACEBOOK_ID, and the inventory is
						// fetched when IAP is enabled.
						sharedPrefrences.clearValueToSharedPref(getUserProfilePrefs());
						sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserName(), jUser.getString(UserData.LiFieldUser.UserName.toString()));
						LiLogger.LogDebug(TAG + "LOGIN", serverResponse.newObjID);
						sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserId(), serverResponse.newObjID);
						if (Action == RequestAction.LOGIN_WITH_FB) {
							sharedPrefrences.putStringValueToSharedPref("FACEBOOK_ID", jUser.getString("UserFacebookID"));
							serverResponse.action = Action;
						}
						parseUserResponse(jUser, jProfile);
						if (LiConfig.isEnableIAP())
							LiIAPmanagerInterface.GetCurrentUserInventory();
						LiEventManager.checkEvent(LiEventManager.EventActions.USER_LOG_IN);
					}
				} else
					throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);

				break;
			case GET_FACEBOOK_FRIENDS:
				if (isOnline) {
					parseFBResponse();
				} else
					throw new LiErrorHandler(serverResponse.LiRespType, serverResponse.LiRespMsg);
				break;
			case GET_PROFILE_SETTING:
			case GET_STORE:
			case GET_PROMOTION:
			case GET_INVENTORY:
				if (isOnline)
					parseGetsResponse(jObject);
				// Store-type gets return the localResponse prepared in StartRequest, not the
				// parsed envelope.
				serverResponse = localResponse;
				break;
			case GET_PROFILE_DATA:
				if (isOnline)
					parseGetsProfileDataResponse(jObject);
				break;
			case DO_IAP_ACTION:
				if (isOnline)
					parseIAPActionResponse(jObject);
				break;
			case GET_AMAZON_CREDENTIAL:
				// The temporary S3 credentials go into static fields for doUpload and are saved
				// with the reply time as AWS_DATE, which getCredentialAWS reads to decide whether
				// to ask again. Calling run() on the Thread executes on the calling thread, so the
				// preferences are written before this case ends.
				S3_ACCESS_KEY = serverResponse.LiRespData.getObject("AccessKeyId");
				S3_SECRET_KEY = serverResponse.LiRespData.getObject("SecretAccessKey");
				S3_SESSION_TOKEN = serverResponse.LiRespData.getObject("SessionToken");
				(new Thread(new Runnable() {
					public void run() {
						sharedPrefrences.putStringValueToSharedPref("AWS_ACCESS_KEY_ID", S3_ACCESS_KEY);
						sharedPrefrences.putStringValueToSharedPref("AWS_SECRET_ACCESS_KEY", S3_SECRET_KEY);
						sharedPrefrences.putStringValueToSharedPref("AWS_SESSION_TOKEN", S3_SESSION_TOKEN);
						sharedPrefrences.putStringValueToSharedPref("AWS_DATE", String.valueOf(serverResponse.LiRespTime.getTimeStamp()));
					}
				})).run();
				break;
			case SEND_ANALYTICS:
				break;
			default:
				break;
			}
		} else {
			throw serverResponse.exception;
		}
	}

	/**
	 * Reads LiRespType, LiRespMsg and LiRespTime in turn; the first one missing yields an
	 * INVALID_RESPONSE_VALUES response instead of an exception. Type 1 is the only success: it
	 * also needs LiRespData and takes newObjID from its _id.$oid when present. Any other type
	 * becomes a response with no data and a LiErrorHandler of that type.
	 */
	private LiObjResponse parseResponse(LiJSONObject response) {
		LiObjResponse responseObj;
		int renbedorResponseType = -1;
		String renbedorResponseMessage = "";
		try {
			renbedorResponseType = response.getInt("LiRespType");
		} catch (LiJSONException ex) {
			LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Invalid Response From Server");
			responseObj = new LiObjResponse(RenbedorResponse.INVALID_RESPONSE_VALUES, "Invalid LiRespType From Server", error);
			return responseObj;
		}
		try {
			renbedorResponseMessage = response.getString("LiRespMsg");
		} catch (LiJSONException ex) {
			LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Invalid Response From Server");
			responseObj = new LiObjResponse(renbedorResponseType, "Invalid LiRespMsg From Server", error);
			return responseObj;
		}
		ISO8601DateFormat date;
		try {
			// The time is read as a long stored under the date tag key inside the LiRespTime
			// object.
			date = new ISO8601DateFormat(response.getJSONObject("LiRespTime").getLong(getDatetag()));
		} catch (LiJSONException ex) {
			LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Invalid Response From Server");
			responseObj = new LiObjResponse(renbedorResponseType, "Invalid LiRespTime From Server", error);
			return responseObj;
		}
		LiJSONObject jObj = null;
		if (renbedorResponseType == 1) {
			try {
				jObj = response.getJSONObject("LiRespData");
			} catch (LiJSONException ex) {
				LiErrorHandler error = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Cant Parse LiRespData from Json\n" + response);
				responseObj = new LiObjResponse(renbedorResponseType, "Invalid Response From Server", error);
				return responseObj;
			}

			responseObj = new LiObjResponse(renbedorResponseType, renbedorResponseMessage, jObj, date);
			if (jObj.has("_id"))
				try {
					// A malformed id is ignored, leaving newObjID unset while the response still
					// counts as successful.
					responseObj.newObjID = jObj.getJSONObject("_id").getString("$oid");
				} catch (LiJSONException e) {
				}
			return responseObj;
		} else {
			LiErrorHandler error = new LiErrorHandler(RenbedorResponse.fromInt(renbedorResponseType), renbedorResponseMessage);
			return new LiObjResponse(renbedorResponseType, renbedorResponseMessage, null, date, error);
		}

	}

	/**
	 * Turns each FacebookFriends entry into a friend object; an entry that also carries a User has
	 * ProfileID and AT removed, is written or updated in the local User table and is read back as
	 * a User. An entry that fails to parse is skipped. A reply with no FacebookFriends array
	 * returns early, leaving friendsList empty and localResponse unchanged.
	 */
	private void parseFBResponse() throws LiErrorHandler {
		Cursor userCursor = null;
		User fbFriend = null;

		if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
			int length;
			LiJSONArray friendsArray = new LiJSONArray();
			friendsList = new ArrayList<>();
			try {
				friendsArray = serverResponse.LiRespData.getJSONArray("FacebookFriends");
			} catch (LiJSONException ex) {
				return;
			}
			length = friendsArray.length();
			for (int i = 0; i < length; i++) {
				try {
					fbFriend = null;
					LiJSONObject element = friendsArray.getJSONObject(i);

					String FBname = element.getObject("FacebookName");
					String FBID = element.getObject("FacebookID");
					String FBURL = element.getObject("FacebookPicture");

					LiObjFacebookFriends fb = new LiObjFacebookFriends(FBname, FBID, FBURL);
					if (element.has("User")) {
						LiJSONObject user = element.getJSONObject("User");

						if (user.has("ProfileID"))
							user.remove("ProfileID");
						if (user.has("AT"))
							user.remove("AT");

						userCursor = datasourceWriter.updateIfExistAndReturnCursor("User", user.getJSONObject(LiCoreDBBuilder.COL_ID).getString("$oid"), user);

						// An empty cursor leaves fb.user null for this friend.
						if (!userCursor.isAfterLast()) {
							fbFriend = new User(userCursor);
						}
						userCursor.close();
					}
					fb.user = fbFriend;
					this.friendsList.add(fb);
				} catch (LiJSONException e) {
				}
			}

			// Each cursor is closed inside the loop after use; this check covers the last one if
			// it is still open.
			if (userCursor != null && !userCursor.isClosed()) {
				userCursor.close();
			}
		}
		localResponse = serverResponse;
	}

	/**
	 * On a successful envelope, writes the user into the local User table, copies both currency
	 * balances to preferences, parses the profile and then reloads LiCoreManager.currentUser by
	 * newObjID. The insert must come before loadCurrentUser, which reads the row back from the
	 * table. A missing balance key leaves the stored balance as it was.
	 */
	private void parseUserResponse(final LiJSONObject jUser, final LiJSONObject jProfile) throws LiErrorHandler {
		if (serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
			try {
				if (jUser != null) {
					LiCoreDBInsert.InsertOrReplace("User", new LiJSONArray().put(jUser), Action);
				}
				if (jUser.has(UserData.LiFieldUser.UserMainCurrencyBalance)) {
					try {
						sharedPrefrences.putIntValueToSharedPref(LiRequestConst.getSpUserMainCurrency(), jUser.getInt(UserData.LiFieldUser.UserMainCurrencyBalance));
					} catch (LiJSONException e) {
						LiLogger.LogError(TAG + " parseUserResponse", "Error while updating User's balance " + jUser.toString());
					}
				}
				if (jUser.has(UserData.LiFieldUser.UserSecondaryCurrencyBalance)) {
					try {
						sharedPrefrences.putIntValueToSharedPref(LiRequestConst.getSpUserSecondryCurrency(), jUser.getInt(UserData.LiFieldUser.UserSecondaryCurrencyBalance));
					} catch (LiJSONException e) {
						LiLogger.LogError(TAG + " parseUserResponse", "Error while updating User's balance " + jUser.toString());
					}
				}
				(new Thread(new Runnable() {
					public void run() {
						try {
							if (jProfile != null) {
								parseGetsProfileDataResponse(jProfile);
							}
						} catch (LiJSONException e) {
							LiLogger.LogError(TAG + " parseUserResponse", "Error while updating ProfileData " + e.getMessage());
						} catch (LiErrorHandler e) {
							LiLogger.LogError(TAG + " parseUserResponse", "Error while updating ProfileData " + e.getMessage());
						}
					}
				})).run();
			} catch (LiJSONException e) {
				LiLogger.LogError(TAG + " parseUserResponse", "Error while updating ProfileData " + jProfile.toString());
			}
			loadCurrentUser(serverResponse.newObjID);
		}
		localResponse = serverResponse;
	}

	/**
	 * Applies a get reply to the local database. For GET_STORE, local rows missing from the four
	 * id lists are deleted; for other actions the class id list is collected into IdsMap. Every
	 * other key holds rows: keys other than the requested class are mapped to a class by the
	 * foreign key lookup, cached in fkMap so each is looked up once, and non-empty arrays are
	 * inserted or replaced. Gets then rerun the local query so the callback sees merged data, and
	 * the get table date is updated.
	 */
	public void parseGetsResponse(final LiJSONObject response) throws LiErrorHandler, LiJSONException {
		Thread t_ids = null;

		if (serverResponse.exception == null) {
			final LiJSONObject jObject = serverResponse.LiRespData;

			final ISO8601DateFormat date = serverResponse.LiRespTime;

			if (Action == RequestAction.GET_STORE) {
				deleteItemAccordingToGetsIdList("VirtualGoodCategory", jObject.getJsonArray("VirtualGoodCategoryIdList"));
				deleteItemAccordingToGetsIdList("VirtualGood", jObject.getJsonArray("VirtualGoodIdList"));
				deleteItemAccordingToGetsIdList("VirtualCurrency", jObject.getJsonArray("VirtualCurrencyIdList"));
				deleteItemAccordingToGetsIdList("Promotion", jObject.getJsonArray("PromotionIdList"));
			} else if(jObject.has(kClassName+"IdList"))
			{
				t_ids = new Thread(new Runnable() {
					public void run() {
						try {
							LiJSONArray jArray = jObject.getJsonArray(kClassName+"IdList");
							ArrayList<String> idList = new ArrayList<String>();
							int size = jArray.length();
							for (int i = 0; i < size; i++) {
								idList.add(jArray.getJSONObject(i).getJSONObject(LiCoreDBBuilder.COL_ID).getString("$oid"));
							}
							// Stored under this request's id until DeleteUnlistedIds removes the
							// entry.
							IdsMap.put(requestID, idList);
						} catch (LiJSONException e) {
							e.printStackTrace();
						}
					}
				});
				// run() executes the id collection on this thread, before the rows below are
				// processed.
				t_ids.run();
			}
			try {
				Iterator<String> keys = jObject.keys();
				HashMap<String, String> fkMap = new HashMap<String, String>();
				while (keys.hasNext()) {
					String key = keys.next();
					if(key.endsWith("IdList"))
						continue;
					LiJSONArray jArray = jObject.getJSONArray(key);
					// Store and promotion keys are used directly as class names; for other gets
					// only the requested class keeps its key unchanged.
					if (!key.equalsIgnoreCase(kClassName) && Action != RequestAction.GET_STORE && Action != RequestAction.GET_PROMOTION) {
						if (fkMap.containsKey(key)) {
							key = fkMap.get(key);
						} else {
							String temp = key;
							// Turns a field name of kClassName into the class whose rows the array
							// holds, and that class name is used for the insert.
							key = datasourceReader.getForiegnKeyClassByFieldName(key, kClassName);
							fkMap.put(temp, key);
						}
					}
					if (jArray.length() != 0)
						ProcessGetResponse(jArray, key, date);
				}
			} catch (LiJSONException e) {
				LiLogger.LogError(TAG + "parseGetsResponse", "Failed inserting data");
				e.printStackTrace();
			}

			LiFilters filter = null;
			if (query != null)
				filter = query.Lifilters;
			LiLogger.LogDebug(TAG, "Completed Updating Delta's, StartDoGetLocal");
			if (Action == RequestAction.GET_ARRAY || Action == RequestAction.GET_ACTION || Action == RequestAction.GET_ARRAY_IN_RADIUS) {
				doGetLocaly(kClassName, isOnline);
				serverResponse.cursor = cursor;
			}
			// Runs for every successful get handled here, including store, promotion, inventory
			// and profile settings.
			updateLastGetDate(date);
			if(t_ids != null && t_ids.isAlive())
			{
				try {
					t_ids.join();
				} catch (InterruptedException e) {
					LiLogger.LogError("error", "joinig idsList therad");
				}
			}
		}
	}

	/**
	 * Compares every local id of the class with the server's id list and deletes the missing ones
	 * through deleteAccordingToIdList. Ids that are null or "0" are never deleted.
	 */
	private void deleteItemAccordingToGetsIdList(String kClassName, LiJSONArray jArray) throws LiJSONException {
		Cursor cursor;
		String Statement = "";
		String base = kClassName + "ID In(";
		cursor = datasourceReader.rawQuery("select " + kClassName + "ID" + " from " + LiCoreDBBuilder.TABLE + kClassName, null);
		cursor.moveToFirst();
		List<String> idsToDelete = new ArrayList<String>();
		ArrayList<String> ids = new ArrayList<String>();
		int size = jArray.length();
		for (int i = 0; i < size; i++) {
			ids.add(jArray.getJSONObject(i).getJSONObject(LiCoreDBBuilder.COL_ID).getString("$oid"));
		}
		// Delete local rows missing from the server list, in batches of 30
		while (!cursor.isAfterLast()) {
			String ExistId = cursor.getString(0);
			if (!ids.contains(ExistId) && ExistId != null && !ExistId.equalsIgnoreCase("0")) {
				idsToDelete.add(ExistId);
				Statement += "?,";
				// Each batch binds one placeholder per id, so 65 stale ids give two deletes of 30
				// inside the loop and a final one of 5 after it.
				if (idsToDelete.size() == 30) {
					String[] IdArray = new String[30];
					idsToDelete.toArray(IdArray);
					deleteAccordingToIdList(kClassName, base + Statement.substring(0, Statement.length() - 1) + ")", IdArray);
					idsToDelete = new ArrayList<String>();
					Statement = "";
				}
			}
			cursor.moveToNext();
		}

		if (idsToDelete.size() > 0) {
			final String[] IdArray = new String[idsToDelete.size()];
			idsToDelete.toArray(IdArray);
			deleteAccordingToIdList(kClassName, base + Statement.substring(0, Statement.length() - 1) + ")", IdArray);
			idsToDelete = new ArrayList<String>();
			Statement = "";
		}
		cursor.close();
		cursor = null;
	}

	/**
	 * Deletes only for GET_ARRAY, GET_ACTION and GET_STORE; for other actions the rows stay in
	 * place.
	 */
	private void deleteAccordingToIdList(String kClassName, String InStatement, String[] ids) {

		if (Action == RequestAction.GET_ARRAY || Action == RequestAction.GET_ACTION || Action == RequestAction.GET_STORE)
			datasourceWriter.deleteIfNotInIdList(kClassName, InStatement, ids);
	}

	/**
	 * For the User class it builds the global profile from the given object, adds a HASH signature
	 * of its fields and saves it to the profile preferences. For ProfileData it uses LiRespData
	 * instead and also stores the purchase counter and the last purchased good and currency; the
	 * counter is written from the parsed profile and overwritten from the raw JSON when that key
	 * exists. Other classes only update the get table date, and nothing past the User path runs
	 * when serverResponse has an exception.
	 */
	public void parseGetsProfileDataResponse(LiJSONObject response) throws LiErrorHandler, LiJSONException {
		if (kClassName.equals("User")) {
			LiCoreManager.userProfileData = new ProfileData(response);
			LiJSONObject values = LiCoreManager.userProfileData.dictionaryRepresentation();
			String hash = LiCoreManager.GetSignature(values);
			values.put("HASH", hash);

			sharedPrefrences.putMapValueToSharedPref(values, LiRequestConst.getUserProfilePrefs());
			return;
		}
		if (serverResponse.exception == null) {
			final LiJSONObject jObject = serverResponse.LiRespData;
			final ISO8601DateFormat date = serverResponse.LiRespTime;
			if ("ProfileData".equals(kClassName)) {
				userProfileData = new ProfileData(jObject);
				LiJSONObject values = LiCoreManager.userProfileData.dictionaryRepresentation();
				String hash = LiCoreManager.GetSignature(values);
				values.put("HASH", hash);
				
				sharedPrefrences.putMapValueToSharedPref(values, LiRequestConst.getUserProfilePrefs());
				sharedPrefrences.putIntValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter.toString(), userProfileData.ProfileDataVGBuyCounter, LiRequestConst.getUserProfilePrefs());
				if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter)) {
					userProfileData.ProfileDataVGBuyCounter = userProfileData.ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter);
					sharedPrefrences.putIntValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter.toString(), userProfileData.ProfileDataVGBuyCounter, LiRequestConst.getUserProfilePrefs());
				}
				if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVG)) {
					userProfileData.ProfileDataLastPurchasedVG = userProfileData.ProfileDataJson.getString(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVG);
					sharedPrefrences.putStringValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVG.toString(), userProfileData.ProfileDataLastPurchasedVG, LiRequestConst.getUserProfilePrefs());
				}
				if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVC)) {
					userProfileData.ProfileDataLastPurchasedVC = userProfileData.ProfileDataJson.getString(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVC);
					sharedPrefrences.putStringValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVC.toString(), userProfileData.ProfileDataLastPurchasedVC, LiRequestConst.getUserProfilePrefs());
				}
			}
			else		
			{
				updateGetTableWithLastUpdateDate(date);
			}
		}
	}


	/**
	 * Records the reply time for this class in the get table and logs it.
	 */
	private void updateLastGetDate(ISO8601DateFormat date) {
		updateGetTableWithLastUpdateDate(date);
		LiLogger.LogDebug(TAG + " parseGetsResponse", "Get Table Updated" + date.toString());
	}

	/**
	 * Removes DbGetLastUpdate from parametersArrayList, then stores the remaining parameters text
	 * with the date under kClassName; the runnable copies the date and runs on the calling thread.
	 */
	public void updateGetTableWithLastUpdateDate(ISO8601DateFormat date) {
		new Runnable() {
			ISO8601DateFormat runnableDate;
			{
				runnableDate = date;
			}

			@Override
			public void run() {
				parametersArrayList.remove(DbGetLastUpdate);
				datasourceWriter.UpdateGetsTable(kClassName, parametersArrayList.toString(), runnableDate);
			}
		}.run();
	}

	/**
	 * Inventory rows go to the VirtualGood table whatever their key; other arrays go to the table
	 * of the resolved class.
	 */
	private void ProcessGetResponse(final LiJSONArray jArray, final String className, final ISO8601DateFormat LastUpdate) throws LiErrorHandler, LiJSONException {

		if (Action.compareTo(RequestAction.GET_INVENTORY) == 0) {
			LiCoreDBInsert.InsertOrReplace("VirtualGood", jArray, Action);
		} else {
			LiCoreDBInsert.InsertOrReplace(className, jArray, Action);
		}
	}

	/**
	 * Update Data According to Server response on action requests
	 */

	public void parseActionResponse(final LiJSONObject response) {
		// Walks the ActionResp array; a missing array adds one INVALID_RESPONSE_VALUES entry and
		// processes nothing. Each element goes to processActionResponse with isLast true only for
		// the final index, so only that entry replaces serverResponse on success. Results are kept
		// when they carry an error or a kind other than -1. The data comes from
		// serverResponse.LiRespData.
		LiJSONArray jArray = null;
		ActionResponse actionResp = null;
		int len = 0;
		if (serverResponse.exception == null) {
			try {
				jArray = serverResponse.LiRespData.getJsonArray("ActionResp");
				len = jArray.length();
			} catch (LiJSONException e) {
				actionResp = new ActionResponse();
				actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't parse Json Array LiActionResp\n" + serverResponse.LiRespData);
				serverResponse.actionResponseList.add(actionResp);
			}
			final ISO8601DateFormat date = serverResponse.LiRespTime;
			for (int i = 0; i < len; i++) {
				LiJSONObject jObj = new LiJSONObject();
				try {
					jObj = jArray.getJSONObject(i);
				} catch (LiJSONException e) {
					actionResp = new ActionResponse();
					actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't parse Json Object in JsonArray at position" + String.valueOf(i) + "\n" + jArray);
					serverResponse.actionResponseList.add(actionResp);
				}
				actionResp = processActionResponse(jObj, date, i == len - 1);
				if (actionResp != null && (actionResp.ActionKind != -1 || actionResp.ActionError != null))
					serverResponse.actionResponseList.add(actionResp);
			}
		}
	}

	/**
	 * Reads ActionRespID, ActionRespData and ActionRespType, returning an INVALID_RESPONSE_VALUES
	 * error on the first missing one. With offline support, type 1 removes the queued action and
	 * updates the local item with the reply time and server id; type 12 is a collision whose
	 * queued action comes back from deleteActionAndUpdateItem with its kind and class; other types
	 * remove the action and record an error. Without offline support, success copies the new id
	 * into RecordID, newObjID and the class id parameter.
	 */
	private ActionResponse processActionResponse(LiJSONObject jObject, ISO8601DateFormat date, boolean isLast) {
		ActionResponse actionResp = new ActionResponse();
		LiJSONObject jInnerObject = null;
		long Actionid = 0;
		int responseType = -1;
		try {
			Actionid = jObject.getInt("ActionRespID");
		} catch (LiJSONException e1) {
			actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't process received response, Error parsing ActionRespID\n" + jObject.toString());
			return actionResp;
		}
		try {
			jInnerObject = jObject.getJSONObject("ActionRespData");
		} catch (LiJSONException e) {
			actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't process received response, Error parsing ActionRespData\n" + jObject.toString());
			return actionResp;
		}
		try {
			responseType = jObject.getInt("ActionRespType");
		} catch (LiJSONException e1) {
			actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't process received response, Error parsing ActionRespType\n" + jObject.toString());
			return actionResp;
		}
		LiLogger.LogInfo(TAG, "responseType" + String.valueOf(responseType) + " jInnerObject" + jInnerObject.toString() + " Actionid" + String.valueOf(Actionid));
		if (enableOffline && LiConfig.isSupportOffline()) {
			String id = null;
			if (responseType == 1) {
				if (jInnerObject.has("_id")) {
					try {
						id = jInnerObject.getJSONObject("_id").getString("$oid");
					} catch (LiJSONException e) {
						actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't process received response, Error parsing Object Id\n" + jInnerObject.toString());
						return actionResp;
					}
					// The queued row is looked up first; if it is gone, nothing is updated and the
					// method goes on to return the plain result.
					Cursor cursor = datasourceReader.getActionById(Actionid);
					cursor.moveToFirst();
					if (!cursor.isAfterLast()) {

						datasourceWriter.deleteActionAndUpdateItem(Actionid, date.getTimeStamp(), id);

						if (isLast) {
							// Only the final entry replaces serverResponse here, so a batch
							// reports the outcome of its last action.
							serverResponse = new LiObjResponse(this.kClassName, Action, "Successful ", RenbedorResponse.RESPONSE_SUCCESSFUL);
							serverResponse.newObjID = id;
							serverResponse.addedObject = addedObject;
							LiLogger.LogDebug(TAG + " Server Response ClassName", serverResponse.className);
							LiLogger.LogDebug(TAG + " Server Response Resp Msg", serverResponse.LiRespMsg);

						}
						cursor.close();
						cursor = null;
						return actionResp;
					} else {
						cursor.close();
						cursor = null;
					}
				} else {
					// A reply without _id still clears the queued action, passing a null id.
					datasourceWriter.deleteActionAndUpdateItem(Actionid, date.getTimeStamp(), id);
					if (isLast) {
						serverResponse = new LiObjResponse(this.kClassName, Action, "Successful ", RenbedorResponse.RESPONSE_SUCCESSFUL);
						LiLogger.LogDebug(TAG + " Server Response ClassName", serverResponse.className);
						LiLogger.LogDebug(TAG + " Server Response Resp Msg", serverResponse.LiRespMsg);
					}
				}
			} else if (responseType == 12) {
				LiLogger.LogInfo(TAG, "Conflicted Actionid" + String.valueOf(Actionid));
				LiJSONObject collisedAction = datasourceWriter.deleteActionAndUpdateItem(Actionid, date.getTimeStamp(), id, true);
				if (isLast) {
					serverResponse = new LiObjResponse(this.kClassName, Action, "Collision Occured ", RenbedorResponse.COLLISION);
					serverResponse.LiRespData = collisedAction;
				}
				actionResp.ActionError = new LiErrorHandler(RenbedorResponse.COLLISION, "Collision Occured");
				actionResp.actionParams = collisedAction;
				try {
					actionResp.ActionKind = collisedAction.getInt(LiCoreDBBuilder.COL_KIND);
					actionResp.actionClass = collisedAction.getString(LiCoreDBBuilder.COL_CLASS_NAME);
				} catch (LiJSONException e) {
					LiLogger.LogError(TAG, "Collided action not found " + Actionid);
				}
				return actionResp;
			} else {

				datasourceWriter.deleteActionAndUpdateItem(Actionid, date.getTimeStamp(), id);
				// Error types replace serverResponse whatever their position, so a later
				// successful last entry can replace this error again.
				serverResponse = new LiObjResponse(this.kClassName, Action, "Response Error ", RenbedorResponse.fromInt(responseType));
				actionResp.ActionError = new LiErrorHandler(RenbedorResponse.fromInt(responseType));
			}
		} else {
			if (responseType == 1) {
				if (jInnerObject.has("_id")) {
					String id = "";
					try {
						id = jInnerObject.getJSONObject("_id").getString("$oid");
					} catch (LiJSONException e) {
						actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't process received response, Error parsing Object Id\n" + jInnerObject.toString());
						return actionResp;
					}
					try {
						RecordID = id;
						serverResponse.newObjID = id;
						serverResponse.addedObject = addedObject;
						addParametersArrayValue(kClassName+"ID", id);
					} catch (LiErrorHandler e) {
						e.printStackTrace();
					}
				}
			} else if (responseType == 12) {
				actionResp.ActionError = new LiErrorHandler(RenbedorResponse.COLLISION, "Collision Occured");
				return actionResp;
			} else {
				serverResponse = new LiObjResponse(this.kClassName, Action, "Response Error ", RenbedorResponse.fromInt(responseType));
				actionResp.ActionError = new LiErrorHandler(RenbedorResponse.fromInt(responseType));
			}
		}
		return actionResp;
	}

	/**
	 * Update Data According to Server response on action IAP requests
	 */

	public void parseIAPActionResponse(final LiJSONObject response) {
		// The same walk as parseActionResponse for IAP replies, but entries are kept only when
		// their kind is not -1, and processIapActionResponse returns null from the paths that
		// reach its end, so those add nothing.
		LiJSONArray jArray = null;
		ActionResponse actionResp = null;
		int len = 0;
		if (serverResponse.exception == null) {
			try {
				jArray = serverResponse.LiRespData.getJsonArray("ActionResp");
				len = jArray.length();
			} catch (LiJSONException e) {
				actionResp = new ActionResponse();
				actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't parse Json Array LiActionResp\n" + serverResponse.LiRespData);
				serverResponse.actionResponseList.add(actionResp);
			}
			final ISO8601DateFormat date = serverResponse.LiRespTime;
			for (int i = 0; i < len; i++) {
				LiJSONObject jObj = new LiJSONObject();
				try {
					jObj = jArray.getJSONObject(i);
				} catch (LiJSONException e) {
					actionResp = new ActionResponse();
					actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't parse Json Object in JsonArray at position" + String.valueOf(i) + "\n" + jArray);
					serverResponse.actionResponseList.add(actionResp);
				}
				actionResp = processIapActionResponse(jObj, date, i == len - 1);
				if (actionResp != null && actionResp.ActionKind != -1)
					serverResponse.actionResponseList.add(actionResp);
			}
		}
	}

	/**
	 * Follows the offline branch of processActionResponse but removes the action with delete on
	 * the class table rather than deleteActionAndUpdateItem; collisions still go through
	 * deleteActionAndUpdateItem. Paths that reach the end log whether a row was deleted and return
	 * null.
	 */
	private ActionResponse processIapActionResponse(LiJSONObject jObject, ISO8601DateFormat date, boolean isLast) {
		int deleted = 0;
		ActionResponse actionResp = new ActionResponse();
		LiJSONObject jInnerObject = null;
		long Actionid = 0;
		int responseType = -1;
		try {
			Actionid = jObject.getInt("ActionRespID");
		} catch (LiJSONException e1) {
			actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't process received response, Error parsing ActionRespID\n" + jObject.toString());
			return actionResp;
		}
		try {
			jInnerObject = jObject.getJSONObject("ActionRespData");
		} catch (LiJSONException e) {
			actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't process received response, Error parsing ActionRespData\n" + jObject.toString());
			return actionResp;
		}
		try {
			responseType = jObject.getInt("ActionRespType");
		} catch (LiJSONException e1) {
			actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't process received response, Error parsing ActionRespType\n" + jObject.toString());
			return actionResp;
		}
		LiLogger.LogInfo(TAG, "responseType" + String.valueOf(responseType) + " jInnerObject" + jInnerObject.toString() + " Actionid" + String.valueOf(Actionid));
		String id = null;

		if (responseType == 1) {
			if (jInnerObject.has("_id")) {
				try {
					id = jInnerObject.getJSONObject("_id").getString("$oid");
				} catch (LiJSONException e) {
					actionResp.ActionError = new LiErrorHandler(RenbedorResponse.INVALID_RESPONSE_VALUES, "Can't process received response, Error parsing Object Id\n" + jInnerObject.toString());
					return actionResp;
				}
				Cursor cursor = datasourceReader.getActionById(Actionid);
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {

					deleted = datasourceWriter.delete(kClassName, String.valueOf(Actionid));
					if (isLast) {
						serverResponse = new LiObjResponse(this.kClassName, Action, "Successful ", RenbedorResponse.RESPONSE_SUCCESSFUL);
						serverResponse.newObjID = id;
						serverResponse.addedObject = addedObject;
						LiLogger.LogDebug(TAG + " Server Response ClassName", serverResponse.className);
						LiLogger.LogDebug(TAG + " Server Response Resp Msg", serverResponse.LiRespMsg);

					}
					cursor.close();
					cursor = null;
					return actionResp;
				} else {
					cursor.close();
					cursor = null;
				}
			} else {
				deleted = datasourceWriter.delete(kClassName, String.valueOf(Actionid));
				if (isLast) {
					serverResponse = new LiObjResponse(this.kClassName, Action, "Successful ", RenbedorResponse.RESPONSE_SUCCESSFUL);
					LiLogger.LogDebug(TAG + " Server Response ClassName", serverResponse.className);
					LiLogger.LogDebug(TAG + " Server Response Resp Msg", serverResponse.LiRespMsg);
				}
			}
		} else if (responseType == 12) {
			LiLogger.LogInfo(TAG, "Conflicted Actionid" + String.valueOf(Actionid));
			LiJSONObject collisedAction = datasourceWriter.deleteActionAndUpdateItem(Actionid, date.getTimeStamp(), id, true);
			if (isLast) {
				serverResponse = new LiObjResponse(this.kClassName, Action, "Collision Occured ", RenbedorResponse.COLLISION);
				serverResponse.LiRespData = collisedAction;
			}
			actionResp.ActionError = new LiErrorHandler(RenbedorResponse.COLLISION, "Collision Occured");
			actionResp.actionParams = collisedAction;
			return actionResp;
		} else {
			deleted = datasourceWriter.delete(kClassName, String.valueOf(Actionid));
			serverResponse = new LiObjResponse(this.kClassName, Action, "Response Error ", RenbedorResponse.fromInt(responseType));
			actionResp.ActionError = new LiErrorHandler(RenbedorResponse.fromInt(responseType));
		}
		if (deleted != 0)
			LiLogger.LogDebug(TAG, "Deleted Action No. " + String.valueOf(Actionid));
		else
			LiLogger.LogWarning(TAG, "Didn't delete Action No. " + String.valueOf(Actionid));

		return null;
	}

	/**
	 * Starts the request on an AsyncTask and returns localResponse at once, before any network or
	 * database work; results arrive only through the callback in onPostExecute.
	 */
	public LiObjResponse startASync() {

		serverResponse.action = Action;
		LiLogger.LogDebug(TAG, "Start Operation " + Action.name());
		HttpReqAsync async = new HttpReqAsync();
		async.httpReqAsync(this);
		return localResponse;
	}

	/**
	 * Makes an object name from a random UUID, the current epoch milliseconds and the text from
	 * the path's last dot onward, so photo.jpg keeps .jpg and a path with no dot gets no
	 * extension. The full S3 address under the upper-cased application id is stored as the field's
	 * value before the upload runs.
	 */
	private boolean generateUploadFileAmazonName(String filePath) throws LiJSONException {
		String basic = "https://s3.amazonaws.com/appsmaterials";
		String extension = "";
		if (filePath.contains(".")) {
			extension = filePath.substring(filePath.lastIndexOf("."));
		}
		String app = "/" + LiConfig.getApplicationId().toUpperCase() + "/";
		fileName = UUID.randomUUID().toString() + String.valueOf(new Date().getTime()) + extension;
		parametersArrayList.put(fieldName.toString(), basic + app + fileName);
		return true;
	}

	/**
	 * Uploads the file at filePath to S3, then stores and builds the record write that holds its
	 * address. A missing file throws COMMUNICATION_ERROR at once. Offline, or when the upload
	 * fails, the record's field gets the local path instead and COMMUNICATION_ERROR is thrown, so
	 * the write below is skipped.
	 */
	public static void HandleUploadFile(LiObjRequestInner request) throws LiJSONException, LiErrorHandler {

		if (!new File(request.filePath).exists()) {
			throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Unable to upload File, File doesn't exist ").setAction(request.Action);
		}
		request.generateUploadFileAmazonName(request.filePath);
		try {
			if(!isOnline)
			{
				request.uploadFileOffline();
				throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Unable to upload File ").setAction(request.Action);
			}
			request.doUpload();
		} catch (AmazonClientException ex) {
			String message = ex instanceof AmazonServiceException ? ((AmazonServiceException) ex).getErrorMessage() : ex.getMessage();
			// On these credential errors the cached keys and date are cleared so doUpload fetches
			// new ones, and the upload is tried once more; a second failure falls back to the
			// local path.
			if (message.equalsIgnoreCase("The provided token is malformed or otherwise invalid.")
					|| message.equalsIgnoreCase("The provided token has expired.")
					|| message.equalsIgnoreCase("The request signature we calculated does not match the signature you provided. Check your key and signing method.")
					|| message.equalsIgnoreCase("The AWS Access Key Id you provided does not exist in our records.")) {
				Log.i(TAG + " AWS", "Token expired, Refreshing Token and resending the file");
				sharedPrefrences.removeFromSharedPref("AWS_ACCESS_KEY_ID");
				sharedPrefrences.removeFromSharedPref("AWS_DATE");
				sharedPrefrences.removeFromSharedPref("AWS_SECRET_ACCESS_KEY");
				sharedPrefrences.removeFromSharedPref("AWS_SESSION_TOKEN");
				try {
					request.doUpload();
				} catch (AmazonClientException ex1) {
					request.uploadFileOffline();
					throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Unable to upload Image " + ex1).setAction(request.Action);
				}
			} else {
				request.uploadFileOffline();
				throw new LiErrorHandler(RenbedorResponse.COMMUNICATION_ERROR, "Unable to upload Image " + ex).setAction(request.Action);
			}

		}
		try {
			// After a successful upload the record write is stored locally and turned into form
			// values, which the async task then posts when online.
			LiRequestBuilder.doWriteRequestOnLocal(request, true);
			request.setRequestValues(request.BuildWriteRequest());
		} catch (LiJSONException e) {
			throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Failed updating local database " + e).setAction(request.Action);
		}
		
	}

	private void uploadFileOffline() throws LiErrorHandler, LiJSONException
	{	
			Cursor fieldsName = datasourceReader.rawQuery("PRAGMA table_info(" + LiCoreDBBuilder.TABLE + kClassName + ")", null);
			datasourceWriter.updateIfExist(kClassName, RecordID, new LiJSONObject().put(fieldName, filePath), fieldsName);
			fieldsName.close();
			fieldsName = null;
	}
	/**
	 * Loads credentials, then puts the file in the appsmaterials bucket under the upper-cased
	 * application id and fileName, the same path written into the record by
	 * generateUploadFileAmazonName. Client failures propagate as AmazonClientException to
	 * HandleUploadFile.
	 */
	private void doUpload() throws AmazonClientException {
		String bucket = "appsmaterials";
		getCredentialAWS();
		BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(S3_ACCESS_KEY, S3_SECRET_KEY, S3_SESSION_TOKEN);
		AmazonS3Client s3Client = new AmazonS3Client(basicSessionCredentials);
		PutObjectRequest por = new PutObjectRequest(bucket, LiConfig.getApplicationId().toUpperCase() + "/" + fileName, new File(filePath));
		s3Client.putObject(por);

	}

	/**
	 * Uses the credentials cached in preferences unless none are stored or AWS_DATE is too old, in
	 * which case a nested synchronous GET_AMAZON_CREDENTIAL request refreshes the static fields
	 * through postResponse. diff is the age in whole hours: the stored milliseconds are subtracted
	 * from now and divided by 3600000. A failed refresh is only printed and the fields keep their
	 * earlier values.
	 */
	private void getCredentialAWS() {
		int diff;
		String lastDate = sharedPrefrences.getStringValueFromSharedPref("AWS_DATE");
		lastDate = lastDate == null ? "0" : lastDate;
		long d = (new Date()).getTime();
		diff = (int) ((d - Long.valueOf(lastDate)) / (60 * 60 * 1000));

		// Request new credentials when none are cached or the cached ones are too old
		if (lastDate == "0" || diff > 24 * 60) {
			LiObjRequestInner request = new LiObjRequestInner();
			request.Action = RequestAction.GET_AMAZON_CREDENTIAL;
			request.setClassName("aws");
			try {
				request.startSync();
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}
		} else {
			S3_ACCESS_KEY = sharedPrefrences.getStringValueFromSharedPref("AWS_ACCESS_KEY_ID");
			S3_SECRET_KEY = sharedPrefrences.getStringValueFromSharedPref("AWS_SECRET_ACCESS_KEY");
			S3_SESSION_TOKEN = sharedPrefrences.getStringValueFromSharedPref("AWS_SESSION_TOKEN");
		}
	}

	/**
	 * Fetches profile settings synchronously with a fresh request; failures are only printed.
	 */
	private static void getProfileSettings() {
		LiObjRequestInner request = new LiObjRequestInner();
		request.setClassName("ProfileSettings");
		request.setAction(RequestAction.GET_PROFILE_SETTING);
		try {
			request.startSync();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a raw query on a local table and passes the cursor to the callback.
	 * 
	 * @param tableName
	 * @param whereClause
	 * @param args
	 */
	public void GetWithRawQuery(String tableName, String whereClause, String[] args) {
		// AppProduct queries always exclude deals: the filter starts a WHERE clause when none is
		// given, or is joined with AND, so WHERE a=1 becomes WHERE a=1 AND
		// AppProductIsDeal='false'.
		if ("AppProduct".equals(tableName))
			whereClause = (whereClause == null || whereClause.isEmpty() ? "WHERE " : whereClause + " AND ") + "AppProductIsDeal='false'";
		final Cursor cursor = datasourceReader.rawQueryLocaly(tableName, whereClause, args);
		if(kCallBack!=null)
		((RequestCallback) kCallBack).onCompleteGet(requestID, cursor);
		// The cursor is closed as soon as the callback returns, so the callback must read it
		// before returning.
		cursor.close();
	}

	/**
	 * The object is attached to serverResponse.addedObject when a successful action reply is
	 * processed.
	 */
	public void setAddedObject(Object addedObj) {
		addedObject = addedObj;
	}

	/**
	 * Reads the User row with this id into LiCoreManager.currentUser, then overrides both balances
	 * with the values cached in preferences, which parseUserResponse writes from the server reply.
	 */
	public static void loadCurrentUser(String userID) {
		String[] args = new String[] { userID };
		Cursor cursor = datasourceReader.rawQuery("User", "UserID=?", args);
		cursor.moveToFirst();
		LiCoreManager.currentUser.initWithCursor(cursor);
		LiLogger.LogDebug(TAG + "test", "loaded User");
		LiCoreManager.currentUser.UserMainCurrencyBalance = sharedPrefrences.getIntValueFromSharedPref(getSpUserMainCurrency());
		LiCoreManager.currentUser.UserSecondaryCurrencyBalance = sharedPrefrences.getIntValueFromSharedPref(getSpUserSecondryCurrency());
		cursor.close();
		cursor = null;
	}

	/**
	 * The location is passed back to the location callback after REGISTER_DEVICE or
	 * UPDATE_POSITION succeeds.
	 */
	public void setLocation(Location location) {
		locationToUpdate = location;
	}

	/**
	 * Drops the IdsMap entry for requestID, then calls deleteIfNotInIdList with one placeholder
	 * per id; three ids give ClassID IN (?, ?, ?) once the trailing comma and space are cut. An
	 * empty list only drops the entry. run() executes on the caller's thread.
	 */
	public static void DeleteUnlistedIds(final String kClassName, final String requestID, final ArrayList<String> idsToDelete) {
		(new Thread(new Runnable() {

			@Override
			public void run() {
				IdsMap.remove(requestID);
				String[] ids= new String[idsToDelete.size()];
				idsToDelete.toArray(ids);
				if(ids.length == 0)
					return;
				String Statement = kClassName+"ID IN (";
				for(String item : idsToDelete)
					Statement += "?, ";
				datasourceWriter.deleteIfNotInIdList(kClassName, Statement.substring(0, Statement.length()-2)+")", ids);
			}
		})).run();

	}

	/**
	 * Passes a raw SQL statement and its arguments to the reader; the caller owns the returned
	 * cursor and has to close it.
	 */
	public static Cursor GetRawSQL(String sqlStatement, String[] args)
	{
		return datasourceReader.rawQuery(sqlStatement, args);
	}
	/**
	 * An async task for making HTTP POST request.
	 */
	private class HttpReqAsync extends AsyncTask<Object, Integer, LiAsyncTaskResult<LiObjRequestInner>> {
		/**
		 * The request this task handles; httpReqAsync sets it and onPostExecute clears it after
		 * the callbacks run.
		 */
		LiObjRequestInner request;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected LiAsyncTaskResult<LiObjRequestInner> doInBackground(Object... urls) {
			// Runs on a background thread. Unqualified fields belong to the instance that created
			// the task, which httpReqAsync also receives as request, so both reach the same
			// object. After StartRequest, uploads register an action row and upload the file;
			// local or offline requests are answered from the database only when offline support
			// is on; otherwise the post is made and, when nothing was written locally before, the
			// add, update or delete is applied locally afterwards. Errors are returned inside the
			// result.
			try {
				request.serverResponse = StartRequest();
				if (request.Action == RequestAction.UPLOAD_FILE) {
					actionID = datasourceWriter.addFileToAction(kClassName, RecordID, fieldName, filePath);
					HandleUploadFile(request);
				}
				// A LOCAL query kind or a missing connection skips the network entirely.
				if ((queryKind != null && queryKind == QueryKind.LOCAL) || !isOnline) {
					if (request.enableOffline && LiConfig.isSupportOffline()) {
						request.doRequestLocaly();
						resetActionRequestID();
					}
				} else {
					request.makeConnection();
					if (request.updateLocalyAfterServerUpdate) {
						Log.d(TAG + " Update item localy", "start updating");
						try {
							if (request.Action == RequestAction.ADD_ACTION || request.Action == RequestAction.UPDATE_ACTION) {
								datasourceWriter.UpdateObjectByID(request.kClassName, request.RecordID, request.parametersArrayList, isOnline, request.Action, false);
							} else if (request.Action == RequestAction.DELETE_ACTION) {
								datasourceWriter.deleteObjectByID(request.kClassName, request.RecordID, isOnline, false);
							}
							Log.d(TAG + " Update item localy", "Updated successfully");
						} catch (LiJSONException e) {
							Log.w(TAG + " Update item localy", "failed updating with error " + e.getMessage());
						}
					}
				}
				LiLogger.LogInfo(TAG + "Async Request", "Finished " + request.Action.name() + " Successfully");
				return new LiAsyncTaskResult<LiObjRequestInner>(request);
			} catch (final LiErrorHandler e) {
				LiLogger.LogInfo(TAG + "Async Request", "Finished " + request.Action.name() + " with exception " + e.getMessage());
				return new LiAsyncTaskResult<LiObjRequestInner>(e);
			} catch (LiJSONException e) {
				LiLogger.LogInfo(TAG + "Async Request", "Finished " + request.Action.name() + " with exception " + e.getMessage());
				return new LiAsyncTaskResult<LiObjRequestInner>(e);
			}
		}

		@Override
		protected void onPostExecute(LiAsyncTaskResult<LiObjRequestInner> result) {
			// Runs on the main thread after doInBackground and casts kCallBack to the interface
			// that matches the action. Error branches that return early skip the conflict report
			// and cursor closing at the end of this method.
			LiLogger.LogDebug(TAG + "Async Request", "Notifing Object item Listener of " + request.Action.name() + " Completion");
			request.serverResponse.action = request.Action;
			switch (request.Action) {
			
			case REGISTER_DEVICE:
			case UPDATE_POSITION:
				// On success the location callback receives a LiLocation built from
				// locationToUpdate and marked as updated; otherwise it receives the response's
				// exception.
				if (kCallBack != null) {
					if (request.serverResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL)
						((LiLocationCallback) kCallBack).getLastBestUpdatedLocation(new LiLocation(request.locationToUpdate), true);
					else
						((LiLocationCallback) kCallBack).onFailure(request.serverResponse.exception);
				}
				// falls through to the Facebook login callback
			case LOGIN_WITH_FB:
				if(request.kFBcallBack != null)
				{
					if(result.error!= null)
					{
						result.error.action = request.Action;
						request.kFBcallBack.onFBError(result.error);
						return;
					}
					else
						request.kFBcallBack.onFBLoginResponse(currentUser);
				}
				break;
			case GET_FACEBOOK_FRIENDS:

				if(request.kFBcallBack!= null)
				{
					if(result.error != null)
					{
						result.error.action = request.Action;
						request.kFBcallBack.onFBError(result.error);
						return;
					}
					else
						request.kFBcallBack.onGetFriendsResponse(request.serverResponse, friendsList);
				}
				break;
			case REGISTER_USER:
			case UPDATE_USER_USERNAME:
			case UPDATE_USER_PASSWORD:
			case LOGOUT_USER:
			case FORGOT_PASSWORD:
			case LOGIN_USER:
				// User operations report only the action on success; the resulting user is already
				// loaded into LiCoreManager.currentUser.
				if (request.kCallBack != null) {
					if(result.error != null)
					{
						result.error.action = request.Action;
						((LiCallback.LiCallbackUser)request.kCallBack).onFailure(request.Action, result.error);
						return;
					}
					else
				((LiCallback.LiCallbackUser)request.kCallBack).onSuccessfull(request.Action);
				}
				break;

			case GET_ARRAY:
			case GET_ACTION:
			case GET_ARRAY_IN_RADIUS:
				if (request.kCallBack != null) {
					if (result.error != null) {
						((RequestCallback) request.kCallBack).LiException(requestID, result.error);
						return;
					} else {
						// The cursor is captured, passed to onCompleteGet and closed on this
						// thread right after the callback returns, because run() does not start a
						// new thread.
						final Runnable runnable = new Runnable() {
							Cursor tCursor;

							{
								tCursor = request.cursor;
							}

							public void run() {
								((RequestCallback) request.kCallBack).onCompleteGet(request.requestID, tCursor);
								tCursor.close();
								tCursor = null;
							}
						};
						(new Thread(runnable)).run();
					}
				}
				break;
			case UPDATE_ACTION:
			case ADD_ACTION:
			case DELETE_ACTION:
				if (request.kCallBack != null) {
					if (result.error != null) {
						((RequestCallback) request.kCallBack).LiException(requestID, result.error);
					} else {
						((RequestCallback) request.kCallBack).onCompleteAction(request.requestID, request.serverResponse);
					}
				}
				break;
			case UPLOAD_FILE:
				// Upload results carry LifieldName in serverResponse.field for the callback.
				request.serverResponse.field = LifieldName;
				if (request.kCallBack != null) {
					if (result.error != null) {
						((RequestCallback) request.kCallBack).LiException(requestID, result.error);
					} else {
						((RequestCallback) request.kCallBack).onCompleteAction(request.requestID, request.serverResponse);
					}
				}
				break;
			case GET_STORE:
				if (request.kCallBack != null) {
					if (result.error != null) {
						result.error.action = request.Action;
						((RequestCallback.GetStoreCallback) request.kCallBack).onFailure(result.error);
						return;
					} else {
						((RequestCallback.GetStoreCallback) request.kCallBack).onCompleteGetStore();
					}
				}
				break;
			case GET_PROMOTION:
				if (request.kCallBack != null) {
					if (result.error != null) {
						result.error.action = request.Action;
						((RequestCallback.LiCallBackGetPromotion) request.kCallBack).onFailure(result.error);
						return;
					} else {
						((RequestCallback.LiCallBackGetPromotion) request.kCallBack).onCompleteGetPromotion();
					}
				}
				break;

			case GET_INVENTORY:
				if (request.kCallBack != null) {
					if (result.error != null) {
						result.error.action = request.Action;
						((RequestCallback.GetVirtualGoodInventory) request.kCallBack).onFailure(result.error);
						return;
					} else {
						((RequestCallback.GetVirtualGoodInventory) request.kCallBack).onCompleteGetInventory();
					}
				}

				break;
			case GET_PROFILE_SETTING:
			case GET_PROFILE_DATA:
				if (request.kCallBack != null) {
					if (result.error != null) {
						result.error.action = request.Action;
						((LiInitializerCallbacks.GetProfileCallBack) request.kCallBack).onFailure(result.error);
						return;
					} else {
						((LiInitializerCallbacks.GetProfileCallBack) request.kCallBack).onComplete();
					}
				}
				break;
			case SEND_PUSH:
				if (request.kCallBack != null) {
					if (result.error != null) {
						((LiCallbackPush) request.kCallBack).onFailure(result.error);
						return;
					} else {
						((LiCallbackPush) request.kCallBack).onComplete();
					}
				}
				break;
			case SEND_ANALYTICS:
				break;
			default:
				break;
			}
			
			
			// Any action responses collected during the request, such as collisions, are handed to
			// the conflict callback when there is at least one.
			if (LiObjRequestInner.getConflictCallback() != null && request.serverResponse.actionResponseList != null) {
				if(request.serverResponse.actionResponseList.size() > 0)
				LiObjRequestInner.getConflictCallback().onReceivedConflict(request.serverResponse.actionResponseList);
			}
			// The request's cursor is closed and the request reference dropped, so the task keeps
			// nothing after it completes.
			if (request.cursor != null) {
				request.cursor.close();
				request.cursor = null;
			}
			request = null;
		}

		/**
		 * Creates a new task bound to the given request and executes it with a placeholder
		 * argument that doInBackground does not read; the task object this is called on is not
		 * executed.
		 */
		public void httpReqAsync(LiObjRequestInner request) {
			HttpReqAsync async = new HttpReqAsync();
			async.request = request;
			async.execute("");
		}
	}

}
