package renbedor.kit.IAP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's billing broadcasts and hands them to the SDK's {@link LiBillingService}.
 */
public class LiBillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before the manager or its billing service exist are dropped.
		if (LiIAPmanager.instance == null || LiIAPmanager.instance.mBillingService == null)
			return;
		LiBillingService service = LiIAPmanager.instance.mBillingService;
		String action = intent.getAction();
		// A missing request_id or response_code extra reads as -1; a response code of -1 becomes
		// RESULT_ERROR.
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
			service.notified(intent.getStringExtra("notification_id"));
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
			service.responseCodeReceived(intent.getLongExtra("request_id", -1), intent.getIntExtra("response_code", -1));
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
			service.purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
	}
}
