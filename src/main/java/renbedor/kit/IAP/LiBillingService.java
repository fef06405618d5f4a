package renbedor.kit.IAP;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * The link to the store's in-app billing service (version 2): binds to it, sends the purchase
 * requests, and turns the store's broadcasts (through {@link LiBillingReceiver}) into calls of
 * {@link LiResponseHandler}. Purchase data reaches LiResponseHandler only when
 * {@link LiSecurity} verifies the store's signature.
 */
public class LiBillingService implements ServiceConnection {

	private static final String TAG = "LiBillingService";
	static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	static final String STORE_PACKAGE = "com.android.vending";

	private Context mContext;
	private IMarketBillingService mService;
	/** Requests waiting for the service to be bound. */
	private final List<BillingRequest> mPending = new ArrayList<BillingRequest>();
	/** Sent requests by the id the store gave them, until their response code arrives. */
	private final Map<Long, BillingRequest> mSent = new HashMap<Long, BillingRequest>();
	/**
	 * Nonces of GET_PURCHASE_INFORMATION requests; purchaseStateChanged accepts data only for one
	 * of these and removes it.
	 */
	private final Set<Long> mNonces = new HashSet<Long>();
	private final SecureRandom mRandom = new SecureRandom();

	/** A request to the store; run sends it, once the service is bound. */
	abstract class BillingRequest {
		/**
		 * The common keys go in first and fill adds the request's own keys; REQUEST_ID is -1 when
		 * the response has none. Only send calls this, and only while mService is set.
		 */
		long run() throws RemoteException {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", name());
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", mContext.getPackageName());
			fill(request);
			Bundle response = mService.sendBillingRequest(request);
			answered(response);
			return response.getLong("REQUEST_ID", -1);
		}

		abstract String name();

		abstract void fill(Bundle request);

		void answered(Bundle response) {
		}

		void responseCodeReceived(LiIAPConsts.ResponseCode code) {
		}
	}

	/** A request to buy one item of the store. */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		/**
		 * Each purchase gets a random payload, recorded with the time and the SHA-1 of product id,
		 * payload and time joined in that order. LiIAPmanager.instance must exist beforehand.
		 */
		RequestPurchase(String productId) {
			mProductId = productId;
			mDeveloperPayload = UUID.randomUUID().toString();
			String time = String.valueOf(System.currentTimeMillis());
			LiIAPmanager.instance.dbinstance.addPayLoad(productId, mDeveloperPayload, time,
					LiSecurity.generateHash(productId + mDeveloperPayload + time));
		}

		String name() {
			return "REQUEST_PURCHASE";
		}

		void fill(Bundle request) {
			request.putString("ITEM_ID", mProductId);
			request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
		}

		void answered(Bundle response) {
			// Without a PURCHASE_INTENT no buy page is passed on.
			PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
			if (buyPage != null)
				LiResponseHandler.buyPageIntentResponse(buyPage, new Intent());
		}

