package renbedor.kit.IAP;

/**
 * A purchase of a virtual currency pack in the store: its store id, price, our id, credit and
 * currency kind.
 */
public class LiGoogleTransaction {

	/**
	 * The store's product id, sent as ITEM_ID by requestPurchase.
	 */
	public String GoogleIdentifier;
	public float Price;
	public String VirtualCurrencyID;
	public int Credit;
	public int CurrencyKind;

	public LiGoogleTransaction(String googleIdentifier, float price, String virtualCurrencyID, int credit, int currencyKind) {
		GoogleIdentifier = googleIdentifier;
		Price = price;
		VirtualCurrencyID = virtualCurrencyID;
		Credit = credit;
		CurrencyKind = currencyKind;
	}
}
