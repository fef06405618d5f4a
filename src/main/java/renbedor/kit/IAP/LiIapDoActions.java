/*
 * Carries out in-app purchase operations on the device: buying, granting and consuming virtual
 * goods and virtual currencies. Each operation first checks its input and the balance or
 * inventory. It then updates the currency balance in shared preferences and on the current user,
 * or the inventory row in the database. Finally it stores an IapAction locally and calls
 * LiIAPmanager.sendActions. A store-backed currency purchase credits the balance only after
 * sendActions(true) returns success, while grants and consumptions change local state first and
 * ignore send failures. signObject walks a database cursor and writes a hash of each row's JSON
 * form back into that row. Every method except signObject is static synchronized on this class, so
 * no two of them run at once.
 */
package renbedor.kit.IAP;

import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiRequestConst.LiObjResponse;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiEventManager.EventActions;
import renbedor.LiCore.promotion.sessions.ProfileDataData.LiFieldProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP.LiCurrency;
import renbedor.kit.IAP.LiIAPConsts.IAPKind;
import renbedor.kit.IAP.IapAction.IapAction;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGood.VirtualGoodData.LiFieldVirtualGood;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public class LiIapDoActions extends LiCoreManager {
	
	/**
	 * Log tag shared by most warnings in this class; a few error logs build their own tag from the
	 * class name plus the method name.
	 */
	private static String TAG =LiIapDoActions.class.getSimpleName(); 
	
	/**
	 * Read once when the class loads, so later changes to LiIAPmanager.instance are not seen here;
	 * it is only used to reach the purchase observer.
	 */
	private static LiIAPmanager iapManager  = LiIAPmanager.instance;

	/**
	 * Consumes Quantity units of a virtual good. Each unit removes VirtualGoodQuantity from
	 * inventory, for example 5 per unit with Quantity 2 removes 10, taking an inventory of 12 down
	 * to 2. An inventory of 8 would instead throw INSUFFICIENT_INVENTORY_FROM_HD. Returns true or
	 * throws, never false.
	 */
	protected static synchronized boolean UseVirtualGood(VirtualGood virtualGood, int Quantity) throws LiErrorHandler {

		if (virtualGood == null || Quantity == 0) {
			LiLogger.LogWarning(TAG , "Invalid values");
			throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR);
		}
		
		// Aliases the caller's object rather than copying it, so the decrement below also changes
		// the VirtualGood the caller passed in.
		VirtualGood InventoryProduct = virtualGood;
		
		// A good that points to a related virtual good is only a bundle of that good, so it can't
		// be consumed directly; the related good must be used instead.
		if (virtualGood.VirtualGoodRelatedVirtualGood != null
				&& !virtualGood.VirtualGoodRelatedVirtualGood.isEmpty()) {
			LiLogger.LogWarning(TAG, "Invalid values, Can't Use this virtualGood, Use the realted virtualGood ");
			throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR);
		} 
		
		// Total units to remove, for example 5 per unit times a Quantity of 2 gives 10.
		int amountToDecrase = virtualGood.VirtualGoodQuantity * Quantity;

		if (InventoryProduct.VirtualGoodUserInventory >= amountToDecrase) {
			InventoryProduct.VirtualGoodUserInventory -= amountToDecrase;

			// Only the inventory column is written, keyed by the good's ID.
			ContentValues values = new ContentValues();
			values.put(LiFieldVirtualGood.VirtualGoodUserInventory.toString(),
					InventoryProduct.VirtualGoodUserInventory);
			try{
				datasourceWriter.updateIAPInventoryifExist(
						values,
						InventoryProduct.VirtualGoodID);
			}catch(LiJSONException e){
				LiLogger.LogWarning(TAG
						, "Failed Updating Prodcut inventory");
				throw new LiErrorHandler(
						RenbedorResponse.RESPONSE_ERROR,
						"Failed Updating Prodcut inventory "
								+ e.getMessage());
			}

			// send iapAction for consumed
			IapAction action = new IapAction();
			action.IapActionLocalPurchaseDate = new GregorianCalendar();
			action.IapActionVirtualGood = virtualGood;
			// No currency changes hands when a good is consumed, so credit and price are recorded
			// as zero.
			action.IapActionCredit = 0;
			action.IapActionPrice = 0;
			action.IapActionPlatform = ANDROID_PLATFORM;
			action.IapActionUser = LiIAPmanager.currentUser;
			action.IapActionIsOnline = isOnline;
			action.IapActionIsSandBox = LiConfig.isSandbox();
			action.IapActionQuantity = Quantity;

			action.IapActionRelatedVirtualGood = virtualGood.VirtualGoodRelatedVirtualGood;
			// For consumptions this field carries the total number of units removed, not the
			// per-unit size.
			action.IapActionRelatedVirtualGoodQuantity = amountToDecrase;
			action.IapActionKind = IAPKind.ProductConsume
					.ordinal();

			// A random UUID followed by the current epoch milliseconds gives each locally created
			// action its own receipt string.
			action.IapActionReceipt = UUID
					.randomUUID()
					+ String.valueOf((new Date())
							.getTime());
			action.AddIapActionLocaly();
			// Reload happens after the action is stored, so the reloaded inventory already
			// reflects the write above.
			LiIAPmanager.ReloadVirtualGoodInventory();
			// set last used prefrence
			
			try {
				// The last used good is recorded in two places, the profile JSON and the user
				// profile preferences. A JSON failure is only logged, and the preference write
				// still happens.
				userProfileData.ProfileDataJson.put(
						LiFieldProfileData.ProfileDataLastUsedVG,  virtualGood.VirtualGoodID );
			} catch (LiJSONException e) {
				LiLogger.LogError(LiIapDoActions.class.getSimpleName()+" UseVirtualGood", "Error updating last Used VG");
			}
			sharedPrefrences.putStringValueToSharedPref(
					LiFieldProfileData.ProfileDataLastUsedVG
							.toString(),  virtualGood.VirtualGoodID,
					LiRequestConst.getUserProfilePrefs());

			// A send failure is only printed. The consumption stays applied locally and the method
			// still returns true.
			try {
				LiIAPmanager.sendActions(false);
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}

		} else {
			LiLogger.LogWarning(TAG , ("No inventory availble for use to " + virtualGood.VirtualGoodTitle));
			throw new LiErrorHandler(RenbedorResponse.INSUFFICIENT_INVENTORY_FROM_HD,
					"No inventory availble for use to "
							+ virtualGood.VirtualGoodTitle);
		}
		return true;
	}

	/**
	 * Purchase entry point; the currency kind selects which balance pays for the goods.
	 */
	protected static synchronized boolean PurchaseProduct(VirtualGood product, int itemQuantity,LiCurrency currencyKind) throws LiErrorHandler {
		return purchaseOrGiveProduct(product, itemQuantity, currencyKind ,true);
	}

	/**
	 * Grant entry point: no currency is charged and the action is recorded as ProductGive.
	 */
	protected static synchronized boolean GiveProduct(VirtualGood product,int itemQuantity) throws LiErrorHandler {
		return purchaseOrGiveProduct(product, itemQuantity, null ,false);
	}

	/**
	 * Shared body for purchases and grants. It validates the request, charges the chosen currency
	 * when isPurchase is set, adds the goods to inventory (on the related good when there is one),
	 * then stores and sends an IapAction. It returns true or throws.
	 */
	private static synchronized boolean purchaseOrGiveProduct(VirtualGood virtualGood, int Quantity,LiCurrency currencyKind, boolean isPurchase)
			throws LiErrorHandler {

		boolean usingreletadVirtualGood = false;
		int credit = 0;

		if (virtualGood == null || Quantity == 0) {
			LiLogger.LogWarning(TAG , "Invalid values");
			throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR);
		}
		
		// A VirtualGoodMaxForUser of 0 means no limit. For example, with a max of 10, inventory 8
		// and Quantity 3, the total of 11 is rejected. The check uses this good's own inventory
		// even when the units go to a related good.
		if (virtualGood.VirtualGoodMaxForUser != 0
				&& virtualGood.VirtualGoodMaxForUser < virtualGood.VirtualGoodUserInventory
						+ Quantity) {
			LiLogger.LogWarning(TAG , "Quantity of VirtualGood can't exceed VirtualGoodMaxForUser value ");
			throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Quantity of VirtualGood can't exceed VirtualGoodMaxForUser value ");
		}
		
		VirtualGood InventoryProduct = virtualGood;
		
		if (isPurchase) {
			// The cost is the per-unit price in the chosen currency times Quantity. For example, a
			// price of 30 with Quantity 2 takes a balance of 100 down to 40. A balance of 50
			// instead sets the NotEnoughBalance flag, fires BALANCE_LOW and throws.
			switch (currencyKind) {
			case MainCurrency:
				String CurrencyTag = LiRequestConst.getSpUserMainCurrency();
				int balance = sharedPrefrences.getIntValueFromSharedPref(CurrencyTag);
				// A price of 0 in this currency means the good can't be bought with it.
				if(virtualGood.VirtualGoodMainCurrency == 0){
					LiLogger.LogWarning(TAG ,"VirtualGood is not available in this currency");
					throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Virtual Good Credit can't be 0");
				}
				if ((virtualGood.VirtualGoodMainCurrency * Quantity) > balance) {
					sharedPrefrences.putBoolValueToSharedPref(LiFieldProfileData.ProfileDataNotEnoughBalance.toString(), true, LiRequestConst.getUserProfilePrefs());
					LiLogger.LogWarning(TAG, "Insufficient Main currency Credit");
					LiEventManager.checkEvent(EventActions.BALANCE_LOW);
					throw new LiErrorHandler(
							RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY, "Insufficient Pain currencyCredit");
				}
				// The action's credit holds the unit price, not the total charged.
				credit = virtualGood.VirtualGoodMainCurrency;
				// subtracted from the user's main currency and on the currency
				balance -= (virtualGood.VirtualGoodMainCurrency * Quantity);
				sharedPrefrences.putIntValueToSharedPref(CurrencyTag, balance);
				LiIAPmanager.currentUser.UserMainCurrencyBalance = balance;
				LiIAPmanager.updateUserBalance(balance, currencyKind);
				// The buy counter goes up once per purchase call, whatever the Quantity, and is
				// mirrored into the profile JSON and preferences.
				userProfileData.ProfileDataVGBuyCounter++;
				try {
					userProfileData.ProfileDataJson.put(LiFieldProfileData.ProfileDataVGBuyCounter, userProfileData.ProfileDataVGBuyCounter);
				} catch (LiJSONException e) {
					LiLogger.LogError(LiIapDoActions.class.getSimpleName()+" purchaseOrGiveProduct", "Error updatingProfileDataVGBuyCounter");
				}
				sharedPrefrences.putIntValueToSharedPref(LiFieldProfileData.ProfileDataVGBuyCounter.toString(), userProfileData.ProfileDataVGBuyCounter	, LiRequestConst.getUserProfilePrefs());

				break;
			case SencondaryCurrency:

				 // Same flow as the main currency branch, but it uses the secondary price, balance
				 // and user field.
				 CurrencyTag = LiRequestConst.getSpUserSecondryCurrency();
				 balance = sharedPrefrences.getIntValueFromSharedPref(CurrencyTag);

				if(virtualGood.VirtualGoodSecondaryCurrency == 0){
					LiLogger.LogWarning(TAG, "VirtualGood is not available in this currency");
					throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Virtual Good Credit can't be 0");
				}
				if ((virtualGood.VirtualGoodSecondaryCurrency * Quantity) > balance) {
					sharedPrefrences.putBoolValueToSharedPref(LiFieldProfileData.ProfileDataNotEnoughBalance.toString(), true, LiRequestConst.getUserProfilePrefs());
					LiLogger.LogWarning(TAG, "Insufficient Secondary currency Credit");
					LiEventManager.checkEvent(EventActions.BALANCE_LOW);
					throw new LiErrorHandler(
							RenbedorResponse.INSUFFICIENT_SECOND_CURRENCY, "Insufficient Secondary currency Credit");
				
				}
					credit = virtualGood.VirtualGoodSecondaryCurrency;
					// subtracted from the user's Secondary currency and on the currency
					balance -= (virtualGood.VirtualGoodSecondaryCurrency * Quantity);
					sharedPrefrences.putIntValueToSharedPref(CurrencyTag, balance);
					LiIAPmanager.currentUser.UserSecondaryCurrencyBalance = balance;
				LiIAPmanager.updateUserBalance(balance, currencyKind);
					
				userProfileData.ProfileDataVGBuyCounter++;
				try {
					userProfileData.ProfileDataJson.put(LiFieldProfileData.ProfileDataVGBuyCounter, userProfileData.ProfileDataVGBuyCounter);
				} catch (LiJSONException e) {
					LiLogger.LogError(LiIapDoActions.class.getSimpleName()+" purchaseOrGiveProduct", "Error updatingProfileDataVGBuyCounter");
				}
				sharedPrefrences.putIntValueToSharedPref(LiFieldProfileData.ProfileDataVGBuyCounter.toString(), userProfileData.ProfileDataVGBuyCounter	, LiRequestConst.getUserProfilePrefs());

				break;
			default:
				// Any other currency kind charges nothing, and the purchase goes on with a credit
				// of 0.
				CurrencyTag = LiRequestConst.getSpUserMainCurrency();
				break;
			}
		}
		
		if (virtualGood.VirtualGoodRelatedVirtualGood != null
				&& !virtualGood.VirtualGoodRelatedVirtualGood.isEmpty()) {
			// From here on inventory changes apply to the related good, looked up by ID through
			// virtualGoodKeyMap into virtualGoodList.
			usingreletadVirtualGood = true;
			InventoryProduct = LiIAPmanager.virtualGoodList
					.get(LiIAPmanager.virtualGoodKeyMap
							.get(virtualGood.VirtualGoodRelatedVirtualGood)
							.intValue());
			
			if(isPurchase){
				// For purchases of a bundle, the last purchased good is recorded as the related
				// good's ID, in both the profile JSON and preferences.
				LiEventManager.checkEvent(EventActions.BALANCE_ZERO);
				userProfileData.ProfileDataLastPurchasedVG = InventoryProduct.VirtualGoodID;
			
			try {
				userProfileData.ProfileDataJson.put(
						LiFieldProfileData.ProfileDataLastPurchasedVG, userProfileData.ProfileDataLastPurchasedVG);
			} catch (LiJSONException e) {
				LiLogger.LogError(LiIapDoActions.class.getSimpleName()+" purchaseOrGiveProduct", "Error ProfileDataLastPurchasedVG");
			}
			sharedPrefrences.putStringValueToSharedPref(
					LiFieldProfileData.ProfileDataLastPurchasedVG
							.toString(),  userProfileData.ProfileDataLastPurchasedVG,
					LiRequestConst.getUserProfilePrefs());
			
			}
		} 
		
		// update the user inventory for the product
		if (InventoryProduct != null) {
			// For a bundle, the units added are the bundle size times the related good's size
			// times Quantity. For example, 3 times 10 times 2 adds 60. Without a related good it
			// is the good's own VirtualGoodQuantity times Quantity.
			InventoryProduct.VirtualGoodUserInventory += (usingreletadVirtualGood) ? 
					(virtualGood.VirtualGoodQuantity*InventoryProduct.VirtualGoodQuantity*Quantity) 
					: 
					(InventoryProduct.VirtualGoodQuantity * Quantity);

			ContentValues values = new ContentValues();
			values.put(LiFieldVirtualGood.VirtualGoodUserInventory.toString(),
					InventoryProduct.VirtualGoodUserInventory);
			try {
				datasourceWriter.updateIAPInventoryifExist(
						values,
						InventoryProduct.VirtualGoodID);
			} catch (LiJSONException e) {
				LiLogger.LogWarning(TAG ,"Failed Updating Prodcut inventory");
				throw new LiErrorHandler(
						RenbedorResponse.RESPONSE_ERROR,
						"Failed Updating Prodcut inventory "
								+ e.getMessage());
			}
		}

		IapAction action = new IapAction();
		action.IapActionLocalPurchaseDate = new GregorianCalendar();
		action.IapActionVirtualGood = virtualGood;
		// The credit is 0 for grants and for unmatched currency kinds, and the unit price
		// otherwise.
		action.IapActionCredit = credit;
		action.IapActionPlatform = ANDROID_PLATFORM;
		action.IapActionUser = LiIAPmanager.currentUser;
		action.IapActionIsOnline = isOnline;
		action.IapActionQuantity = Quantity;
		action.IapActionIsSandBox = LiConfig.isSandbox();

		// Grants carry currency kind 0 because no currency was used.
		action.IapActionCurrencyKind = (isPurchase) ? currencyKind
				.ordinal() : 0;
		action.IapActionKind = (isPurchase) ? IAPKind.ProductPurchase
				.ordinal() : IAPKind.ProductGive
				.ordinal();

		action.IapActionReceipt = UUID.randomUUID()
				+ String.valueOf((new Date()).getTime());
		
		action.IapActionRelatedVirtualGood = virtualGood.VirtualGoodRelatedVirtualGood;
		// Records the related good's unit size, not the total added, and 0 when there is no
		// related good.
		action.IapActionRelatedVirtualGoodQuantity = (usingreletadVirtualGood) ? InventoryProduct.VirtualGoodQuantity
				:  0;
		action.AddIapActionLocaly();

		// As with consumption, a send failure is only printed and the inventory change stays.
		try {
			LiIAPmanager.sendActions(false);
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		return true;
	}

    protected static synchronized boolean GiveVirtualCurrency(VirtualCurrency item ) throws LiErrorHandler{
    
      // Grants get a locally generated receipt, an empty payload and the current time as purchase
      // time.
      return  PurchaseAndGiveVirtualCurrency(item , null ,UUID.randomUUID().toString() + String.valueOf((new Date()).getTime())
  		,"",new GregorianCalendar().getTimeInMillis(), false);
    }
    
	protected static synchronized boolean PurchaseVirtualCurrency(VirtualCurrency item,	
	String signedData, String receipt, String developerPayload,	long purchaseTime) throws LiErrorHandler {
		
		return PurchaseAndGiveVirtualCurrency(item , signedData, 
		receipt, developerPayload,purchaseTime, true);
	
	}
	
	/**
	 * Records a currency purchase or grant. Purchases are sent synchronously and credited only
	 * when the server answers RESPONSE_SUCCESSFUL. Grants are sent, any send failure is ignored,
	 * and the currency is then credited unconditionally.
	 */
	protected static synchronized boolean PurchaseAndGiveVirtualCurrency(VirtualCurrency item,	
			String signedData, String receipt, String developerPayload,	long purchaseTime, boolean isPurchase) throws LiErrorHandler  {
			
			
			IapAction action = new IapAction();
			action.IapActionVirtualCurrency = item;
			// The credit is the currency amount the item adds; the price is only recorded for
			// purchases.
			action.IapActionCredit = item.VirtualCurrencyCredit;
			action.IapActionKind = (isPurchase)? IAPKind.AppStorePurchase
					.ordinal(): IAPKind.AppStoreGive.ordinal();
			action.IapActionQuantity = 1;
			
			action.IapActionPrice =
					(isPurchase) ? item.VirtualCurrencyPrice
					: 0;
			action.IapActionIsOnline = isOnline;
			action.IapActionUser = LiIAPmanager.currentUser;
			action.IapActionPlatform = ANDROID_PLATFORM;

			action.IapActionRelatedVirtualGoodQuantity = 0;
			action.IapActionRelatedVirtualGood = "";
			// set the currency kind from the virtual currency
			action.IapActionCurrencyKind = item.VirtualCurrencyKind.ordinal();
			// The action date comes from the caller's purchaseTime in epoch milliseconds, not the
			// current time.
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(purchaseTime);
			action.IapActionLocalPurchaseDate = gc;
			action.IapActionIsSandBox = LiConfig.isSandbox();
			action.IapActionReceipt = receipt;

			// The store's signed data travels with the action so it can be sent with it.
			action.IapActionData = signedData;
			action.AddIapActionLocaly();

			if(isPurchase){
				// This call is not wrapped in try, so a LiErrorHandler thrown here reaches the
				// caller before anything is credited.
				LiObjResponse response = LiIAPmanager.sendActions(true);

				if (response.LiRespType  == RenbedorResponse.RESPONSE_SUCCESSFUL) {
					increaseUsersBalance(item.VirtualCurrencyCredit , item.VirtualCurrencyKind );
					if(iapManager.mPurchaseObserver!=null){
						iapManager.mPurchaseObserver.postRefreshUI();
					}

					// Persists the current ProfileDataSpendCount value, which this method does not
					// change.
					sharedPrefrences
							.putFloatValueToSharedPref(
									LiFieldProfileData.ProfileDataSpendCount
											.toString(), userProfileData.ProfileDataSpendCount, LiRequestConst.getUserProfilePrefs());
					return true;
				} 
				// the server didn't accept the purchase: nothing is credited
				return false;
			} else {
				try {
					LiIAPmanager.sendActions(false);
				} catch (LiErrorHandler e) {
					e.printStackTrace();
				}
				// Runs even if sending failed, so granted currency is always credited locally.
				increaseUsersBalance(item.VirtualCurrencyCredit , item.VirtualCurrencyKind );
			}
			return true;
    }
	
	/**
	 * Adds incrementValue to the stored preference balance and, separately, to the matching field
	 * on the current user. Each is incremented from its own previous value. The user field's new
	 * value is what goes to updateUserBalance. Kinds other than the two handled leave everything
	 * unchanged.
	 */
	private static synchronized void  increaseUsersBalance(int incrementValue , LiCurrency currencyKind){
			switch (currencyKind) {

			case MainCurrency:
				int balance = sharedPrefrences.getIntValueFromSharedPref(LiRequestConst.getSpUserMainCurrency());
				sharedPrefrences.putIntValueToSharedPref(LiRequestConst.getSpUserMainCurrency(),balance +incrementValue);
				LiIAPmanager.currentUser.UserMainCurrencyBalance +=incrementValue;
				LiIAPmanager.updateUserBalance(LiIAPmanager.currentUser.UserMainCurrencyBalance, currencyKind);
				break;
			case SencondaryCurrency:
				 balance = sharedPrefrences.getIntValueFromSharedPref(LiRequestConst.getSpUserSecondryCurrency());
				sharedPrefrences.putIntValueToSharedPref(LiRequestConst.getSpUserSecondryCurrency(), balance+incrementValue);
				LiIAPmanager.currentUser.UserSecondaryCurrencyBalance +=incrementValue;
				LiIAPmanager.updateUserBalance(LiIAPmanager.currentUser.UserSecondaryCurrencyBalance, currencyKind);				
				break;
		}
	}
	
	/**
	 * Spends one VirtualCurrency item: its credit is deducted from the balance of its kind. Any
	 * kind other than MainCurrency reads and writes the secondary balance. For example, a balance
	 * of 50 and a credit of 20 leave 30. It returns true on success and throws when the balance is
	 * too low.
	 */
	protected static synchronized boolean UseVirtualCurrency(VirtualCurrency item)
			throws LiErrorHandler {
		
		String currencyTag;
		int balance;
		
		if(item.VirtualCurrencyKind.equals(LiCurrency.MainCurrency)){			
			 balance = sharedPrefrences.getIntValueFromSharedPref(LiRequestConst.getSpUserMainCurrency());
			 currencyTag = LiRequestConst.getSpUserMainCurrency();
		} else {			
			 balance = sharedPrefrences.getIntValueFromSharedPref(LiRequestConst.getSpUserSecondryCurrency());
			 currencyTag = LiRequestConst.getSpUserSecondryCurrency();
		}
		
		// A balance exactly equal to the credit is allowed and leaves 0.
		if (balance >= item.VirtualCurrencyCredit) {
			// BALANCE_ZERO is checked before the deduction is written.
			LiEventManager.checkEvent(EventActions.BALANCE_ZERO);
			// subtracted from the user's inventory and from the sp
			sharedPrefrences
					.putIntValueToSharedPref(
							currencyTag,
							(balance - item.VirtualCurrencyCredit));
			balance = balance - item.VirtualCurrencyCredit;
			LiIAPmanager.updateUserBalance(balance, item.VirtualCurrencyKind);

			IapAction action = new IapAction();

			action.IapActionVirtualCurrency = item;
			action.IapActionCredit = item.VirtualCurrencyCredit;
			action.IapActionKind = IAPKind.ProductConsume
					.ordinal();
			action.IapActionQuantity = 1;
			// Unlike consuming a virtual good, this consumption records the item's price.
			action.IapActionPrice = item.VirtualCurrencyPrice;
			action.IapActionIsOnline = isOnline;
			action.IapActionUser = LiIAPmanager.currentUser;
			action.IapActionPlatform = ANDROID_PLATFORM;
			action.IapActionLocalPurchaseDate = new GregorianCalendar();
			action.IapActionIsSandBox = LiConfig.isSandbox();
			action.IapActionReceipt = UUID.randomUUID().toString()
							+ String.valueOf((new Date()).getTime());
			action.IapActionCurrencyKind = item.VirtualCurrencyKind.ordinal();
			action.AddIapActionLocaly();
			// The deduction is already saved, so a send failure is only printed.
			try {
				LiIAPmanager.sendActions(false);
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}
			
			return true;
		} else {
			// Each handled kind fires BALANCE_LOW and throws its own insufficient-currency
			// response.
			switch (item.VirtualCurrencyKind) {
			case MainCurrency:
				LiEventManager.checkEvent(EventActions.BALANCE_LOW);
				throw new LiErrorHandler(
						RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY);
			case SencondaryCurrency:
				LiEventManager.checkEvent(EventActions.BALANCE_LOW);
				throw new LiErrorHandler(
						RenbedorResponse.INSUFFICIENT_SECOND_CURRENCY);
			}
		}
		// Reached only when the balance is too low and the kind matches neither case.
		return false;
	}
	
	
	/**
	 * For each row of the cursor, rebuilds the matching object from the row and turns it into
	 * JSON. It hashes that JSON as SHA-1 of its MD5 and writes the hash into COL_IAP_HASH of the
	 * row whose tablekey plus "ID" column matches. Only the VirtualCurrency, VirtualGood and
	 * IapAction tables produce JSON. The cursor is closed on every path, so callers must not use
	 * it afterwards.
	 */
	public static void signObject(Cursor cr , String tablekey){
		if(cr.getCount() < 1){
			cr.close();
			return;
		}
		cr.moveToFirst();
		
		while(!cr.isAfterLast()){
		// The ID column name is derived from the table key, for example "VirtualGood" gives
		// "VirtualGoodID".
		int colIndex = cr.getColumnIndex(  tablekey + "ID" );
		
		String where = tablekey + "ID =? ";
		String[] args = { cr.getString( colIndex) };
		
		LiJSONObject currnetObject = new LiJSONObject();
		
		try {
		
		if(tablekey.compareTo("VirtualCurrency") == 0){
			 VirtualCurrency storeItem = new VirtualCurrency(cr);
			 currnetObject = storeItem.dictionaryRepresentation(false);
		}
		if(tablekey.compareTo("VirtualGood") == 0){
			VirtualGood virtualGood = new VirtualGood(cr);
			currnetObject = virtualGood.dictionaryRepresentation(false);
		}
		if(tablekey.compareTo("IapAction") == 0){
			IapAction iapAction = new IapAction(cr);
			currnetObject = iapAction.dictionaryRepresentation();
		}
		// An unrecognised table key leaves the object empty, so the row is skipped without a hash.
		if(currnetObject != null && currnetObject.length() != 0){
		String tempObjectHash;
		
		ContentValues cv = new ContentValues();
		try {
			// The MD5 string is fed into SHA-1, so the stored value is the SHA-1 of the MD5 text.
			tempObjectHash = LiCryptography.MD5(currnetObject.toString());
			tempObjectHash = LiCryptography.HashSHA1(tempObjectHash);
			cv.put(LiCoreDBBuilder.COL_IAP_HASH, tempObjectHash );
			// Errors for one row are only printed, and the loop goes on to the next row.
			datasourceWriter.update(tablekey, cv , where , args);			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		}
		
		} catch (LiJSONException e) {
			e.printStackTrace();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		// Advancing sits outside the try blocks, so a failing row never stalls the loop.
		cr.moveToNext();
		}
		cr.close();
	}
}
