// Stand-in for the store app's in-app billing service (version 2), a billing service. It answers
// the SDK's requests as the store would: a purchase request gets a buy page and a response code,
// then a notification whose purchase information reports the purchase unpaid (cancelled). Only a
// test's own call to setPaid makes it report PURCHASED. It can't sign as the store, so its purchase
// data carries no signature.
package standin;

import java.util.HashMap;
import java.util.Map;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBilling extends IMarketBillingService.Stub {

	private static final String BILLING = "com.android.vending.billing.";
	private final Context context;
	private boolean paid;
	private long lastId;
	/** Orders by notification id, until confirmed. */
	public final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();

	public StoreBilling(Context context) {
		this.context = context;
	}

	/** For tests: purchases from now on are reported paid. */
	public void setPaid() {
		paid = true;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		String app = request.getString("PACKAGE_NAME");
		long id = ++lastId;
		response.putLong("REQUEST_ID", id);
		response.putInt("RESPONSE_CODE", 0);
		try {
			switch (request.getString("BILLING_REQUEST")) {
			case "REQUEST_PURCHASE": {
				String notifyId = "n" + id;
				orders.put(notifyId, new JSONObject().put("notificationId", notifyId).put("orderId", "order-" + id)
						.put("productId", request.getString("ITEM_ID")).put("purchaseState", paid ? 0 : 1)
						.put("purchaseTime", System.currentTimeMillis()).put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, new Intent(BILLING + "BUY_PAGE"), PendingIntent.FLAG_IMMUTABLE));
				broadcast(app, new Intent(BILLING + "RESPONSE_CODE").putExtra("request_id", id).putExtra("response_code", 0));
				broadcast(app, new Intent(BILLING + "IN_APP_NOTIFY").putExtra("notification_id", notifyId));
				break;
			}
			case "GET_PURCHASE_INFORMATION": {
				JSONArray found = new JSONArray();
				for (String notifyId : request.getStringArray("NOTIFY_IDS"))
					if (orders.containsKey(notifyId))
						found.put(orders.get(notifyId));
				JSONObject data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", found);
				broadcast(app, new Intent(BILLING + "PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data.toString())
						.putExtra("inapp_signature", ""));
				break;
			}
			case "CONFIRM_NOTIFICATIONS":
				for (String notifyId : request.getStringArray("NOTIFY_IDS"))
					orders.remove(notifyId);
				break;
			// CHECK_BILLING_SUPPORTED and RESTORE_TRANSACTIONS also land here with code 5, whereas
			// the store's billing service answers them.
			default:
				response.putInt("RESPONSE_CODE", 5);
			}
		} catch (JSONException e) {
			response.putInt("RESPONSE_CODE", 6);
		}
		return response;
	}

	private void broadcast(String app, Intent intent) {
		context.sendBroadcast(intent.setPackage(app));
	}
}
