/*
 * Keeps a process-wide cache of the virtual store (currencies, goods and categories) and routes
 * virtual-goods actions and Google Play currency purchases. initStore fetches the store from the
 * server. LoadIAPLocaly then reads each table through LiIapDBmanager, deletes any row whose stored
 * hash fails verifyItem, and rebuilds the static lists and lookup maps; after three loads,
 * doWhenFinished tells the observer. Use, give and buy calls go to LiIapDoActions, fire event
 * checks on success and report to the registered LiInAppObserver. Pending IapAction rows are sent
 * after each local load and on reconnect, and most entry points read the static instance, so it
 * must be created first.
 */
package renbedor.kit.IAP;

import android.database.Cursor;
import android.os.Handler;

import renbedor.LiCore.IFinishedTherad;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.IapAction.IapActionData;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.UserData;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Single shared manager: the private constructor fills the static instance only when it is empty,
 * and the static getters and actions all read that instance. It also receives logout callbacks.
 */
class LiIAPmanager extends LiCoreManager implements LiInitializerCallbacks.LiCallBackLogout, IFinishedTherad {

	private static String TAG = LiIAPmanager.class.getName();

	/**
	 * Non-deal currencies from the last local load. The field is null until the first
	 * construction, and each load replaces the whole list rather than changing it in place.
	 */
	public static List<VirtualCurrency> virtualCurrencyList = null;
	public static List<VirtualGood> virtualGoodList = null;
	/**
	 * Replaced by loadAppProductCategoryList on each load; categories get no hash check.
	 */
	public static List<VirtualGoodCategory> virtualGoodCategoryList = new ArrayList<VirtualGoodCategory>();
	
	/**
	 * Maps a good's VirtualGoodID to its position in virtualGoodList. Deals have no entry here
	 * because they are kept out of that list.
	 */
	protected static Map<String, Integer> virtualGoodKeyMap = new HashMap<String, Integer>();
	/**
	 * Both currency lookup maps hold deal currencies as well as listed ones, so a deal can be
	 * found by id or by Google identifier even though it is absent from virtualCurrencyList.
	 */
	protected static Map<String, VirtualCurrency> virtualCurrencyKeyToObjectMap = new HashMap<String, VirtualCurrency>();
	protected static Map<String, VirtualCurrency> virtualCurrencyIdentifierKeyToObject = new HashMap<String, VirtualCurrency>();
	/**
	 * Deal items keyed by id. They are rebuilt only when a load runs with setProductMap true;
	 * otherwise the previous map is kept.
	 */
	protected static Map<String, VirtualCurrency> virtualCurrencyDealsKeyMap = new HashMap<String, VirtualCurrency>();
	protected static Map<String, VirtualGood> virtualGoodDealsKeyMap = new HashMap<String, VirtualGood>();

	protected static LiIAPmanager instance;
	
	protected LiIapDBmanager dbinstance;


	/**
	 * Created in the constructor with cont and unbound by the lifecycle methods below.
	 */
	protected LiBillingService mBillingService;
	LiInAppObserver mPurchaseObserver;

	public static void CreateInstance(){
		GetInstance();
	}
	
	public static LiIAPmanager GetInstance(){
		// The constructor assigns instance itself, so the object made by new is not stored here.
		if(instance==null)
			new LiIAPmanager();
		return instance;
	}
	
	/**
	 * Counts finished table loads for doWhenFinished.
	 */
	private int counterFinishedTThreadTasks = 0;
	
	
	private LiIAPmanager() {
		// When an instance already exists, this does nothing and the new object is simply dropped.
		// new Handler() binds to the calling thread's Looper, so the first construction must
		// happen on a thread that has one, such as the main thread.
		if (instance == null){
			instance = this;
			dbinstance = new LiIapDBmanager();
			LiCoreManager.addLiCallBackLogout(this);
			instance.setHandler(new Handler());
			instance.mBillingService = new LiBillingService();
			instance.mBillingService.setContext(cont);
			
			// The currency and good lists are reset to empty only here, on first construction of
			// an instance.
			virtualCurrencyList = new ArrayList<VirtualCurrency>();
			virtualGoodList = new ArrayList<VirtualGood>();
		}
	}

	public static void RefreshInstance(){
		// Clearing instance first makes the constructor run its setup again, giving a fresh DB
		// helper, billing service, Handler and load counter. The currency and good lists are
		// emptied, while the maps and the category list keep their contents until the next load.
		// The new object is also added as a logout callback again.
		instance = null;
		new LiIAPmanager();
	}
	//////////////////////////////////////////////////////
	/// IAP manager
	//////////////////////////////////////////////////////
	
	public static  LiIAPmanager GetIapManagerAndInitStore(){
		// Loads the store synchronously: the request blocks, then LoadIAPLocaly fills the cache.
		// Any LiErrorHandler is swallowed, so the caller gets the instance whether or not the
		// fetch worked.
		new LiIAPmanager();
		try {
			initStore(false);
		} catch (LiErrorHandler e) {}
		return instance;
	}

