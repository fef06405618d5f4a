/*
 * Relays in-app billing callbacks to the one registered observer and handles purchase state
 * changes. purchaseResponse works on a background thread that holds the class lock. For a
 * purchased item it rebuilds a hash from the payload row stored in the database and compares it
 * with the stored hash. It then has the purchase verified, updates the spending profile, fires an
 * event, notifies the observer and deletes the payload row. Canceled and refunded states only look
 * up the item and notify the observer, and the other response methods forward to the observer only
 * when one is registered.
 */
package renbedor.kit.IAP;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.promotion.sessions.ProfileDataData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;

import com.renbedor.VirtualCurrency.VirtualCurrency;

public class LiResponseHandler extends LiCoreManager {

	private static final String TAG = "Li_Response_Handler";

	/**
	 * One shared observer, static so that every billing callback reaches whichever observer
	 * registered last; register and unregister lock on the class, as does the purchase worker
	 * thread.
	 */
	static LiInAppObserver sPurchaseObserver;

	public static synchronized void register(LiInAppObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(LiInAppObserver observer) {
		sPurchaseObserver = null;
	}

	public static void checkBillingSupportedResponse(boolean supported,
			String type) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.onBillingSupported(supported, type);

	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent,
			Intent intent) {
		// Without a registered observer there is nothing to start the buy page from, so the intent
		// is dropped after an optional debug log.
		if (sPurchaseObserver == null) {
			if (RENBEDOR_DEBUG)
				LiLogger.LogDebug(
						TAG,
						"UI is not running, please register LiInAppObserver using IAP class");
			return;
		}
		sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	public static synchronized void purchaseResponse(Context context,
			final String signedData, final String signature,
			final LiIAPConsts.PurchaseState purchaseState,
			final String productId, String orderId, final long purchaseTime,
			final String developerPayload) {

		// The work leaves the caller's thread. The outer synchronized method only guards creating
		// the thread, so the inner block on the same class lock is what serializes purchase
		// handling.
		new Thread(
				new Runnable() {
					public void run() {
						synchronized (LiResponseHandler.class) {
							Cursor cursor = null;
							String Hash = "";
							String sHash = "";
							String sTime = "";
							String sproductId = "";

							switch (purchaseState) {
							case PURCHASED:

								// verify the stored payload hash before crediting the purchase
								if (developerPayload != null) {
									// The payload row holds the item id, time and hash saved for
									// this payload; the hash is rebuilt from item id, then
									// payload, then time, concatenated in that order, and must
									// match the stored one exactly.
									cursor = LiIAPmanager.instance.dbinstance
											.getPayLoad(developerPayload);
									cursor.moveToFirst();
									int idx = cursor
											.getColumnIndex(LiCoreDBBuilder.COL_PayLoadAppStoreItem);
									sproductId = cursor.getString(idx);
									idx = cursor
											.getColumnIndex(LiCoreDBBuilder.COL_PayLoadHASH);
									sHash = cursor.getString(idx);
									idx = cursor
											.getColumnIndex(LiCoreDBBuilder.COL_PayLoadTime);
									sTime = cursor.getString(idx);
									Hash = LiSecurity.generateHash(sproductId
											+ developerPayload + sTime);
									cursor.close();
									cursor = null;
								}
								// compareTo returns 0 only for equal strings; any mismatch skips
								// verification, notification and payload deletion.
								if (Hash.compareTo(sHash) == 0) {
									final VirtualCurrency item = LiIAPmanager
											.getAppStoreItemByIdentifier(productId);
									if (item != null) {
										boolean result = AppStorePurchaseItem(
												signature, signedData, item,
												developerPayload, purchaseTime);
										if (result) {
											// run() rather than start() executes on the current
											// thread, so the profile update finishes before the
											// event check.
											new Thread(
													new Runnable() {
														public void run() {
															updateUserSpentProfile(item);
														}

													}).run();
											LiEventManager
													.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_BOUGHT);
										}
										if (sPurchaseObserver != null) {
											if (result)
												sPurchaseObserver
														.postPurchaseFinisedSuccessfully(item);
											else
												sPurchaseObserver
														.postPurchaseFailed(
																item,
																new LiErrorHandler(
																		LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED,
																		"Server verifcation failed, item wasn't purchase"));
										}
										// The payload row is deleted once the item is found,
										// whether the server verification succeeded or failed.
										LiIAPmanager.instance.dbinstance
												.deletePayLoad(developerPayload);

									}
								}

								break;
							case CANCELED:
								if (sPurchaseObserver != null) {
									VirtualCurrency item = LiIAPmanager
											.getAppStoreItemByIdentifier(productId);
									sPurchaseObserver
											.postPurchaseCanceled(item);
								}
								break;
							case REFUNDED:
								if (sPurchaseObserver != null) {
									VirtualCurrency item = LiIAPmanager
											.getAppStoreItemByIdentifier(productId);
									sPurchaseObserver.postPurchaseRefunded(item);
								}
								break;
							default:
								break;
							}
						}
					}
				}).start();
	}

