package renbedor.kit.IAP;

/**
 * Constants of in-app purchases: the kinds of IapAction sent to the server, and the store's
 * billing (version 2) response codes and purchase states.
 */
public class LiIAPConsts {

	/** Sent to the server by ordinal. */
	public enum IAPKind {
		/**
		 * The ordinal is what the server gets, so new kinds go at the end and existing ones keep
		 * their order.
		 */
		ProductConsume, ProductPurchase, ProductGive, AppStorePurchase, AppStoreGive
	}

	/** The store's response codes, by ordinal. */
	public enum ResponseCode {
		/**
		 * Each ordinal equals the store's code, with RESULT_OK as 0.
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// An out-of-range code, such as -1 from a missing extra, becomes RESULT_ERROR.
			if (index < 0 || index >= values.length)
				return RESULT_ERROR;
			return values[index];
		}
	}

	/** The state of a purchase in the store's notifications, by ordinal. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			// An unknown state becomes CANCELED, so it never counts as PURCHASED.
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}
}