	/**
	 * Get an IAPManger instance
	 * This will also call the InitStore method
	 * 
	 * @param mRenbedorPurchaseObserver
	 *            : the observer that receives the IAP callbacks
	 * @return LiIAPmanager : use this object for all of the IAP transactions 
	 */
	public static LiIAPmanager GetIapManagerAndInitStore(LiInAppObserver mRenbedorPurchaseObserver) {

		// Store init runs only for the first caller; later calls just swap in the new observer. An
		// init error goes to the observer instead of being thrown.
		if (instance == null) {
			new LiIAPmanager();
			instance.registerObserver(mRenbedorPurchaseObserver);
			try {
				InitStore();
			} catch (LiErrorHandler e) {
				LiLogger.LogDebug("GetIapAndInitStore", "failed with error" + e.ErrorMessage);
				if (mRenbedorPurchaseObserver != null)
					mRenbedorPurchaseObserver.errorReceiver("Failure Init Store", e);
			}
		}else {
			instance.registerObserver(mRenbedorPurchaseObserver);
		}
		return instance;
	}
	
	public void registerObserver(LiInAppObserver observer) {
		// Only one observer is held at a time. The new one replaces the field and is registered
		// with LiResponseHandler, and the previous one is not unregistered here. A fresh Handler
		// bound to the caller's thread replaces the old one.
		mPurchaseObserver = observer;
		instance.setHandler(new Handler());
		LiResponseHandler.register(mPurchaseObserver);
	}
	
	public LiInAppObserver getPurchaseObserver() {
		return mPurchaseObserver;
	}
	//////////////////////////////////////////////////////
	/// Server initializer
	//////////////////////////////////////////////////////
	
	/**
	 * InitStore method<br/>
	 * Asynchronously requests the store from the server and then loads it locally
	 * 
	 * @throws LiErrorHandler
	 */
	protected static void InitStore() throws LiErrorHandler {
		// Async path: it returns at once, and getStoreCallBack fills the cache later.
		initStore(true);
	}
		
	protected static Handler getHandler(){
		// May construct the manager as a side effect, so it reads mHandler from an existing
		// instance.
		if (instance == null) 
			instance = new LiIAPmanager();
		return instance.mHandler;
	}
	
	protected void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
	
	protected static LiRequestConst.LiObjResponse  initStore(boolean Async) throws LiErrorHandler {
		// Builds a full GET_STORE request with the VirtualCurrencyInGoogleStore flag. With Async
		// true it returns null and relies on getStoreCallBack. With Async false it waits for the
		// response, then calls LoadIAPLocaly itself.
		LiObjRequest request = new LiObjRequest();
		request.setClassName("GET_STORE");
		request.setAction(LiRequestConst.RequestAction.GET_STORE);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.addParametersArrayValue("VirtualCurrencyInGoogleStore", true);
		request.setCallback(getStoreCallBack);
		
		if(Async){
			request.startASync();
			return null;
		}
		LiRequestConst.LiObjResponse response = request.startSync();
		LoadIAPLocaly();

		return response;
	}

	//////////////////////////////////////////////////////
	/// Inventory methods
	//////////////////////////////////////////////////////

	public static int getUserCurrencyBalance(IAP.LiCurrency licurrency) {
		// Any currency other than MainCurrency yields the secondary balance.
		if (licurrency.compareTo(IAP.LiCurrency.MainCurrency)==0)
			return currentUser.UserMainCurrencyBalance;
		else
			return currentUser.UserSecondaryCurrencyBalance;
	}
	
	protected static LiRequestConst.LiObjResponse sendActions(Boolean sendSync) throws LiErrorHandler{
		// The same random UUID is passed to getIapActions and set as the request id. The method
		// returns the response only on the synchronous path. It returns null when sending
		// asynchronously or when there are no verified actions to send.
		String udid = UUID.randomUUID().toString();
		Cursor cursor = instance.dbinstance.getIapActions( udid);
		LiJSONArray array = instance.loadIapActionList(cursor);
		LiJSONArray jArray = new LiJSONArray();
		
		String signedData = "";
		
		for (int i = 0; i < array.length(); i++) {
			LiJSONObject jobj;
			try {
				jobj = array.getJSONObject(i);
				// Signed data is taken out of each action object and passed through setSignedData.
				// When several actions carry it, the value read last is the one sent.
				if (jobj.has(IapActionData.LiFieldIapAction.IapActionData))
					signedData = (String) jobj.remove(IapActionData.LiFieldIapAction.IapActionData);
				
				jArray.put(jobj);
			} catch (LiJSONException e) {
				LiLogger.LogError(TAG, "Failed parsing IAP action");
			}
		}
		if (array != null && array.length() > 0) {

			LiObjRequest request = new LiObjRequest();
			request.setClassName("IAP");
			request.setGet(LiRequestConst.QueryKind.FULL);
			request.setRequestID(udid);
			request.setAction(LiRequestConst.RequestAction.DO_IAP_ACTION);
			request.setClassName("IapAction");
			request.setSignedData(signedData);
			request.setStringParametersArray(jArray.toString());
			if (sendSync) {
				return request.startSync();
			} else {
				request.startASync();
			}

		}
		return null;
	}