		void responseCodeReceived(LiIAPConsts.ResponseCode code) {
			LiResponseHandler.responseCodeReceived(mContext, this, code);
		}
	}

	/** A request for the purchases the store already knows of. */
	public class RestoreTransactions {
	}

	/** Asks for the purchase information of the store's notifications, with a fresh nonce. */
	private class GetPurchaseInformation extends BillingRequest {
		/**
		 * The nonce is registered when the request is built, so it is known even while the request
		 * waits in mPending.
		 */
		final long mNonce = mRandom.nextLong();
		final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
			mNonces.add(mNonce);
		}

		String name() {
			return "GET_PURCHASE_INFORMATION";
		}

		void fill(Bundle request) {
			request.putLong("NONCE", mNonce);
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
		}
	}

	/** Tells the store that the app has the purchase information of these notifications. */
	private class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		String name() {
			return "CONFIRM_NOTIFICATIONS";
		}

		void fill(Bundle request) {
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean requestPurchase(LiGoogleTransaction transaction) {
		return send(new RequestPurchase(transaction.GoogleIdentifier));
	}

	/** Sends the request now, or once the service is bound; false if it can't be bound. */
	private boolean send(BillingRequest request) {
		// Only the first queued request starts the binding; later ones wait for the same
		// connection. A request that is only queued still returns true.
		if (mService == null) {
			mPending.add(request);
			if (mPending.size() == 1 && !mContext.bindService(new Intent(BIND_ACTION).setPackage(STORE_PACKAGE), this, Context.BIND_AUTO_CREATE)) {
				LiLogger.LogWarning(TAG, "Could not bind to the billing service");
				// If binding fails, every pending request is dropped.
				mPending.clear();
				return false;
			}
			return true;
		}
		try {
			// The store's response code comes later by broadcast, under this request id.
			mSent.put(request.run(), request);
			return true;
		} catch (RemoteException e) {
			LiLogger.LogWarning(TAG, "Billing request failed " + e.getMessage());
			// With mService cleared, the next send queues its request and binds again.
			mService = null;
			return false;
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// The queue is copied and cleared first, because send adds to mPending again if the
		// service is lost during the loop.
		List<BillingRequest> pending = new ArrayList<BillingRequest>(mPending);
		mPending.clear();
		for (BillingRequest request : pending)
			send(request);
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/** The store's IN_APP_NOTIFY: a purchase changed; its information is fetched. */
	void notified(String notifyId) {
		send(new GetPurchaseInformation(new String[] { notifyId }));
	}

	/** The store's RESPONSE_CODE for a request it was sent. */
	void responseCodeReceived(long requestId, int responseCode) {
		// remove lets each response code be handled once; ids that are unknown or already answered
		// are ignored.
		BillingRequest request = mSent.remove(requestId);
		if (request != null)
			request.responseCodeReceived(LiIAPConsts.ResponseCode.valueOf(responseCode));
	}

	/**
	 * The store's PURCHASE_STATE_CHANGED: only data that the store signed, for a nonce of ours,
	 * reaches LiResponseHandler; its notifications are then confirmed.
	 */
	void purchaseStateChanged(String signedData, String signature) {
		// The signature is checked before the data is parsed.
		if (!LiSecurity.verifyPurchase(signedData, signature)) {
			LiLogger.LogWarning(TAG, "Purchase data failed signature verification");
			return;
		}
		try {
			LiJSONObject data = new LiJSONObject(signedData);
			// Removing the nonce means the same data, arriving twice, passes only once. Data with
			// an unknown nonce is not confirmed.
			if (!mNonces.remove(data.getLong("nonce")))
				return;
			LiJSONArray orders = data.getJsonArray("orders");
			List<String> notifyIds = new ArrayList<String>();
			for (int i = 0; i < orders.length(); i++) {
				LiJSONObject order = orders.getJSONObject(i);
				// Every order is passed on, but only orders with a notificationId are confirmed.
				// An unknown purchaseState becomes CANCELED, and a missing developerPayload
				// becomes null.
				if (order.has("notificationId"))
					notifyIds.add(order.getString("notificationId"));
				LiResponseHandler.purchaseResponse(mContext, signedData, signature,
						LiIAPConsts.PurchaseState.valueOf(order.getInt("purchaseState")), order.getString("productId"),
						order.getString("orderId"), order.getLong("purchaseTime"),
						order.has("developerPayload") ? order.getString("developerPayload") : null);
			}
			// Confirmation is sent only after all orders are handed to LiResponseHandler.
			if (!notifyIds.isEmpty())
				send(new ConfirmNotifications(notifyIds.toArray(new String[0])));
		} catch (LiJSONException e) {
			LiLogger.LogWarning(TAG, "Bad purchase data " + e.getMessage());
		}
	}

	public void unbind() {
		if (mService != null)
			mContext.unbindService(this);
		mService = null;
	}
}