	/**
	 * update user spent after successful purchase
	 * 
	 * @param virtualCurrency
	 *            , last item bought
	 */
	static void updateUserSpentProfile(VirtualCurrency virtualCurrency) {

		// set profile spens variables
		userProfileData.ProfileDataSpendCount++;
		// Keeps the running maximum price; for example, a previous max of 4.99 and a new price of
		// 1.99 leaves 4.99.
		userProfileData.ProfileDataSpendMax = userProfileData.ProfileDataSpendMax > virtualCurrency.VirtualCurrencyPrice ? userProfileData.ProfileDataSpendMax
				: virtualCurrency.VirtualCurrencyPrice;
		userProfileData.ProfileDataSpendTotal += virtualCurrency.VirtualCurrencyPrice;
		// The average uses the total and count after this purchase was added, so the first
		// purchase gives an average equal to its price, and a total of 6 over 3 purchases gives 2.
		userProfileData.ProfileDataSpendAvg = userProfileData.ProfileDataSpendTotal
				/ userProfileData.ProfileDataSpendCount;
		userProfileData.ProfileDataLastPurchasedVC = virtualCurrency.VirtualCurrencyID;
		try {
			// The last purchased id is also written into the profile's JSON object; a JSON failure
			// is only logged and the later steps still run.
			userProfileData.ProfileDataJson.put(
					ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVC,
					virtualCurrency.VirtualCurrencyID);
		} catch (LiJSONException e) {
			LiLogger.LogError(
					LiResponseHandler.class.getSimpleName()
							+ " updateUserSpentProfile",
					"Error updateUserSpentProfile " + e.getMessage());
		}
		// put profile in shared prefrence
		try {
			// Persists the updated profile map to shared preferences under the user-profile key.
			sharedPrefrences.putMapValueToSharedPref(
					userProfileData.dictionaryRepresentation(),
					LiRequestConst.getUserProfilePrefs());
		} catch (LiJSONException e) {
			LiLogger.LogError(
					LiResponseHandler.class.getSimpleName()
							+ " updateUserProfile",
					"Error updateUserSpentProfile " + e.getMessage());
		}

		// mark user spent profile to update
		try {
			// Marks the spent profile type as changed in the local database.
			datasourceReader.updateProfile(LiCoreDBmanager.ProfileType.PROFILE_SPENT);
		} catch (LiJSONException e) {
			LiLogger.LogError(
					LiResponseHandler.class.getSimpleName()
							+ " UserSpentProfile",
					"Error Failed Updating User Spent Profile Data update");
		}
		try {
			// Errors here are printed, not rethrown, so the purchase flow carries on.
			ProfileData.updateProfile();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean AppStorePurchaseItem(String receipt,
			String signedData, VirtualCurrency item, String developerPayload,
			long purchaseTime) {

		// Any LiErrorHandler from verification turns into false, which the caller reports to the
		// observer as a server verification failure.
		try {
			return LiIapDoActions.PurchaseVirtualCurrency(item, signedData,
					receipt, developerPayload, purchaseTime);
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}

		return false;
	}

	public static void responseCodeReceived(Context context,
			LiBillingService.RequestPurchase request,
			LiIAPConsts.ResponseCode responseCode) {
		// Request results reach the observer only if one is registered; otherwise they are
		// dropped.
		if (sPurchaseObserver != null)
			sPurchaseObserver.onRequestResponse(request, responseCode);
	}

	public static void responseCodeReceived(Context context,
			LiBillingService.RestoreTransactions request,
			LiIAPConsts.ResponseCode responseCode) {
		// Restore results follow the same rule and are dropped when no observer is registered.
		if (sPurchaseObserver != null)
			sPurchaseObserver.onRestoreTransactionsResponse(request,
					responseCode);
	}

}