	public static void GetCurrentUserInventory() throws LiErrorHandler {
		// Asks the server for the current user's inventory asynchronously; results arrive through
		// getVirtualGoodInventory.
		LiObjRequest request = new LiObjRequest();
		request.setClassName("IAP");
		request.setAction(LiRequestConst.RequestAction.GET_INVENTORY);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.setCallback(getVirtualGoodInventory);
		request.addParametersArrayValue(LiCoreDBBuilder.COL_ID, currentUser.UserID);
		request.startASync();
	}
	
	//////////////////////////////////////////////////////
	/// GetCallBack
	//////////////////////////////////////////////////////

	private static LiRequestConst.RequestCallback.GetStoreCallback getStoreCallBack = new LiRequestConst.RequestCallback.GetStoreCallback() {
		@Override
		public void onFailure(LiErrorHandler error) {
			LoadIAPLocaly();
		}

		@Override
		public void onCompleteGetStore() {
			//get store succeeded
			LoadIAPLocaly();
			if (LiInitCallBack != null)
				LiInitCallBack.onCompleteInitialize();
		}
	};
	
	private static LiRequestConst.RequestCallback.GetVirtualGoodInventory getVirtualGoodInventory = new LiRequestConst.RequestCallback.GetVirtualGoodInventory() {
		
		@Override
		public void onCompleteGetInventory() {
			// Calling run() executes the reload on the calling thread, so it has finished before
			// postRefreshUI below.
			new Thread(new Runnable() {
				public void run() {
					LiIAPmanager.ReloadVirtualGoodInventory();
				}
			}).run();
			if (instance != null && instance.mPurchaseObserver !=null)
				instance.mPurchaseObserver.postRefreshUI();
		}
		
		/**
		 * The inventory is not reloaded after a failed request; the failure goes to the observer.
		 */
		@Override
		public void onFailure(LiErrorHandler error) {
			if (LiConfig.isErrorLogEnabled())
				LiLogger.LogDebug("Get Inventory", "Failure Get Inventory: " + error.toString());
			
			if (instance != null && instance.mPurchaseObserver !=null)
				instance.mPurchaseObserver.errorReceiver("GET_INVENTORY failed", error);
		}
	};
	//////////////////////////////////////////////////////////////////// ///
	/// DataBase methods
	//////////////////////////////////////////////////////////////////// ////
	
