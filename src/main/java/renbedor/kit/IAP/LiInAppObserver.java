package renbedor.kit.IAP;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import renbedor.LiCore.LiErrorHandler;

import com.renbedor.VirtualCurrency.VirtualCurrency;

import java.lang.reflect.Method;

/**
 * Base class for purchase callbacks; the post methods run the callbacks on the manager's handler.
 */
public abstract class LiInAppObserver {
	private static final String TAG = "InAppObserver";
	private final Context mContext;
	private Method mStartIntentSender;
	private Object[] mStartIntentSenderArgs;
	/**
	 * Parameter types of the context's startIntentSender(IntentSender, Intent, int, int, int),
	 * used for the reflective lookup.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] { IntentSender.class, Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, };

	private final Handler mHandler;

	/**
		 * Constructor to setup the observer and the Handler.
		 * 
		 * @param context
		 *            used to start the buy page.
		 */
	public LiInAppObserver(Context context) {
		// A single argument array reused on every buy call, so two calls at the same time would
		// overwrite each other's arguments.
		mStartIntentSenderArgs = new Object[5];
		mContext = context;
		// Taken from the manager when the observer is built, so all post methods use that
		// handler's thread.
		mHandler = LiIAPmanager.getHandler();

		// Must run after mContext is set, because the lookup uses the context's class.
		initCompatibilityLayer();
	}

	/**
		 * Called with whether billing is supported.
		 * 
		 * @param supported
		 *            whether or not billing is supported.
		 * @param type
		 *            the billing type that was checked.
		 */
	public abstract void onBillingSupported(boolean supported, String type);

	/**
		 * Called with the response to a purchase request.
		 * 
		 * @param requestResult
		 *            the purchase request.
		 * @param requestResponse
		 *            the response code received for it.
		 */
	public abstract void onRequestResponse(LiBillingService.RequestPurchase requestResult,
			LiIAPConsts.ResponseCode requestResponse);

	/**
		 * Called with the response to a restore transactions request.
		 * 
		 * @param request
		 *            the restore transactions request.
		 * @param response
		 *            the response code received for it.
		 */
	public abstract void onRestoreTransactionsResponse(
			LiBillingService.RestoreTransactions request, LiIAPConsts.ResponseCode response);

	/**
		 * Looks up the context's startIntentSender method by reflection; null when it is not available.
		 */
	private void initCompatibilityLayer() {
		try {
			// getMethod only finds public methods, including inherited ones.
			mStartIntentSender = mContext.getClass().getMethod(
					"startIntentSender", START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {
			mStartIntentSender = null;
		} catch (NoSuchMethodException e) {
			mStartIntentSender = null;
		}
	}

	/**
		 * In-app-payment purchase request initialised the buy service.
		 * 
		 * @param pendingIntent
		 *            received from Market application API
		 * @param intent
		 *            of the in-app-payment purchase details.
		 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		if (mStartIntentSender != null) {
			// Start the buy page through the context, invoked by reflection.
			try {
				mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
				mStartIntentSenderArgs[1] = intent;
				// Flag mask, flag values and extra flags are all passed as 0.
				mStartIntentSenderArgs[2] = Integer.valueOf(0); // Default value.
				mStartIntentSenderArgs[3] = Integer.valueOf(0); // Default value.
				mStartIntentSenderArgs[4] = Integer.valueOf(0); // Default value.
				mStartIntentSender.invoke(mContext, mStartIntentSenderArgs);
			} catch (Exception e) {
				// Any failure from the reflective call is only logged; no purchase failure is
				// posted to the observer.
				Log.e(TAG, "error starting activity", e);
			}
		} else {
			// Without startIntentSender, send the pending intent directly.
			try {
				// Fallback used when the lookup failed. Errors here are only logged, and the
				// caller is not told.
				pendingIntent.send(mContext, 0 /* no result needed */, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e(TAG, "error starting activity", e);
			}
		}
	}

	/**
		 * Called when the purchase of the given item got canceled. This is
		 * called from the handler's thread.
		 * 
		 * @param item
		 *            the virtual currency whose purchase got canceled.
		 */
	public abstract void onPurchaseCanceled(VirtualCurrency item);

	/**
		 * Called when the purchase of the given item got refunded. This is
		 * called from the handler's thread.
		 * 
		 * @param item
		 *            the virtual currency whose purchase got refunded.
		 */
	public abstract void onPurchaseRefunded(VirtualCurrency item);

	/**
	 * Called when the purchase of the given item finished successfully.
	 * 
	 * @param item
	 *            the purchased virtual currency.
	 */
public abstract void onPurchaseFinisedSuccessfully(VirtualCurrency item);


	/**
	 * Called when the purchase of the given item failed.
	 */
	public abstract void onPurchaseFailed(VirtualCurrency item, LiErrorHandler error);

	void postPurchaseCanceled(final VirtualCurrency item) {
		// Posted so the callback runs on the handler's thread, not on the thread calling this
		// method.
		mHandler.post(new Runnable() {

			public void run() {
				onPurchaseCanceled(item);

			}
		});
	}

	void postPurchaseRefunded(final VirtualCurrency item) {
		mHandler.post(new Runnable() {

			public void run() {
				onPurchaseRefunded(item);

			}
		});
	}
	
	/**
	 * Unlike the direct call in IAP.BuyVirtualCurrency, this posts the failure to the handler's
	 * thread.
	 */
	void postPurchaseFailed(final VirtualCurrency item, final LiErrorHandler errors) {
		mHandler.post(new Runnable() {

			public void run() {
				onPurchaseFailed(item, errors);

			}
		});
	}
	void postPurchaseFinisedSuccessfully(final VirtualCurrency item) {
		mHandler.post(new Runnable() {

			public void run() {
				onPurchaseFinisedSuccessfully(item);

			}
		});
	}
	
	/**
	 * update UI
	 */
	public abstract void refreshUI();
	/**
	 *post update UI
	 */
	public void postRefreshUI() {
		// The UI refresh is posted to the handler's thread as well.
		mHandler.post(new Runnable() {
			
			public void run() {
				refreshUI();
				
			}
		});
	}
	/**
	 * Called when initialization has finished.
	 */
	public abstract void onFinishedInit();
	
	public abstract void errorReceiver(String msg, LiErrorHandler errorCode);
}
