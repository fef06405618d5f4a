package renbedor.kit.IAP;

import android.content.Context;

import renbedor.LiCore.LiLogger;

/**
 * The link to the store's in-app billing service (version 2).
 */
public class LiBillingService {

	private static final String TAG = "LiBillingService";
	private Context mContext;

	/** A request to buy one item of the store. */
	public class RequestPurchase {
	}

	/** A request for the purchases the store already knows of. */
	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean requestPurchase(LiGoogleTransaction transaction) {
		LiLogger.LogWarning(TAG, "Billing service not bound, purchase of " + transaction.GoogleIdentifier + " not sent");
		return false;
	}

	public void unbind() {
		mContext = null;
	}
}