	@Override
    public void onReturnToOnline() {
         // run() is called, not start(), so this runs on the calling thread. sendActions(false)
         // still uses startASync for the request itself.
         new Thread(new Runnable() {
			public void run() {
				try {
					sendActions(false);
				} catch (LiErrorHandler e) {
					LiLogger.LogError("IAP - onReturnToOnline","Failed to send IAP offline action " + e.getMessage());
				}
			}
		}).run();
	}
	
	
	private boolean verifyItem(LiJSONObject jObj, String currentHash){
		try {
				// Recomputes the hash the way it was stored: the MD5 of the JSON text, then the
				// SHA-1 of that MD5 string, compared by exact string match. Because the JSON text
				// is hashed, any change in field order or formatting in dictionaryRepresentation
				// makes stored rows fail. A crypto, encoding or library error counts as a failed
				// check, which makes callers delete the row. A null stored hash throws
				// NullPointerException, which is not caught here.
				String MD5 = LiCryptography.MD5(jObj.toString());
				String newHash = LiCryptography.HashSHA1(MD5);
				if (currentHash.compareTo(newHash) != 0)
					return false;
				else
					return true;

		} catch (InvalidKeyException e) {
			e.printStackTrace();
			// if There is any exception i return false
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// if There is any exception i return false
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// if There is any exception i return false
			return false;
		} catch (LiErrorHandler e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Walks every row from the first. All verified items go into the id and identifier maps.
	 * Verified non-deals also go into the returned list, and verified deals go into the deal map
	 * only when setProductMap is true. A row that fails verification or throws is deleted from the
	 * VirtualCurrency table, and the GET_STORE entry is removed from the gets table. The cursor is
	 * closed here, so callers must not reuse it.
	 */
	private static List<VirtualCurrency> loadVirtualCurrencyList(
			Cursor cursor, boolean setProductMap) {
		List<VirtualCurrency> list = new ArrayList<VirtualCurrency>();
		// the maps are built anew and then replace the old ones, so no dropped item stays in them
		Map<String, VirtualCurrency> byId = new HashMap<String, VirtualCurrency>(), byIdentifier = new HashMap<String, VirtualCurrency>();
		// With setProductMap false, the current deal map is reused and nothing is added to it, so
		// deals from earlier loads stay.
		Map<String, VirtualCurrency> deals = setProductMap ? new HashMap<String, VirtualCurrency>() : virtualCurrencyDealsKeyMap;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			int hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(hashIndex);
			VirtualCurrency item = new VirtualCurrency(cursor);

			try {
				if (instance.verifyItem(item.dictionaryRepresentation(false), hash)) {
					if (item.VirtualCurrencyIsDeal) {
						if (setProductMap)
							deals.put(
									item.VirtualCurrencyID, item);
					} else
						list.add(item);
					byId.put(item.VirtualCurrencyID,
							item);
					byIdentifier.put(
							item.VirtualCurrencyGoogleIdentifier, item);
				} else {
					LiLogger.LogWarning(TAG, "Virtual Currency id:"+item.VirtualCurrencyID+" Item failed verification");
					instance.dbinstance.delete("VirtualCurrency", item.VirtualCurrencyID);
					LiCoreManager.datasourceWriter.deleteGetsTable("GET_STORE");
					
				}
			} catch (LiErrorHandler e) {
				LiCoreManager.datasourceWriter.deleteGetsTable("GET_STORE");
				instance.dbinstance.delete("VirtualCurrency", item.VirtualCurrencyID);
			}
			cursor.moveToNext();
		}
		cursor.close();
		// The maps are assigned only after the cursor is fully read, so lookups keep using the old
		// maps until then.
		virtualCurrencyKeyToObjectMap = byId;
		virtualCurrencyIdentifierKeyToObject = byIdentifier;
		virtualCurrencyDealsKeyMap = deals;
		return list;
	}

	/**
	 * Same verify-or-delete loop as the currency loader, but for goods. index counts only
	 * non-deals, so keyMap points at each good's slot in the returned list. Example: rows A
	 * (normal), B (deal) and C (normal) give the list [A, C], keyMap A→0 and C→1, and B only in
	 * the deal map.
	 */
	private static List<VirtualGood> loadVirtualGoodsList(Cursor cursor,
			boolean setProductMap) {
		List<VirtualGood> list = new ArrayList<VirtualGood>();
		// the maps are built anew with the list, so no id points at a dropped good's position
		Map<String, Integer> keyMap = setProductMap ? new HashMap<String, Integer>() : virtualGoodKeyMap;
		Map<String, VirtualGood> deals = setProductMap ? new HashMap<String, VirtualGood>() : virtualGoodDealsKeyMap;
		cursor.moveToFirst();
		int index = 0;
		while (!cursor.isAfterLast()) {
			int hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(hashIndex);
			VirtualGood item = new VirtualGood(cursor);
			try {
				if (instance.verifyItem(item.dictionaryRepresentation(false),hash)) {
					if (item.VirtualGoodIsDeal) {
						if (setProductMap)
							deals.put(item.VirtualGoodID, item);
					} else {
						list.add(index, item);
						if (setProductMap) {
							keyMap.put(item.VirtualGoodID, index);
						}
						index++;
					}

				} else {
					LiLogger.LogWarning(TAG, "Virtual Good id:"+item.VirtualGoodID+" Item failed verification");
					instance.dbinstance.delete("VirtualGood", item.VirtualGoodID);
					LiCoreManager.datasourceWriter.deleteGetsTable("GET_STORE");
				}
			} catch (LiErrorHandler e) {
				instance.dbinstance.delete("VirtualGood", item.VirtualGoodID);
				LiCoreManager.datasourceWriter.deleteGetsTable("GET_STORE");
			}
			cursor.moveToNext();
		}
		cursor.close();
		virtualGoodKeyMap = keyMap;
		virtualGoodDealsKeyMap = deals;
		return list;
	}
	
	public static void ReloadVirtualGoodInventory() {
		// Rebuilds only the goods list and its maps from the local table, for example after the
		// inventory fetch; currencies and categories are left as they are.
		Cursor cursor = instance.dbinstance.getVirtualGood();
		virtualGoodList = loadVirtualGoodsList(cursor, true);
	}
	
	/**
	 * Returns the server form of each stored action whose hash matches. A mismatched row is
	 * deleted by IapActionID, and a row that fails to parse or read is deleted by the value in its
	 * column 0. The cursor is closed before returning.
	 */
	private  LiJSONArray loadIapActionList(Cursor cursor) {
		LiJSONArray Jarray = new LiJSONArray();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(hashIndex);
			try {
				IapAction item = new IapAction(cursor);
				
				LiJSONObject current = item.dictionaryRepresentation();
				if (verifyItem(current, hash)){
					Jarray.put(item.dictionaryRepresentationToServer());
				}
				else {
					LiLogger.LogWarning(TAG, "Stored Action Item failed verification");
					dbinstance.delete("IapAction", item.IapActionID);
				}
			} catch (LiJSONException e) {
				dbinstance.delete("IapAction", cursor.getString(0));
			} catch (LiErrorHandler e) {
				dbinstance.delete("IapAction", cursor.getString(0));
			}
			cursor.moveToNext();
		}
		cursor.close();
		cursor = null;
		return Jarray;

	}

	/**
	 * Copies every category row without a hash check, sets the static list as a side effect and
	 * closes the cursor.
	 */
	private static List<VirtualGoodCategory> loadAppProductCategoryList(Cursor cursor) {
		List<VirtualGoodCategory> list = new ArrayList<VirtualGoodCategory>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			VirtualGoodCategory item = new VirtualGoodCategory(cursor);

			list.add(item);
			cursor.moveToNext();
		}
		virtualGoodCategoryList = list;
		cursor.close();
		cursor = null;
		return list;
	}




	protected static void updateUserBalance(int balance, IAP.LiCurrency currency) {
		// A balance of exactly zero fires BALANCE_ZERO before the update. The in-memory balance
		// changes first, then the User row is updated by ID through
		// datasourceWriter.updateIfExist. JSON or write errors are only printed, so memory and the
		// database can then differ.
		if (balance == 0)
			LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_ZERO, currency);
		
		switch (currency) {
		case MainCurrency:
			currentUser.UserMainCurrencyBalance = balance;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					LiJSONObject jObj = new LiJSONObject();
					try {
						jObj.put(UserData.LiFieldUser.UserMainCurrencyBalance, balance);
						jObj.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
						datasourceWriter.updateIfExist("User", currentUser.UserID, jObj, null);
					} catch (LiJSONException e) {
						e.printStackTrace();
					} catch (LiErrorHandler e) {
						e.printStackTrace();
					} 
					
				}
			};

			Thread main = new Thread(runnable);
			// run() is called directly, so the database write finishes on the calling thread
			// before the method returns.
			main.run();
			break;

		case SencondaryCurrency:
			currentUser.UserSecondaryCurrencyBalance = balance;
			Runnable secondry = new Runnable() {
				@Override
				public void run() {
					LiJSONObject jObj = new LiJSONObject();
					try {
						jObj.put(UserData.LiFieldUser.UserSecondaryCurrencyBalance, balance);
						jObj.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
						datasourceWriter.updateIfExist("User", currentUser.UserID, jObj, null);
					} catch (LiJSONException e) {
						e.printStackTrace();
					} catch (LiErrorHandler e) {
						e.printStackTrace();
					} 
				}
			};

			Thread SecThread = new Thread(secondry);
			SecThread.run();
			break;
		}
	}

	public static void LoadIAPLocaly() {
		// Ensures an instance exists. Then it loads goods, currencies and categories in that
		// order, each calling doWhenFinished, and finally sends pending actions. Because each
		// Thread's run() is called rather than start(), the three loads run one after another on
		// the calling thread.
		if (instance == null)
			new LiIAPmanager();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Cursor cursor = instance.dbinstance.getVirtualCurrency();
				virtualCurrencyList = loadVirtualCurrencyList(cursor, true);
				instance.doWhenFinished();
			}
		};

		Thread t_VirtualCurrency = new Thread(runnable);

		Runnable runnableProduct = new Runnable() {
			@Override
			public void run() {
				Cursor cursor = instance.dbinstance.getVirtualGood();
				virtualGoodList = loadVirtualGoodsList(cursor, true);
				instance.doWhenFinished();
			}
		};

		Thread t_VirtualGood = new Thread(runnableProduct);

		Runnable runnableProductCategory = new Runnable() {
			@Override
			public void run() {
				Cursor cursor = instance.dbinstance.getVirtualGoodCategory();
				virtualGoodCategoryList = loadAppProductCategoryList(cursor);
				instance.doWhenFinished();
			}
		};

		Thread t_VirtualGoodCategory = new Thread(runnableProductCategory);
		t_VirtualGood.run();
		t_VirtualCurrency.run();
		t_VirtualGoodCategory.run();

		try {
			sendActions(false);
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}

	}
	
	public synchronized void doWhenFinished() {
		// Synchronized so concurrent finishes count correctly. The observer hears onFinishedInit
		// only when the count reaches exactly 3, and the counter is never reset. So this happens
		// once per instance, and later reloads push the count past 3 without a callback.
		counterFinishedTThreadTasks++;
		if (counterFinishedTThreadTasks == 3)
			if(instance.mPurchaseObserver!=null)
				instance.mPurchaseObserver.onFinishedInit();
	}

		
	//////////////////////////////////////////////////////
	/// IAP Methods
	//////////////////////////////////////////////////////

	/**
	 * Uses a quantity of a virtual good from the user's inventory and refreshes
	 * the observer's UI on success.
	 * @param product the virtual good you are trying to use
	 * @param quantity the amount of quantity you're trying to use
	 * @return true if success , false otherwise
	 */
	protected static synchronized boolean UseVirtualGoods(VirtualGood product, int quantity) {
		// static synchronized locks the class, so the use, buy and give methods never overlap each
		// other.
		boolean returnValue = false;
		try {
			// The event check runs only after a successful use. An exception goes to the observer
			// and returns false, which skips the UI refresh.
			returnValue = LiIapDoActions.UseVirtualGood(product, quantity);
			if (returnValue)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_USED);
		} catch (LiErrorHandler e) {
			if (instance.mPurchaseObserver != null)
				instance.mPurchaseObserver.errorReceiver("UseVirtualGoods Faild", e);
			return returnValue;
		}
		if (returnValue && instance.mPurchaseObserver != null)
			instance.mPurchaseObserver.postRefreshUI();
		
		return returnValue;
	}
	
	/**
	 * Buying a virtual good and refreshing the observer's UI.
	 * @param product
	 *            the virtual good you are Buying
	 * @param quantity
	 *            the amount of quantity you're Buying
	 * @param whichCurrency
	 *            which currency to subtract from main or secondary currency
	 * @return true if success , false otherwise
	 */
	protected static synchronized boolean BuyVirtualGoods(VirtualGood product,
			int quantity, IAP.LiCurrency whichCurrency) {
		boolean returnValue = false;
		try {
			returnValue = LiIapDoActions.PurchaseProduct(product, quantity, whichCurrency);
			if (returnValue)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_BOUGHT);
		} catch (LiErrorHandler e) {
			if (instance.mPurchaseObserver != null)
				instance.mPurchaseObserver.errorReceiver("BuyVirtualGoods faild", e);
			return returnValue;
		}
		// Unlike the other actions, this UI refresh does not depend on returnValue, so the
		// observer refreshes after a failed purchase too.
		if (instance.mPurchaseObserver != null)
			instance.mPurchaseObserver.postRefreshUI();
		return returnValue;
	}

	/**
	 * Give virtual good to the user and refresh the observer's UI on success.
	 * 
	 * @param product
	 *            the virtual good you are giving
	 * @param quantity
	 *            the amount of quantity you're giving
	 * @return true if success , false otherwise
	 */
	protected static synchronized boolean GiveVirtualGoods(VirtualGood product, int quantity) {
		boolean returnValue = false;
		try {
			returnValue = LiIapDoActions.GiveProduct(product, quantity);
			if (returnValue)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_GIVEN);
		} catch (LiErrorHandler e) {
			if (instance.mPurchaseObserver != null)
				instance.mPurchaseObserver.errorReceiver("GiveVirtualGoods faild", e);
			return returnValue;
		}
		if (returnValue && instance.mPurchaseObserver != null)
			instance.mPurchaseObserver.postRefreshUI();
		return returnValue;
	}

	/**
	 * Give virtual currency to the user and refresh the observer's UI on success.
	 * 
	 * @param coins
	 *            the amount of coins you are giving
	 * @param licurrency
	 *            the currency you are giving
	 * @return true if success , false otherwise
	 */
	protected static synchronized boolean GiveVirtualCurrency(int coins, IAP.LiCurrency licurrency) {
		boolean returnValue = false;
		// Builds a temporary currency record with id "0" and price 0 that carries only the amount
		// and the kind. For example, GiveVirtualCurrency(50, MainCurrency) hands LiIapDoActions a
		// credit of 50 of MainCurrency.
		VirtualCurrency item = new VirtualCurrency();
		item.VirtualCurrencyID = "0";
		item.VirtualCurrencyPrice = 0;
		item.VirtualCurrencyCredit = coins;
		item.VirtualCurrencyKind = licurrency;

		try {
			returnValue = LiIapDoActions.GiveVirtualCurrency(item);
			if (returnValue)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_GIVEN);
		} catch (LiErrorHandler e) {
			if (instance.mPurchaseObserver != null)
				instance.mPurchaseObserver.errorReceiver(
						"GiveVirtualCurrency faild", e);
			return returnValue;
		}
		if (returnValue && instance.mPurchaseObserver != null)
			instance.mPurchaseObserver.postRefreshUI();
		return returnValue;
	}

	/**
	 * Using virtual currency from the user and refreshing the observer's UI on success.
	 * @param coins
	 *            the amount of coins you are going to use
	 * @param licurrency
	 *            the currency you are going to use
	 * @return true if success , false otherwise
	 */
	protected static synchronized boolean UseVirtualCurrency(int coins, IAP.LiCurrency licurrency) {
		boolean success = false;
		// Same temporary record as in GiveVirtualCurrency; here the credit is the amount to take
		// from the balance.
		VirtualCurrency item = new VirtualCurrency();
		item.VirtualCurrencyID = "0";
		item.VirtualCurrencyPrice = 0;
		item.VirtualCurrencyCredit = coins;
		item.VirtualCurrencyKind = licurrency;

		try {
			success = LiIapDoActions.UseVirtualCurrency(item);
			if (success)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_USED);
		} catch (LiErrorHandler e) {
			if (instance.mPurchaseObserver != null)
				instance.mPurchaseObserver.errorReceiver("UseVirtualCurrency faild", e);
			return false;
		}
		if (success && instance.mPurchaseObserver != null)
			instance.mPurchaseObserver.postRefreshUI();
		return success;
	}

	/**
	 * Starts a Google Play purchase of the given virtual currency.
	 * 
	 * @param virtualCurrency
	 *            , object which you will get when you call getAppStoreItemByID
	 * @return false if the Google Play public key wasn't set, otherwise the
	 *         result of the purchase request
	 */
	protected static synchronized boolean BuyVirtualCurrency(VirtualCurrency virtualCurrency) {
		
		// When the configured key still equals this literal, the purchase is refused with false
		// and no transaction is made.
		if (LiConfig.getGooglePlayPublicKey().equals("<GOOGLE_PLAY_PUBLIC_KEY>")){
			LiLogger.LogWarning(TAG, "Google Public Key wasn't set. Go to RenbedorManager/LiConfig and set it");
			return false;
		}
		// The currency kind is sent as its enum ordinal, so reordering the IAP.LiCurrency
		// constants changes the value the transaction carries.
		LiGoogleTransaction transaction = new LiGoogleTransaction(
		        virtualCurrency.VirtualCurrencyGoogleIdentifier, virtualCurrency.VirtualCurrencyPrice,
		        virtualCurrency.VirtualCurrencyID, virtualCurrency.VirtualCurrencyCredit,
		        virtualCurrency.VirtualCurrencyKind.ordinal());
		LiLogger.LogInfo(TAG,"Identifier: "+ virtualCurrency.VirtualCurrencyGoogleIdentifier);
		LiLogger.LogInfo(TAG,"Price: "+ virtualCurrency.VirtualCurrencyPrice);
		LiLogger.LogInfo(TAG,"ItemID: "+ virtualCurrency.VirtualCurrencyID);
		LiLogger.LogInfo(TAG,"Credit: "+ virtualCurrency.VirtualCurrencyCredit);
		
		return instance.requestPurchase(transaction);
		
	}
	
	/**
	 * The method returns a product by its virtual currency id;
	 * 
	 * @param appStoreItemID
	 *            the product id you try to get
	 * @return VirtualCurrencyProduct
	 */
	protected static VirtualCurrency getAppStoreItemByID(String appStoreItemID) {
		// Finds deals as well as listed currencies. It returns null when the id is unknown or no
		// load has run yet.
		return virtualCurrencyKeyToObjectMap.get(appStoreItemID);
	}

	
	/**
	 * The method returns a product by it's AppStoreItemIdentifier;
	 * 
	 * @param appStoreItemID
	 *            the product identifier provided by the app store
	 * @return VirtualCurrencyProduct
	 */
	protected static VirtualCurrency getAppStoreItemByIdentifier(String appStoreItemID) {
		return virtualCurrencyIdentifierKeyToObject.get(appStoreItemID);
	}

	/**
	 * A handler object, used for deferring UI operations.
	 */
	private Handler mHandler;

	protected static void unBindBillingService() {
		// Null-checked unbind, used by onPause and onStop. finish and onDestroy call unbind
		// directly, so they need an existing instance and billing service.
		if (instance != null && instance.mBillingService != null)
			instance.mBillingService.unbind();
	}

	protected boolean requestPurchase(LiGoogleTransaction transaction) {
		// Returns whatever LiBillingService reports for starting the purchase.
		return mBillingService.requestPurchase(transaction);
	}
	///////////////////////////////////////////////
	/// GooglePlay Activity methods
	///////////////////////////////////////////////
	
	public static void onStart(LiInAppObserver observer){
		// onStart, onRestart and onResume all make the given observer current and register it with
		// LiResponseHandler, while onStop unregisters the current one. None of them null-check
		// instance, so the manager must exist before the activity calls them.
		LiLogger.LogInfo(TAG, "OnStart");
		LiLogger.LogDebug(TAG, "OnStart");
		instance.mPurchaseObserver = observer;
		LiResponseHandler.register(observer);
	}
	
	public static void finish(){
		LiLogger.LogDebug(TAG, "finish");
		instance.mBillingService.unbind();
	}
	
	public static void onPause(){
		LiLogger.LogDebug(TAG, "OnPause");
		unBindBillingService();
	}
	
	public static void onStop() {
		LiLogger.LogDebug(TAG, "OnStop");
		 LiResponseHandler.unregister(instance.mPurchaseObserver);
		 unBindBillingService();
	}
	
	public static void onRestart(LiInAppObserver observer){
		LiLogger.LogDebug(TAG, "OnRestart");
		instance.mPurchaseObserver = observer;
		LiResponseHandler.register(observer);
	}
	
	public static void onResume(LiInAppObserver observer){
		LiLogger.LogInfo(TAG, "OnResume");
		LiLogger.LogDebug(TAG, "OnResume");
		instance.mPurchaseObserver = observer;
    LiResponseHandler.register(observer);
	}
	
	public static void onDestroy() {
		LiLogger.LogDebug(TAG, "OnDestroy");
		instance.mBillingService.unbind();
	}
  @Override
  public void onLogout(LiRequestConst.RequestAction action) {
    // Calls LiIapDBmanager.resetVirtualGoodInventory and logs the row count it returns. The cached
    // virtualGoodList is not reloaded here.
    int count = LiIapDBmanager.resetVirtualGoodInventory();
    LiLogger.LogDebug(TAG, "Reseted " + count + " Inventory elements");
  }
	///////////////////////////////////////////////
	/// getter setters
	///////////////////////////////////////////////
	
  protected static List<VirtualCurrency> GetAllVirtualCurrency(IAP.LiCurrency currency) {
		// When the list is missing or empty, it calls LiIAPmanagerInterface.LoadIAPLocaly before
		// filtering. Matches go by VirtualCurrencyKind into a new list.
		if (virtualCurrencyList == null || virtualCurrencyList.isEmpty())
			LiIAPmanagerInterface.LoadIAPLocaly();
		List<VirtualCurrency> returnList = new ArrayList<VirtualCurrency>();
		switch (currency) {
		case MainCurrency:
			for (VirtualCurrency v : virtualCurrencyList) {
				if (v.VirtualCurrencyKind.equals(IAP.LiCurrency.MainCurrency))
					returnList.add(v);
			}
			return returnList;
		case SencondaryCurrency:
			for (VirtualCurrency v : virtualCurrencyList) {
				if (v.VirtualCurrencyKind
						.equals(IAP.LiCurrency.SencondaryCurrency))
					returnList.add(v);
			}
			return returnList;
		}
		return returnList;
	}
	
  /**
   * ALL returns the shared virtualGoodList itself, so changes made by the caller alter the cache.
   * The other kinds return new filtered lists: HasInventory keeps counts above zero and
   * NoInventory keeps exactly zero, so negative counts appear in neither.
   */
  protected static List<VirtualGood> GetAllVirtualGoods(IAP.GetVirtualGoodKind kind) {
		List<VirtualGood> returnList = new ArrayList<VirtualGood>();
		if (virtualGoodList == null || virtualGoodList.isEmpty())
			LiIAPmanagerInterface.LoadIAPLocaly();
		switch (kind) {
		case ALL:
			return virtualGoodList;

		case HasInventory:
			for (VirtualGood v : virtualGoodList) {
				if (v.VirtualGoodUserInventory > 0)
					returnList.add(v);
			}
			return returnList;
		case NoInventory:
			for (VirtualGood v : virtualGoodList) {
				if (v.VirtualGoodUserInventory == 0)
					returnList.add(v);
			}
			return returnList;
		}
		return returnList;
	}
	
	/**
	 * Matches by string comparison on the main category's VirtualGoodCategoryID, with the same
	 * inventory filters as GetAllVirtualGoods. A null category throws INPUT_VALUES_ERROR. A good
	 * with no main category throws NullPointerException at cate.
	 */
	protected static List<VirtualGood> getVirtualGoodByCategory(
			VirtualGoodCategory virtualGoodCategory, IAP.GetVirtualGoodKind getVirtualGoodKind) throws LiErrorHandler {
		if (virtualGoodList == null || virtualGoodList.isEmpty())
			LiIAPmanagerInterface.LoadIAPLocaly();
		
		List<VirtualGood> returnList = new ArrayList<VirtualGood>();
		if (virtualGoodCategory != null) {
			switch (getVirtualGoodKind) {
			case ALL:
				for (VirtualGood item : virtualGoodList) {
					VirtualGoodCategory cate = item.VirtualGoodMainCategory;
					if (cate.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0) {
						returnList.add(item);
					}
				}
				return returnList;
			case HasInventory:
				for (VirtualGood item : virtualGoodList) {
					if (item.VirtualGoodUserInventory > 0) {
						VirtualGoodCategory cate = 	item.VirtualGoodMainCategory;
						if (cate.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0) 
							returnList.add(item);
					}
				}
				return returnList;
			case NoInventory:
				for (VirtualGood item : virtualGoodList) {
					if (item.VirtualGoodUserInventory == 0) {
						VirtualGoodCategory cate = 	item.VirtualGoodMainCategory;
						if (cate.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0)
							returnList.add(item);
					}
				}
				return returnList;
			}
			return returnList;
		} else
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Must enter Category and get Kind");
	}

	public static void notifyObserver(){
		// Calls refreshUI directly, unlike the action methods, which use postRefreshUI. It does
		// nothing when there is no instance or no observer.
		if (instance != null && instance.mPurchaseObserver != null)
			instance.mPurchaseObserver.refreshUI();
	}
}
